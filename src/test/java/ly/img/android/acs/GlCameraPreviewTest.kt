/*
 * Drives a GlCameraPreview by calling its renderer's callbacks on the test thread, in the GL
 * thread's place, and checks the camera-to-screen path end to end. A 1080x1920 layout with the
 * back camera should give a 640x480 camera texture, rotation 90 and a 480x640 preview. A frame
 * posted to the texture's SurfaceTexture sets updateSurface, and the next draw clears it while
 * keeping the same operator. A landscape relayout makes the next draw build a new operator and
 * empty the old one's operations, and release() must reach the texture's SurfaceTexture. The
 * checks read private state through field, so they break if those field names change.
 */
package ly.img.android.acs

import android.graphics.SurfaceTexture
import android.view.Surface
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import javax.microedition.khronos.egl.EGLConfig
import ly.img.android.CameraTestBase
import ly.img.android.acs.opengl.textures.GlCameraTexture
import ly.img.android.pesdk.backend.operator.preview.GlCameraDrawOperation
import ly.img.android.pesdk.backend.operator.preview.GlCameraInputCorrectionOperation
import ly.img.android.pesdk.backend.operator.preview.GlFilterOperation
import ly.img.android.pesdk.backend.operator.preview.GlOperator
import ly.img.android.pesdk.backend.operator.rox.RoxLoadOperation
import ly.img.android.pesdk.utils.ConditionalCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class GlCameraPreviewTest : CameraTestBase() {
    @Test
    fun previewDrawsCameraFramesThroughTheOperator() {
        // previewTexture lives on RoxLoadOperation itself, not on this view, so it is cleared
        // first; the 216 checks below then only see a texture set during this run.
        RoxLoadOperation.previewTexture = null
        val view = GlCameraPreview(context)
        view.layout(0, 0, 1080, 1920)
        view.startPreview(owner, CameraSelector.DEFAULT_BACK_CAMERA)
        val renderer = view.renderer
        // As the GL thread would.
        renderer.onSurfaceCreated(object : EGLConfig() {})
        renderer.onSurfaceChanged(1080, 1920)
        // The first draw fills the glOperator and previewTexture caches; the !! below fails if it
        // did not.
        renderer.onDrawFrame()
        val operators = renderer.field<ConditionalCache<GlOperator>>("glOperator")
        val operator = operators.cache!!

        val texture = renderer.field<ConditionalCache<GlCameraTexture>>("previewTexture").cache!!
        val cameraInfo = camera.cameraProvider.getCameraInfo(CameraSelector.DEFAULT_BACK_CAMERA)
        // CameraX opens the camera asynchronously, so the sizes are only checked once the back
        // camera reports OPEN.
        waitFor { cameraInfo.cameraState.value?.type == CameraState.Type.OPEN }
        assertEquals(640, texture.textureWidth)
        assertEquals(480, texture.textureHeight)
        assertEquals(90, camera.rotation)
        assertEquals(480, camera.previewSize.width)
        assertEquals(640, camera.previewSize.height)
        // 480 / 640 = 0.75, the preview width over its height after the 90 degree turn.
        assertEquals(0.75f, renderer.field<Float>("cameraRatio"))

        val surface = Surface(texture.surfaceTexture)
        // Locking and posting an empty canvas queues one frame on the camera SurfaceTexture, as
        // the camera would, and updateSurface is awaited until that frame arrives.
        surface.unlockCanvasAndPost(surface.lockCanvas(null))
        waitFor { renderer.field<Boolean>("updateSurface") }
        renderer.onDrawFrame()
        assertFalse(renderer.field<Boolean>("updateSurface"))
        assertSame(operator, operators.cache)
        // The texture handed to RoxLoadOperation is expected to be a 216x216 square, although the
        // stage is 1080x1920.
        assertEquals(216, RoxLoadOperation.previewTexture!!.textureWidth)
        assertEquals(216, RoxLoadOperation.previewTexture!!.textureHeight)
        // The order is fixed: input correction, then filter, then the draw to screen.
        assertEquals(
            listOf(GlCameraInputCorrectionOperation::class.java, GlFilterOperation::class.java, GlCameraDrawOperation::class.java),
            operator.field<List<Any>>("operations").map { it.javaClass }
        )
        // Turning the view landscape changes the stage, so the next draw must drop the old
        // operator, empty its operations and build one 1920 wide.
        view.layout(0, 0, 1920, 1080)
        renderer.onDrawFrame()
        assertNotSame(operator, operators.cache)
        assertEquals(1920, operators.cache!!.stageWidth)
        assertTrue(operator.field<List<Any>>("operations").isEmpty())

        var released = false
        // A SurfaceTexture whose release only sets a flag shows whether renderer.release() reaches
        // the camera texture's SurfaceTexture.
        texture.surfaceTexture = object : SurfaceTexture(texture.textureHandle) {
            override fun release() { released = true }
        }
        renderer.release()
        assertTrue(released)
    }
}
