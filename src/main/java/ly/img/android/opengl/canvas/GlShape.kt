package ly.img.android.opengl.canvas

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import ly.img.android.opengl.programs.GlProgramShapeDraw

/**
 * A quad of four x, y, u, v vertices in a vertex buffer, drawn as a triangle strip; [isStatic]
 * hints that its data won't change.
 */
class GlShape(verticesData: FloatArray, private val isStatic: Boolean) {
    private val vertices = ByteBuffer.allocateDirect(VERTICES_DATA_SIZE * 4)
        .order(ByteOrder.nativeOrder()).asFloatBuffer()
    private var bufferHandle = 0
    private var changed = true

    init {
        updateVerticesData(verticesData)
    }

    fun updateVerticesData(verticesData: FloatArray) {
        vertices.put(verticesData, 0, VERTICES_DATA_SIZE).position(0)
        changed = true
    }

    /**
     * Interleaves four x, y pairs with four u, v pairs.
     */
    fun updateVerticesData(shapeCoordinates: FloatArray, textureCoordinates: FloatArray) =
        updateVerticesData(FloatArray(VERTICES_DATA_SIZE) {
            (if (it % 4 < 2) shapeCoordinates else textureCoordinates)[it / 4 * 2 + it % 2]
        })

    fun enable(program: GlProgramShapeDraw) {
        program.use()
        if (bufferHandle == 0) {
            val handles = IntArray(1)
            GLES20.glGenBuffers(1, handles, 0)
            bufferHandle = handles[0]
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferHandle)
        if (changed) {
            val usage = if (isStatic) GLES20.GL_STATIC_DRAW else GLES20.GL_DYNAMIC_DRAW
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, VERTICES_DATA_SIZE * 4, vertices, usage)
            changed = false
        }
        GLES20.glVertexAttribPointer(GlProgramShapeDraw.ATTRIBUTE_POSITION, 2, GLES20.GL_FLOAT, false, 16, 0)
        GLES20.glVertexAttribPointer(GlProgramShapeDraw.ATTRIBUTE_TEXTURE_COORDINATE, 2, GLES20.GL_FLOAT, false, 16, 8)
        GLES20.glEnableVertexAttribArray(GlProgramShapeDraw.ATTRIBUTE_POSITION)
        GLES20.glEnableVertexAttribArray(GlProgramShapeDraw.ATTRIBUTE_TEXTURE_COORDINATE)
    }

    fun disable() {
        GLES20.glDisableVertexAttribArray(GlProgramShapeDraw.ATTRIBUTE_POSITION)
        GLES20.glDisableVertexAttribArray(GlProgramShapeDraw.ATTRIBUTE_TEXTURE_COORDINATE)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
    }

    companion object {
        private const val VERTICES_DATA_SIZE = 16

        /**
         * The whole viewport, the texture upright: x, y, u, v per corner.
         */
        @JvmField
        val FILL_VIEWPORT_VERTICES_DATA = floatArrayOf(
            -1f, 1f, 0f, 1f,
            -1f, -1f, 0f, 0f,
            1f, 1f, 1f, 1f,
            1f, -1f, 1f, 0f,
        )

        /**
         * The corners of the whole stage, x, y each, in the order of the quad's strip.
         */
        @JvmField
        val FILL_STAGE_VERTICES_CORDS = floatArrayOf(
            -1f, 1f,
            -1f, -1f,
            1f, 1f,
            1f, -1f,
        )
    }
}
