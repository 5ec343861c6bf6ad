/*
 * Checks the Camera against CameraX running on Robolectric. The tests cover taking pictures into
 * content and file URIs, dropping a call made while a shot is running, and reporting an error and
 * recovering after a failed still capture. They also cover storing the flash mode and using it in
 * the capture request, focus callbacks, front camera detection, and delivering transform info to
 * listeners. Shot counts successful captures, keeps the last error, and checks that the reported
 * URI is the one requested.
 */
package ly.img.android.acs

import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.net.Uri
import android.opengl.GLES20
import android.os.Looper
import android.view.Surface
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceOrientedMeteringPointFactory
import androidx.lifecycle.Lifecycle
import java.io.ByteArrayOutputStream
import java.io.File
import ly.img.android.CameraTestBase
import ly.img.android.TestLifecycleOwner
import ly.img.android.acs.constants.FlashMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.Cameras
import stubs.FakeCaptureSession

class CameraTest : CameraTestBase() {
    /**
     * Default target of a Shot: a file in the app's cache directory.
     */
    private val file = File(context.cacheDir, "shot.jpg")

    private inner class Shot(override val outputUri: Uri? = Uri.fromFile(file)) : CameraView.CaptureCallback {
        var captured = 0
        var error: Exception? = null
        override fun onImageCaptured(uri: Uri) {
            assertEquals(outputUri, uri)
            captured++
        }
        override fun onImageCaptureError(exception: Exception) {
            error = exception
        }
    }

    @Test
    fun takePictureWritesJpegAndDropsACallWhileBusy() {
        // A callback with no output takes nothing and leaves the camera free.
        camera.takePicture(owner, Shot(null))
        shadowOf(Looper.getMainLooper()).idle()
        // Records the close call, so the test can check that the stream is closed once the JPEG is
        // written while its bytes stay readable.
        val output = object : ByteArrayOutputStream() {
            var closed = false
            override fun close() { closed = true }
        }
        val uri = Uri.parse("content://pictures/1")
        // Makes the content resolver hand this stream to the write for that URI.
        shadowOf(context.contentResolver).registerOutputStream(uri, output)
        val first = Shot(uri)
        val second = Shot()
        camera.takePicture(owner, first)
        // Sent while the first shot is still running, so the camera is expected to ignore it.
        camera.takePicture(owner, second)
        waitFor { first.captured == 1 }
        assertTrue(output.closed)
        val jpeg = output.toByteArray()
        // 0xFF, 0xD8 is the start-of-image marker that every JPEG begins with.
        assertEquals(0xFF.toByte(), jpeg[0])
        assertEquals(0xD8.toByte(), jpeg[1])
        assertEquals(0, second.captured)

        // Sent again once the camera is free, the same callback now succeeds.
        camera.takePicture(owner, second)
        waitFor { second.captured == 1 }
        assertNull(first.error ?: second.error)
    }

    @Test
    fun failedCaptureReportsErrorAndFreesCamera() {
        // With dropStill set, this shot is expected to fail rather than be captured.
        FakeCaptureSession.dropStill = true
        var stillRequested = false
        FakeCaptureSession.onStill = { stillRequested = true }
        val failing = Shot()
        camera.takePicture(owner, failing)
        waitFor { stillRequested }
        // Destroying the owner while the still is pending must end the capture with an error.
        owner.registry.currentState = Lifecycle.State.DESTROYED
        waitFor { failing.error != null }
        assertEquals(0, failing.captured)

        FakeCaptureSession.dropStill = false
        val next = Shot()
        // A new owner is needed because the old one is destroyed; the camera must be free again.
        camera.takePicture(TestLifecycleOwner(), next)
        waitFor { next.captured == 1 }
    }

    @Test
    fun flashModeIsStoredAnnouncedAndUsedByTheShot() {
        var changes = 0
        camera.setOnStateChangeListener(object : Camera.OnStateChangeListener {
            override fun onCamViewStateChange(camera: Camera) {
                assertEquals(FlashMode.ON, camera.flashMode)
                changes++
            }
        })
        // setFlashMode returns the stored mode and tells the listener exactly once.
        assertEquals(FlashMode.ON, camera.setFlashMode(FlashMode.ON))
        assertEquals(1, changes)

        val requests = mutableListOf<CaptureRequest>()
        FakeCaptureSession.onStill = { requests += it }
        val shot = Shot()
        camera.takePicture(owner, shot)
        waitFor { shot.captured == 1 }
        // Flash on must show up in the still request as always-flash auto exposure.
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH, requests.single().get(CaptureRequest.CONTROL_AE_MODE))
    }

    @Test
    fun focusCallsBackOnceCameraXHasFocused() {
        val preview = Preview.Builder().build()
        // Gives CameraX a surface backed by a texture, so the preview, and with it the camera, can
        // open.
        preview.setSurfaceProvider { request ->
            val ids = IntArray(1)
            GLES20.glGenTextures(1, ids, 0)
            request.provideSurface(Surface(SurfaceTexture(ids[0])), camera.mainExecutor) {}
        }
        camera.startPreview(owner, preview, CameraSelector.DEFAULT_BACK_CAMERA)
        val cameraInfo = camera.cameraProvider.getCameraInfo(CameraSelector.DEFAULT_BACK_CAMERA)
        // Focusing needs an open camera.
        waitFor { cameraInfo.cameraState.value?.type == CameraState.Type.OPEN }

        var focused: Camera? = null
        camera.setAutoFocusCallback(object : Camera.AutoFocusCallback {
            override fun onAutoFocus(success: Boolean, camera: Camera?) {
                assertTrue(success)
                focused = camera
            }
        })
        // The centre of a 1 by 1 surface.
        val point = SurfaceOrientedMeteringPointFactory(1f, 1f).createPoint(0.5f, 0.5f)
        camera.setFocus(FocusMeteringAction.Builder(point).build())
        waitFor { focused != null }
        assertSame(camera, focused)
    }

    @Test
    fun hasFrontCameraFollowsTheDevice() {
        assertTrue(camera.hasFrontCamera())
        // Removing the front camera from the system service must be seen by hasFrontCamera,
        // possibly later, hence waitFor.
        shadowOf(context.getSystemService(CameraManager::class.java)).removeCamera(Cameras.FRONT)
        waitFor { !camera.hasFrontCamera() }
    }

    @Test
    fun transformInfoReachesEveryAddedListener() {
        val calls = mutableListOf<String>()
        val kept = object : TransformListener {
            override fun changeCameraTransformInfo(rotation: Int, width: Int, height: Int) {
                calls += "$rotation $width $height"
            }
        }
        val removed = object : TransformListener {
            override fun changeCameraTransformInfo(rotation: Int, width: Int, height: Int) {
                calls += "removed"
            }
        }
        camera.addTransformListener(kept)
        camera.addTransformListener(removed)
        // Only the remaining listener must get the call.
        camera.removeTransformListener(removed)
        // A rotation of 90 with 480 by 640 must reach the listener and also be stored as the
        // camera's rotation and preview size.
        camera.transformListener(90, 480, 640)
        assertEquals(listOf("90 480 640"), calls)
        assertEquals(90, camera.rotation)
        assertEquals(480, camera.previewSize.width)
        assertEquals(640, camera.previewSize.height)
    }
}
