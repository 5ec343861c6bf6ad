package ly.img.android.opengl.textures

import android.opengl.GLES20

/**
 * A GL texture of the given target; [attach] creates it on the GL thread.
 */
abstract class GlTexture(val textureTarget: Int) {
    var textureHandle = 0
        private set
    var upScaleFiltering = GLES20.GL_LINEAR
        private set
    var downScaleFiltering = GLES20.GL_LINEAR
        private set
    var horizontalWrap = GLES20.GL_CLAMP_TO_EDGE
        private set
    var verticalWrap = GLES20.GL_CLAMP_TO_EDGE
        private set
    abstract val textureWidth: Int
    abstract val textureHeight: Int

    protected abstract fun onAttach(textureHandle: Int)

    fun attach() {
        if (textureHandle == 0) {
            val handles = IntArray(1)
            GLES20.glGenTextures(1, handles, 0)
            textureHandle = handles[0]
            onAttach(textureHandle)
        }
    }

    /**
     * Stores the filtering and wrapping, and applies them to the texture once it exists.
     */
    fun setBehave(upScaleFiltering: Int, downScaleFiltering: Int, horizontalWrap: Int, verticalWrap: Int) {
        this.upScaleFiltering = upScaleFiltering
        this.downScaleFiltering = downScaleFiltering
        this.horizontalWrap = horizontalWrap
        this.verticalWrap = verticalWrap
        if (textureHandle != 0) {
            GLES20.glBindTexture(textureTarget, textureHandle)
            GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, upScaleFiltering)
            GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, downScaleFiltering)
            GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_S, horizontalWrap)
            GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_T, verticalWrap)
        }
    }

    fun setBehave(filtering: Int, wrap: Int) = setBehave(filtering, filtering, wrap, wrap)

    open fun isExternalTexture() = false

    fun bindTexture(slot: Int) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + slot)
        GLES20.glBindTexture(textureTarget, textureHandle)
    }

    /**
     * Called when new content has been written into the texture; nothing is derived from it here.
     */
    fun textureChanged() {}

    protected open fun onRelease() {
        if (textureHandle != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(textureHandle), 0)
            textureHandle = 0
        }
    }

    fun releaseGlContext() = onRelease()
}
