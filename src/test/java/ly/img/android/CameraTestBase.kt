/*
 * Shared setup for Robolectric camera tests. It provides a lifecycle owner that is already
 * resumed. Before each test it installs the cameras, resets the capture-session hooks, stores the
 * application context, gives CameraX its Camera2 configuration and builds a fresh Camera; after
 * each test it shuts down the camera provider. waitFor drives the main looper while CameraX works,
 * and field reads private fields by reflection.
 */
package ly.img.android

import android.app.Application
import android.os.Looper
import androidx.camera.camera2.Camera2Config
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import ly.img.android.acs.Camera
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Cameras
import stubs.FakeCaptureSession

class TestLifecycleOwner : LifecycleOwner {
    /**
     * Starting resumed lets a camera use bound to this owner run at once.
     */
    val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
    override val lifecycle: Lifecycle get() = registry
}

/**
 * Starts each test as an app would: the application context stored, CameraX on the stand-in
 * cameras, and a new [Camera] (static state outlives a test).
 */
@RunWith(RobolectricTestRunner::class)
abstract class CameraTestBase {
    val context: Application = RuntimeEnvironment.getApplication()
    val owner = TestLifecycleOwner()
    lateinit var camera: Camera

    @Before
    fun startCamera() {
        Cameras.install(context)
        // The session hooks are set on the class itself, so each test resets them.
        FakeCaptureSession.dropStill = false
        FakeCaptureSession.onStill = null
        IMGLY.init(context)
        ProcessCameraProvider.configureInstance(Camera2Config.defaultConfig())
        Camera.instance.release()
        camera = Camera.getInstance(context)
        // Waits for the provider to finish loading before a test uses it.
        waitFor { ProcessCameraProvider.getInstance(context).isDone }
    }

    @After
    fun stopCamera() {
        val shutdown = camera.cameraProvider.shutdownAsync()
        waitFor { shutdown.isDone }
    }

    /** Runs the main looper until [condition] holds; fails after five seconds. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // The pause gives CameraX's background threads time to progress between looper runs.
            Thread.sleep(5)
        }
        assertTrue("timed out", condition())
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T
}
