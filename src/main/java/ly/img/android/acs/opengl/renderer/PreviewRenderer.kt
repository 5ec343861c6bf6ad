/*
 * Draws the camera preview into an OpenGL surface. Camera frames land in a GlCameraTexture that is
 * created on the first draw. Each new frame sets a flag and asks for a render. onDrawFrame, under
 * the object lock, then loads the newest frame and its transform matrix. It passes the texture
 * through a GlOperator chain of input correction, filter and draw operations, and rebuilds that
 * chain whenever the stage size changes. The texture and operator live in ConditionalCache
 * holders, which release() frees.
 */
package ly.img.android.acs.opengl.renderer

import android.opengl.GLES20
import android.opengl.Matrix
import androidx.annotation.UiThread
import androidx.camera.core.Preview
import javax.microedition.khronos.egl.EGLConfig
import ly.img.android.acs.Camera
import ly.img.android.acs.GlCameraPreview
import ly.img.android.acs.TransformListener
import ly.img.android.acs.opengl.textures.GlCameraTexture
import ly.img.android.opengl.egl.Renderer
import ly.img.android.pesdk.backend.model.state.CameraSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.preview.GlCameraDrawOperation
import ly.img.android.pesdk.backend.operator.preview.GlCameraInputCorrectionOperation
import ly.img.android.pesdk.backend.operator.preview.GlFilterOperation
import ly.img.android.pesdk.backend.operator.preview.GlOperator
import ly.img.android.pesdk.utils.ConditionalCache

class PreviewRenderer(
    val camera: Camera,
    private val callback: GlCameraPreview,
    private val stateHandler: StateHandler
) : Renderer,
  GlCameraTexture.OnFrameAvailableListener, TransformListener {

    private val matrix = FloatArray(16)
    private val vMatrix = FloatArray(16)
    private val stMatrix = FloatArray(16)
    private val mvpMatrix = FloatArray(16)
    private val projMatrix = FloatArray(16)
    private val rendererCallback: RendererCallback = callback


    /**
     * Set by onFrameAvailable and cleared on the GL thread once the texture is updated, so several
     * frames arriving between two draws lead to a single texture update.
     */
    @Volatile
    private var updateSurface = false

    private var cameraRatio = 1f
    /**
     * Float.MIN_VALUE marks "not yet set", so only the first onSurfaceChanged computes the ratio;
     * for example, 1080x1920 gives 0.5625, and later size changes keep that value.
     */
    private var stageRatio = Float.MIN_VALUE

    private val backgroundColor = stateHandler
        .getStateModel(CameraSettings::class.java).backgroundColor

    private val previewTexture = ConditionalCache<GlCameraTexture> { it.releaseGlContext() }

    private val glOperator = ConditionalCache<GlOperator> { it.release() }

    fun release() {
        previewTexture.release()
        glOperator.release()
        camera.removeTransformListener(this)
    }

    private var preview: Preview? = null

    @UiThread
    fun bindPreview(preview: Preview, mirror: Boolean) {
        this.preview = preview
        // Attaches at once if the texture already exists; otherwise onDrawFrame attaches it on
        // creation using the stored preview, so binding works before or after the first frame.
        previewTexture.cache?.attachToPreview(preview, camera)
    }

    /**
     * Resets the texture, model and view matrices.
     */
    private fun resetMatrix() {
        Matrix.setIdentityM(stMatrix, 0)
        Matrix.setIdentityM(matrix, 0)

        // A 180° turn about z followed by a mirror on x amounts to a vertical flip: (x, y) becomes
        // (-x, y), then (x, -y).
        Matrix.rotateM(matrix, 0, 180f, 0f, 0f, 1f)
        Matrix.scaleM(matrix, 0, -1f, 1f, 1f)

        // The eye sits at z=5 looking at the origin with y up, matching the near plane of 5 in the
        // frustum set in onSurfaceChanged.
        Matrix.setLookAtM(vMatrix, 0, 0.0f, 0f, 5f, 0f, 0f, 0f, 0f, 1f, 0f)
    }

    /**
     * @inheritDoc
     */
    override fun onSurfaceCreated(config: EGLConfig) {
        GLES20.glClearColor(
            backgroundColor[0],
            backgroundColor[1],
            backgroundColor[2],
            backgroundColor[3]
        )
        synchronized(this) { updateSurface = false }
    }

    /**
     * @inheritDoc
     */
    override fun onSurfaceChanged(width: Int, height: Int) {
        stageRatio = stageRatio.takeIf { it != Float.MIN_VALUE } ?: width.toFloat() / height.toFloat()
        Matrix.frustumM(projMatrix, 0, -stageRatio, stageRatio, -1f, 1f, 5f, 7f)
        rendererCallback.onSurfaceChanged(width, height)
    }

    /**
     * @inheritDoc
     */
    @Synchronized
    override fun onDrawFrame() {
        try {
            // The texture is built inside the draw call because it needs a current GL context;
            // creating it registers this renderer for new frames and transform changes, and
            // attaches a preview that was bound earlier.
            val glCameraTexture: GlCameraTexture = previewTexture.useOrCreate {
                GlCameraTexture().apply {
                    setBehave(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE)
                    attach(this@PreviewRenderer)
                    camera.addTransformListener(this@PreviewRenderer)
                    preview?.let { preview ->
                        camera.inCameraContext {
                            attachToPreview(preview, camera)
                        }
                    }
                }
            }
            glCameraTexture.setBehave(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE)

            // Without a new frame, the previous texture image and stMatrix are drawn again.
            if (updateSurface) {
                glCameraTexture.updateTexture()
                glCameraTexture.getTransformMatrix(stMatrix)
                updateSurface = false
            }

            // Setup gl properties for rendering
            GLES20.glClearColor(
                backgroundColor[0],
                backgroundColor[1],
                backgroundColor[2],
                backgroundColor[3]
            )
            Matrix.multiplyMM(mvpMatrix, 0, vMatrix, 0, matrix, 0)
            Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, mvpMatrix, 0)

            val width = callback.width
            val height = callback.height
            // The cached operator is reused only while its stage size equals the callback's
            // current size; otherwise a new operator is built with the three operations.
            val useCache = glOperator.useIf {
                it.stageWidth == width && it.stageHeight == height
            }
            val operator: GlOperator = useCache.orCreate {
                GlOperator(stateHandler, width, height).apply {
                    setGlOperation(
                        GlCameraInputCorrectionOperation::class.java,
                        GlFilterOperation::class.java,
                        GlCameraDrawOperation::class.java,
                    )
                }
            }


            operator.render(glCameraTexture, true)

        } finally {
            // Runs even when drawing throws, so onFrameRendered is reported for every draw
            // attempt.
            rendererCallback.onFrameRendered()
        }
    }

    /**
     * @inheritDoc
     */
    @Synchronized
    override fun onFrameAvailable(cameraTexture: GlCameraTexture?) {
        // The texture update itself is left to onDrawFrame, which runs with the GL context
        // current.
        updateSurface = true
        rendererCallback.requestRender()
    }

    /**
     * @inheritDoc
     */
    override fun changeCameraTransformInfo(rotation: Int, width: Int, height: Int) {
        // Shifts the rotation by 270 and wraps it, e.g. 90 gives 0, 0 gives 270 and 180 gives 90.
        val cameraRotation = (rotation + 270) % 360
        resetMatrix()
        // Overwrites the flip set by resetMatrix, so matrix holds only the negative camera
        // rotation; resetMatrix still resets stMatrix and vMatrix.
        Matrix.setIdentityM(matrix, 0)
        Matrix.rotateM(matrix, 0, -cameraRotation.toFloat(), 0f, 0f, 1f)
        // For example, 1920x1080 gives about 1.78.
        cameraRatio = width.toFloat() / height.toFloat()
    }

    /**
     * Callbacks of the preview renderer.
     */
    public interface RendererCallback {
        /**
         * Called when starting the preview has finished.
         */
        fun onStartPreviewFinished()

        /**
         * Called after each drawn frame.
         * Will only be called when running on the gl thread with a valid egl context.
         */
        fun onFrameRendered()

        /**
         * Requests that a render is needed.
         */
        fun requestRender()

        /**
         * Called after [onSurfaceChanged]
         */
        fun onSurfaceChanged(width: Int, height: Int)
    }

}
