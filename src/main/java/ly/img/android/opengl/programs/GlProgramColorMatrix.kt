package ly.img.android.opengl.programs

import android.opengl.GLES20

/**
 * Draws one texture through a 4x5 colour matrix, laid out as android.graphics.ColorMatrix's:
 * a row for each of R, G, B, A, its last entry an offset from 0 to 255.
 */
class GlProgramColorMatrix : GlProgramShapeDraw(
    "uniform mat4 u_matrix;\nuniform vec4 u_offset;\n" +
        "void main() { gl_FragColor = texture2D(u_image, v_texCoord) * u_matrix + u_offset; }"
) {
    fun setUniformColorMatrix(matrix: FloatArray) {
        // Handed over row by row, GLSL reads it transposed, so a colour times it is the matrix times the colour.
        GLES20.glUniformMatrix4fv(uniform("u_matrix"), 1, false, FloatArray(16) { matrix[it / 4 * 5 + it % 4] }, 0)
        GLES20.glUniform4f(uniform("u_offset"), matrix[4] / 255f, matrix[9] / 255f, matrix[14] / 255f, matrix[19] / 255f)
    }
}
