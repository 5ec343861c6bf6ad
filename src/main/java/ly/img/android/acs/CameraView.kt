package ly.img.android.acs

import android.net.Uri

object CameraView {
    /**
     * Receives the result of [Camera.takePicture]: the JPEG is written to [outputUri].
     */
    interface CaptureCallback {
        val outputUri: Uri?
        fun onImageCaptured(uri: Uri)
        fun onImageCaptureError(exception: Exception)
    }
}
