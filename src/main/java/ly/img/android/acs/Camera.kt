/*
 * Wraps the CameraX process camera provider in a single shared object that binds a preview, takes
 * still pictures and tracks flash and focus state. Work that needs the provider is queued through
 * inCameraContext, which runs it on the main thread once the provider future completes.
 * startPreview binds the preview use case and records which camera faces the user. takePicture
 * then swaps all bound use cases for a fresh ImageCapture, streams the JPEG to the callback's
 * output URI and unbinds it afterwards. Transform changes are fanned out to weakly held listeners
 * under a fair lock.
 */
package ly.img.android.acs

import android.content.Context
import android.util.Log
import android.view.OrientationEventListener
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.io.OutputStream
import java.util.WeakHashMap
import java.util.concurrent.Executor
import java.util.concurrent.locks.ReentrantLock
import ly.img.android.IMGLY
import ly.img.android.acs.constants.CameraFacing
import ly.img.android.acs.constants.FlashMode
import ly.img.android.pesdk.backend.encoder.Encoder
import ly.img.android.pesdk.utils.ConditionalCache

/**
 * The constructor is private, so instances come only from getInstance in the companion object.
 */
class Camera private constructor(context: Context) {
    private var captureCallback: CameraView.CaptureCallback? = null
    private var onStateChangeListener: OnStateChangeListener? = null
    private var autoFocusCallback: AutoFocusCallback? = null
    private val orientationState = OrientationState(
        IMGLY.getAppContext()
    )
    /**
     * Resolved asynchronously, so the cameraProvider getter blocks in get() until the provider is
     * ready; the inCameraContext callbacks only run after completion and never wait.
     */
    private var cameraProviderFuture = ProcessCameraProvider.getInstance(context)
    val mainExecutor: Executor = ContextCompat.getMainExecutor(context)
    var rotation = 0
    private val transformListenerLock = ReentrantLock(true)
    /**
     * Stores the new rotation and size before taking the lock, then passes the same values to
     * every registered listener while the lock is held.
     */
    val transformListener = { rotation: Int, width: Int, height: Int ->
        this.rotation = rotation
        previewSize.width = width
        previewSize.height = height
        transformListenerLock.lock()
        try {
            listeners.forEach {
                it.key.changeCameraTransformInfo(rotation, width, height)
            }
        } finally {
            transformListenerLock.unlock()
        }
        Unit
    }

    /**
     * Used as a weak set whose values are always null, so a listener stays registered only while
     * something else keeps a strong reference to it.
     */
    private val listeners = WeakHashMap<TransformListener, Void?>()
    fun addTransformListener(listener: TransformListener) {
        transformListenerLock.lock()
        try {
            listeners[listener] = null
        } finally {
            transformListenerLock.unlock()
        }
    }

    fun removeTransformListener(listener: TransformListener) {
        transformListenerLock.lock()
        try {
            listeners.remove(listener)
        } finally {
            transformListenerLock.unlock()
        }
    }

    /**
     * Only the getter is synchronized, while transformListener writes width and height on the
     * returned object in place.
     */
    @get:Synchronized
    var previewSize = Size(1024, 1024, 0)
        private set
    var preview: ConditionalCache<Preview> = ConditionalCache {
    }
    private var currentCamera: androidx.camera.core.Camera? = null
    val cameraProvider: ProcessCameraProvider
        get() = cameraProviderFuture.get()

    fun startPreview(lifecycleOwner: LifecycleOwner, preview: Preview, cameraSelector: CameraSelector) {
        // Only the two default selectors are recognised, by equality; any other selector counts as
        // BACK. That value later picks the camera in shoot and decides isPreviewMirrored.
        cameraFacing = when (cameraSelector) {
            CameraSelector.DEFAULT_BACK_CAMERA -> CameraFacing.BACK
            CameraSelector.DEFAULT_FRONT_CAMERA -> CameraFacing.FRONT
            else -> CameraFacing.BACK
        }

        inCameraContext {
            try {

                // Unbinding first leaves the preview as the only bound use case. If binding
                // throws, currentCamera is null and setFocus does nothing.
                cameraProvider.unbindAll()

                currentCamera = cameraProvider.bindToLifecycle(
                    lifecycleOwner,
                    cameraSelector,
                    preview
                )
            } catch (exc: Exception) {
                currentCamera = null
                Log.e("IMGLY Camera", "Use case binding failed", exc)
            }
        }
    }

    /**
     * The block runs on the main executor once the provider future has completed, with the
     * provider as its receiver.
     */
    fun inCameraContext(runnable: ProcessCameraProvider.() -> Unit) {
        cameraProviderFuture.addListener(
            { runnable.invoke(cameraProvider) }, mainExecutor
        )
    }

    fun setOnStateChangeListener(onStateChangeListener: OnStateChangeListener?) {
        this.onStateChangeListener = onStateChangeListener
    }

    @Synchronized
    fun setFocus(focus: FocusMeteringAction) {
        // Does nothing when no camera is bound, for example before startPreview or after a failed
        // binding.
        currentCamera?.cameraControl?.let { control ->

            val future = control.startFocusAndMetering(focus)
            future.addListener({
                    // An exception or cancellation from the focus future is reported as an
                    // unsuccessful focus instead of being rethrown.
                    val success = runCatching { future.get().isFocusSuccessful }.getOrDefault(false)
                    autoFocusCallback?.onAutoFocus(success, this)
            }, mainExecutor)
        }

    }

    var flashMode = FlashMode.OFF
        @Synchronized
        get() = field
        private set

    @Synchronized
    fun setFlashMode(mode: FlashMode): FlashMode {
        updateFlashMode(mode)
        return flashMode
    }

    private fun stateChanged() {
        onStateChangeListener?.onCamViewStateChange(this)
    }

    fun updateFlashMode(value: FlashMode) {
        flashMode = value
        stateChanged()
    }


    fun takePicture(
        lifecycleOwner: LifecycleOwner,
        callback: CameraView.CaptureCallback?
    ) {
        // Allows only one capture at a time, so a call made while a callback is pending is
        // ignored. The slot is cleared by release() or when the callback has no output URI.
        if (captureCallback != null) {
            return
        }
        captureCallback = callback
        shoot(lifecycleOwner)
    }

    fun hasFrontCamera(): Boolean {
        return cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)
    }

    private var cameraFacing: CameraFacing = CameraFacing.BACK
    @Synchronized
    private fun shoot(lifecycleOwner: LifecycleOwner) {
        inCameraContext {
            // Uses the facing recorded by the last startPreview, so the picture comes from the
            // camera the preview showed.
            val cameraSelector = when (cameraFacing) {
                CameraFacing.FRONT -> CameraSelector.DEFAULT_FRONT_CAMERA
                CameraFacing.BACK -> CameraSelector.DEFAULT_BACK_CAMERA
            }
            val imageCapture = ImageCapture
                .Builder()
                .build()

            // Removes the preview use case too, so only imageCapture is bound while the picture is
            // taken.
            cameraProvider.unbindAll()

            cameraProvider.bindToLifecycle(
                lifecycleOwner,
                cameraSelector,
                imageCapture
            )
            // Applied after binding and before takePicture, so the capture uses the flash mode
            // current at the moment of the shot.
            imageCapture.flashMode = when (flashMode) {
                FlashMode.ON -> ImageCapture.FLASH_MODE_ON
                FlashMode.AUTO -> ImageCapture.FLASH_MODE_AUTO
                FlashMode.OFF -> ImageCapture.FLASH_MODE_OFF
            }

            captureCallback?.apply {
                outputUri?.let { uri ->
                    val outputStream: OutputStream = Encoder.createOutputStream(uri)!!
                    imageCapture.takePicture(
                        ImageCapture.OutputFileOptions.Builder(outputStream).build(), mainExecutor,
                        object : ImageCapture.OnImageSavedCallback {
                            // Runs after either outcome on the main executor. Clearing
                            // captureCallback is what lets the next takePicture through.
                            private fun release() {
                                outputStream.close()
                                cameraProvider.unbind(imageCapture)
                                captureCallback = null
                            }

                            override fun onError(exception: ImageCaptureException) {
                                captureCallback?.onImageCaptureError(exception)
                                release()
                            }

                            override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                                captureCallback?.onImageCaptured(uri)
                                release()
                            }
                        }
                    )
                } ?: run {
                    // When there is no output URI, the capture use case is unbound and the slot
                    // freed without invoking any callback method.
                    cameraProvider.unbind(imageCapture)
                    captureCallback = null
                }
            }
        }
    }

    val isPreviewMirrored: Boolean
        get() = cameraFacing == CameraFacing.FRONT

    fun setAutoFocusCallback(autoFocusCallback: AutoFocusCallback?) {
        this.autoFocusCallback = autoFocusCallback
    }

    private inner class OrientationState(context: Context?) :
        OrientationEventListener(context) {
        /**
         * Stays -1 until the first valid sensor reading arrives.
         */
        var currentRotation = -1
            private set

        override fun onOrientationChanged(angle: Int) {
            // Negative angles are the listener's unknown-orientation value and leave the last
            // rotation unchanged. The angle snaps to the nearest quarter turn: 100 gives 270, 200
            // gives 180, 300 gives 90, and 20 or 330 give 0.
            if (angle >= 0) {
                currentRotation = when {
                    angle > 45 && angle <= 315 -> when {
                        angle <= 135 -> 270
                        angle <= 225 -> 180
                        else -> 90
                    }
                    else -> 0
                }
            }
        }
    }

    interface OnStateChangeListener {
        fun onCamViewStateChange(camera: Camera)
    }

    interface AutoFocusCallback {
        fun onAutoFocus(success: Boolean, camera: Camera?)
    }

    /**
     * width and height keep the dimensions as passed, while orgWidth and orgHeight are swapped for
     * 90 or 270. For example, Size(1920, 1080, 90) has width 1920 and orgWidth 1080.
     */
    inner class Size(var orgWidth: Int, var orgHeight: Int, orientation: Int) {
        @JvmField
        var width: Int
        @JvmField
        var height: Int
        private var orientation = 0

        init {
            width = orgWidth
            height = orgHeight
            setOrientation(orientation)
        }

        /**
         * A negative orientation such as -90 leaves -90 % 180 at -90, so it is not swapped.
         */
        private fun setOrientation(orientation: Int) {
            this.orientation = orientation
            // Swap the original dimensions for portrait orientations
            if (orientation % 180 == 90) {
                val swappedWidth = orgWidth
                orgWidth = orgHeight
                orgHeight = swappedWidth
            }
        }

        override fun hashCode(): Int {
            // Hash and equality use only the possibly swapped org dimensions and ignore width,
            // height and orientation. For example, 1080 by 1920 hashes to 1080 * 32713 + 1920.
            return orgWidth * 32713 + orgHeight
        }

        override fun equals(other: Any?): Boolean {
            return (other is Size && orgWidth == other.orgWidth
                    && orgHeight == other.orgHeight)
        }
    }

    companion object {
        /**
         * Holds the shared Camera. getInstance is synchronized on the companion, so concurrent
         * callers go through the cache one at a time, and the context reaches the constructor only
         * when the cache runs the factory lambda.
         */
        var instance = ConditionalCache<Camera>();

        @Synchronized
        @JvmStatic
        fun getInstance(context: Context): Camera {
            return instance.useOrCreate { Camera(context) }
        }
    }
}
