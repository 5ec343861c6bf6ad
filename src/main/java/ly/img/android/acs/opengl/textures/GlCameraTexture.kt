/*
 * Lets CameraX preview frames be drawn through OpenGL by way of an external OES texture.
 * attachToPreview installs a surface provider that creates a SurfaceTexture on this texture's
 * handle when none exists, hands CameraX a cached Surface over it, and records the requested
 * resolution as the texture size. Each camera frame reaches onFrameAvailable, which forwards it to
 * the listener given to attach. The GL side then calls updateTexture to latch the frame and
 * getTransformMatrix to sample it. onRelease frees the SurfaceTexture, so the next surface request
 * builds a new one.
 */
package ly.img.android.acs.opengl.textures

import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.view.Surface
import androidx.annotation.UiThread
import androidx.camera.core.Preview
import ly.img.android.acs.Camera
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.utils.ConditionalCache
import java.util.concurrent.Executor

class GlCameraTexture : GlTexture(TEXTURE_TARGET), SurfaceTexture.OnFrameAvailableListener {
    var surfaceTexture: SurfaceTexture? = null
    private var onFrameAvailableListener: OnFrameAvailableListener? = null
    override var textureWidth = 0
        private set
    override var textureHeight = 0
        private set
    private val surfaceCache: ConditionalCache<Surface> = ConditionalCache()

    /**
     * Applies the filtering and wrap settings to the newly created handle.
     */
    override fun onAttach(textureHandle: Int) {
        setBehave(upScaleFiltering, downScaleFiltering, horizontalWrap, verticalWrap)
    }

    override fun onRelease() {
        super.onRelease()
        surfaceTexture?.apply {
            this.setOnFrameAvailableListener(null)
            this.release()
            surfaceTexture = null
        }
    }

    override fun isExternalTexture() = true

    // Reuses the cached surface, creating it for the current surface texture when the cache is empty
    private val surface: Surface
        get() = surfaceCache.useOrCreate {
            Surface(surfaceTexture)
        }

    @UiThread
    private fun buildSurfaceProvider(executor: Executor, camera: Camera): Preview.SurfaceProvider {
        return Preview.SurfaceProvider { request ->
            if (surfaceTexture == null) {
                val surfaceTexture = SurfaceTexture(textureHandle)
                surfaceTexture.setOnFrameAvailableListener(this)
                this.surfaceTexture = surfaceTexture
                // Drops any Surface cached for an earlier SurfaceTexture, so the surface getter
                // wraps this new one.
                surfaceCache.release()
            }
            request.setTransformationInfoListener(executor) { transformation ->
                camera.transformListener(
                    transformation.rotationDegrees,
                    request.resolution.height,
                    request.resolution.width
                )
                textureWidth = request.resolution.width
                textureHeight = request.resolution.height
                // Makes the camera's buffers match the requested resolution, which is also the
                // reported texture size.
                surfaceTexture?.setDefaultBufferSize(textureWidth, textureHeight)
            }
            request.provideSurface(surface, executor) {}
        }
    }

    @UiThread
    fun attachToPreview(preview: Preview, camera: Camera) {
        preview.setSurfaceProvider(buildSurfaceProvider(camera.mainExecutor, camera))
    }

    /**
     * Shares this object's lock with onFrameAvailable, so swapping the listener cannot overlap a
     * frame callback.
     */
    @Synchronized
    fun attach(l: OnFrameAvailableListener?) {
        super.attach()
        onFrameAvailableListener = l
    }

    fun updateTexture() {
        surfaceTexture?.apply {
            // Latches the newest camera frame into the texture and must run on the thread that
            // owns the GL context.
            this.updateTexImage()
            super.textureChanged()
        }
    }

    /**
     * Fills mtx with the frame's 16-float matrix, and leaves it unchanged while no SurfaceTexture
     * exists.
     */
    fun getTransformMatrix(mtx: FloatArray?) {
        surfaceTexture?.getTransformMatrix(mtx)
    }

    @Synchronized
    override fun onFrameAvailable(surfaceTexture: SurfaceTexture) {
        // attach must have set a non-null listener before the first frame arrives.
        onFrameAvailableListener!!.onFrameAvailable(this)
    }

    interface OnFrameAvailableListener {
        fun onFrameAvailable(cameraTexture: GlCameraTexture?)
    }

    companion object {
        private const val TEXTURE_TARGET = GLES11Ext.GL_TEXTURE_EXTERNAL_OES
    }
}
