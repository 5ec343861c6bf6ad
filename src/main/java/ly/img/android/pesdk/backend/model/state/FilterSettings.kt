package ly.img.android.pesdk.backend.model.state

class FilterSettings {
    /**
     * The chosen filter as a 4x5 colour matrix, laid out as android.graphics.ColorMatrix's, or null
     * for none.
     */
    var colorMatrix: FloatArray? = null
}
