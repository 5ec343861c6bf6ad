package ly.img.android.pesdk.backend.model.state

class CameraSettings {
    /**
     * The preview's background, RGBA from 0 to 1; change its values in place.
     */
    val backgroundColor = floatArrayOf(0f, 0f, 0f, 1f)
}
