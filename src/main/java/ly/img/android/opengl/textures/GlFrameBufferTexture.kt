/*
 * Lets drawing go into a 2D RGBA texture instead of the current target. attach, which startRecord
 * calls, creates the texture, applies its filtering and wrapping, allocates storage of the current
 * size and links a frame buffer to it. startRecord saves the bound frame buffer and viewport,
 * switches to this buffer with a viewport of the texture's size, and clears it. stopRecord
 * restores both, so the two calls must come in pairs.
 */
package ly.img.android.opengl.textures

import android.opengl.GLES20

/**
 * A 2D texture with a frame buffer: what is drawn between [startRecord] and [stopRecord] lands in it.
 */
class GlFrameBufferTexture(width: Int, height: Int) : GlTexture(GLES20.GL_TEXTURE_2D) {
    override var textureWidth = width
        private set
    override var textureHeight = height
        private set
    private var frameBufferHandle = 0
    private val previousFrameBuffer = IntArray(1)
    private val previousViewport = IntArray(4)

    override fun onAttach(textureHandle: Int) {
        setBehave(upScaleFiltering, downScaleFiltering, horizontalWrap, verticalWrap)
        allocate()
        val handles = IntArray(1)
        GLES20.glGenFramebuffers(1, handles, 0)
        frameBufferHandle = handles[0]
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferHandle)
        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureHandle, 0
        )
    }

    private fun allocate() {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle)
        GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, textureWidth, textureHeight, 0,
            GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null
        )
    }

    fun changeSize(width: Int, height: Int) {
        if (width != textureWidth || height != textureHeight) {
            textureWidth = width
            textureHeight = height
            // Before attach there is no texture yet, and onAttach later allocates with the size
            // stored here.
            if (textureHandle != 0) allocate()
        }
    }

    fun startRecord() {
        // Saved so stopRecord can return to whatever was bound before, the screen or another
        // buffer.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, previousFrameBuffer, 0)
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, previousViewport, 0)
        attach()
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferHandle)
        GLES20.glViewport(0, 0, textureWidth, textureHeight)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
    }

    fun stopRecord() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previousFrameBuffer[0])
        GLES20.glViewport(previousViewport[0], previousViewport[1], previousViewport[2], previousViewport[3])
    }
}
