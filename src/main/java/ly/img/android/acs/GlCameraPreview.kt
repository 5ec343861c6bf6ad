/*
 * Shows the camera feed in a GL surface: the Camera from Camera.getInstance streams a CameraX
 * Preview, and the PreviewRenderer draws it on the GL thread. startPreview builds the preview and
 * ties it to a lifecycle and a camera selector through the camera, then hands it and the camera's
 * mirroring to the renderer. The renderer callbacks do nothing here.
 */
package ly.img.android.acs

import android.content.Context
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.lifecycle.LifecycleOwner
import ly.img.android.acs.opengl.renderer.PreviewRenderer
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * Shows the camera preview, drawn by a [PreviewRenderer] with the settings of [stateHandler].
 */
class GlCameraPreview(context: Context, attrs: AttributeSet? = null) :
    GLSurfaceView(context, attrs), PreviewRenderer.RendererCallback {
    private val camera = Camera.getInstance(context)
    val stateHandler = StateHandler()
    val renderer = PreviewRenderer(camera, this, stateHandler)

    init {
        setEGLContextClientVersion(2)
        setRenderer(renderer)
        // Redraws only when a render is requested, not in a continuous loop.
        renderMode = RENDERMODE_WHEN_DIRTY
    }

    fun startPreview(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector) {
        val preview = Preview.Builder().build()
        camera.startPreview(lifecycleOwner, preview, cameraSelector)
        renderer.bindPreview(preview, camera.isPreviewMirrored)
    }

    override fun onStartPreviewFinished() {}

    override fun onFrameRendered() {}

    override fun onSurfaceChanged(width: Int, height: Int) {}
}
