/*
 * Tests GlOperator chains and two of its operations directly, against the fake camera from
 * CameraTestBase. operator() builds a GlOperator of a given stage size with the operation classes
 * installed in order, and operation(index) reads one back from its private operations list. The
 * input correction is checked through its texture and shape coordinates for both cameras, the
 * filter through whether it passes its input on unchanged, and the chain through a recording
 * operation that logs every call.
 */
package ly.img.android.pesdk.backend.operator.preview

import android.graphics.ColorMatrix
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import ly.img.android.CameraTestBase
import ly.img.android.acs.opengl.textures.GlCameraTexture
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.FilterSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class GlOperationTest : CameraTestBase() {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own StateHandler; a
     * FilterSettings change made here reaches the operator built from it.
     */
    private val stateHandler = StateHandler()

    private fun operator(width: Int, height: Int, vararg operations: Class<out GlOperation>) =
        GlOperator(stateHandler, width, height).apply { setGlOperation(*operations) }

    private fun GlOperator.operation(index: Int) = field<List<GlOperation>>("operations")[index]

    @Test
    fun inputCorrectionTurnsMirrorsAndFitsTheCameraCentreInside() {
        // Hands the fake camera 90, 480 and 640; the corrected texture is then expected at
        // 480x640, not at the 1080x1920 stage size.
        camera.transformListener(90, 480, 640)
        val operator = operator(1080, 1920, GlCameraInputCorrectionOperation::class.java)
        val cameraTexture = GlCameraTexture().apply { attach(null) }
        val result = operator.render(cameraTexture, false)!!
        assertEquals(480, result.textureWidth)
        assertEquals(640, result.textureHeight)
        val correction = operator.operation(0)
        // Back camera at 90 degrees: (0, 0) goes to (1, 1).
        assertArrayEquals(floatArrayOf(1f, 1f, 0f, 1f, 1f, 0f, 0f, 0f), correction.field("textureCoords"), 1e-5f)
        // 3:4 in a 9:16 stage: full width, an eighth of the height left on each side.
        assertArrayEquals(floatArrayOf(-1f, 0.75f, -1f, -0.75f, 1f, 0.75f, 1f, -0.75f), correction.field("shapeCoords"), 1e-5f)

        // The same correction object must give new texture coordinates after the next render, so
        // switching to the front camera is picked up without rebuilding the operator.
        camera.startPreview(owner, Preview.Builder().build(), CameraSelector.DEFAULT_FRONT_CAMERA)
        operator.render(cameraTexture, false)
        assertArrayEquals(floatArrayOf(1f, 0f, 0f, 0f, 1f, 1f, 0f, 1f), correction.field("textureCoords"), 1e-5f)
    }

    @Test
    fun filterHandsItsInputOnOrDrawsItThroughTheColorMatrix() {
        val operator = operator(100, 200, GlFilterOperation::class.java)
        val input = GlFrameBufferTexture(10, 20)
        // With no colour matrix set, the filter must hand back the very input object, not a copy.
        assertSame(input, operator.render(input, false))

        // A zero-saturation matrix makes the filter draw, so the result is a new texture at the
        // 100x200 stage size, not at the 10x20 input size.
        stateHandler.getStateModel(FilterSettings::class.java).colorMatrix = ColorMatrix().apply { setSaturation(0f) }.array
        val filtered = operator.render(input, false)!!
        assertNotSame(input, filtered)
        assertEquals(100, filtered.textureWidth)
        assertEquals(200, filtered.textureHeight)
    }

    /**
     * calls sits in the companion, so both instances in a chain log into one list in call order;
     * it outlives each test and must be cleared before reuse.
     */
    class Recording : GlScreenOperation() {
        override fun glSetup() {}
        override fun bindStateHandler(stateHandler: StateHandler) {}
        override fun doOperation(texture: GlTexture, toTexture: Boolean, resultBuffer: GlFrameBufferTexture?): GlTexture? {
            calls += texture to toTexture
            return if (toTexture) resultBuffer else null
        }

        companion object {
            val calls = mutableListOf<Pair<GlTexture, Boolean>>()
        }
    }

    @Test
    fun operatorChainsResultsAndDrawsTheLastOneToScreenOrTexture() {
        val operator = operator(100, 200, Recording::class.java, Recording::class.java)
        val input = GlFrameBufferTexture(10, 20)
        val result = operator.render(input, false)!!
        // With false, both steps draw into textures and the result is a different buffer from the
        // one the second step read, so results alternate between buffers along the chain.
        val (first, second) = Recording.calls.toList()
        assertEquals(input to true, first)
        assertEquals(true, second.second)
        assertNotSame(second.first, result)
        assertEquals(100, result.textureWidth)

        Recording.calls.clear()
        // With true, the last step draws to screen and render gives null; the second step reads
        // the same intermediate texture as on the earlier render, so that buffer is reused across
        // renders.
        assertNull(operator.render(input, true))
        assertEquals(listOf(input to true, second.first to false), Recording.calls)
    }
}
