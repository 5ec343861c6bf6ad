// Stands in for the camera device: its capture session answers every request with a capture result
// (autofocus scans for a few frames once triggered, then locks) and writes a frame into each ImageReader that a still capture
// targets. Robolectric's own session reports no results at all.
package stubs

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.TotalCaptureResultBuilder

@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
class FakeCaptureSession : ShadowCameraCaptureSessionImpl() {
    @RealObject
    lateinit var session: CameraCaptureSession
    private var repeating: ScheduledFuture<*>? = null
    private var afScanFrames = -1

    companion object {
        private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "camera-frames").apply { isDaemon = true } }
        private val frame = AtomicLong()

        /** Sees each still capture request as the device receives it. */
        @Volatile
        var onStill: ((CaptureRequest) -> Unit)? = null

        /** While set, the device swallows still captures, so that they never complete. */
        @Volatile
        var dropStill = false

        private fun imageReaders(request: CaptureRequest) = request.targets.filter { it.javaClass.name.endsWith("ShadowImageReader\$FakeSurface") }
    }

    private fun deliver(request: CaptureRequest, executor: Executor, callback: CameraCaptureSession.CaptureCallback?) {
        val frameNumber = frame.incrementAndGet()
        var timestamp = System.nanoTime()
        for (target in imageReaders(request)) {
            target.unlockCanvasAndPost(target.lockCanvas(null))
            // The result must carry the timestamp that the reader gave the image.
            val reader = target.javaClass.getDeclaredField("this\$0").apply { isAccessible = true }.get(target)
            timestamp = (ShadowImageReader::class.java.getDeclaredField("imageCount").apply { isAccessible = true }.get(reader) as AtomicLong).get()
        }
        // Afterwards three frames report ACTIVE_SCAN and every later one FOCUSED_LOCKED until the
        // next trigger; before any trigger, PASSIVE_FOCUSED. AE is always CONVERGED, unlike a real
        // device.
        if (request.get(CaptureRequest.CONTROL_AF_TRIGGER) == CaptureRequest.CONTROL_AF_TRIGGER_START) afScanFrames = 3
        val afState = when {
            afScanFrames > 0 -> CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN.also { afScanFrames-- }
            afScanFrames == 0 -> CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
            else -> CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED
        }
        val result = TotalCaptureResultBuilder.newBuilder()
            .set(CaptureResult.SENSOR_TIMESTAMP, timestamp)
            .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
            .set(CaptureResult.CONTROL_AF_STATE, afState)
            .build()
        CaptureResult::class.java.getDeclaredField("mRequest").apply { isAccessible = true }.set(result, request)
        CaptureResult::class.java.getDeclaredField("mFrameNumber").apply { isAccessible = true }.setLong(result, frameNumber)
        executor.execute {
            callback?.onCaptureStarted(session, request, timestamp, frameNumber)
            callback?.onCaptureCompleted(session, request, result)
        }
    }

    @Implementation
    override fun setSingleRepeatingRequest(request: CaptureRequest, executor: Executor, callback: CameraCaptureSession.CaptureCallback?): Int {
        repeating?.cancel(false)
        // Frames come at a fixed 33 ms pace on one shared daemon thread, starting at once, not at
        // the device's own timing.
        repeating = timer.scheduleAtFixedRate({ deliver(request, executor, callback) }, 0, 33, TimeUnit.MILLISECONDS)
        // Always 1, where the real session returns a new capture sequence id; sequence callbacks
        // such as onCaptureSequenceCompleted are never invoked here.
        return 1
    }

    @Implementation
    protected fun captureBurstRequests(requests: List<CaptureRequest>, executor: Executor, callback: CameraCaptureSession.CaptureCallback?): Int {
        val stills = requests.filter { imageReaders(it).isNotEmpty() }
        stills.forEach { onStill?.invoke(it) }
        if (!dropStill || stills.isEmpty()) timer.execute { requests.forEach { deliver(it, executor, callback) } }
        return 1
    }

    @Implementation
    protected fun stopRepeating() {
        repeating?.cancel(false)
        repeating = null
    }

    @Implementation
    override fun close() {
        stopRepeating()
        super.close()
    }
}
