/*
 * Builds and selects GLSL programs that draw one texture onto a shape whose positions and texture
 * coordinates arrive in attributes 0 and 1. Subclasses pass only the fragment main, and link
 * prepends the sampler declaration. So each instance keeps up to two linked programs, one for
 * sampler2D and one for samplerExternalOES, and setProgramConfig chooses between them. use links
 * the chosen program on first use and makes it current. uniform and setUniformImage then address
 * that current program, so use must be called before them.
 */
package ly.img.android.opengl.programs

import android.opengl.GLES20
import ly.img.android.opengl.textures.GlTexture

/**
 * Draws one texture onto a shape, sampling a 2D or an external OES texture as configured.
 */
open class GlProgramShapeDraw(
    private val fragmentMain: String = "void main() { gl_FragColor = texture2D(u_image, v_texCoord); }"
) {
    /**
     * Index 0 holds the sampler2D program and index 1 the external one; 0 means not yet linked.
     */
    private val programHandles = IntArray(2)
    private var isExternal = false
    /**
     * Set by use, and uniform locations are looked up in it.
     */
    protected var programHandle = 0
        private set

    fun setProgramConfig(isExternalTexture: Boolean) {
        isExternal = isExternalTexture
    }

    fun setUseDynamicInput(isDynamicInput: Boolean) = setProgramConfig(isDynamicInput)

    /**
     * Makes the program for the configured sampler current, building it on its first use.
     */
    fun use() {
        val index = if (isExternal) 1 else 0
        if (programHandles[index] == 0) programHandles[index] = link()
        programHandle = programHandles[index]
        GLES20.glUseProgram(programHandle)
    }

    fun setUniformImage(texture: GlTexture) {
        texture.bindTexture(0)
        GLES20.glUniform1i(uniform("u_image"), 0)
    }

    protected fun uniform(name: String) = GLES20.glGetUniformLocation(programHandle, name)

    private fun link(): Int {
        val sampler = if (isExternal) {
            "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nuniform samplerExternalOES u_image;\n"
        } else {
            "precision mediump float;\nuniform sampler2D u_image;\n"
        }
        val program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER))
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, "${sampler}varying vec2 v_texCoord;\n$fragmentMain"))
        // Binding before linking fixes the attribute slots that GlShape feeds, whatever slots the
        // linker would otherwise pick.
        GLES20.glBindAttribLocation(program, ATTRIBUTE_POSITION, "a_position")
        GLES20.glBindAttribLocation(program, ATTRIBUTE_TEXTURE_COORDINATE, "a_texCoord")
        GLES20.glLinkProgram(program)
        return program
    }

    private fun compile(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        return shader
    }

    companion object {
        const val ATTRIBUTE_POSITION = 0
        const val ATTRIBUTE_TEXTURE_COORDINATE = 1
        private const val VERTEX_SHADER = "attribute vec4 a_position;\nattribute vec2 a_texCoord;\n" +
            "varying vec2 v_texCoord;\n" +
            "void main() { gl_Position = a_position; v_texCoord = a_texCoord; }"
    }
}
