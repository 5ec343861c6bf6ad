package ly.img.android.opengl.egl

import android.opengl.GLSurfaceView
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * A [GLSurfaceView.Renderer] that draws through the static GLES20 calls and so needs no GL10.
 */
interface Renderer : GLSurfaceView.Renderer {
    fun onSurfaceCreated(config: EGLConfig)
    fun onSurfaceChanged(width: Int, height: Int)
    fun onDrawFrame()

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig) = onSurfaceCreated(config)
    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) = onSurfaceChanged(width, height)
    override fun onDrawFrame(gl: GL10?) = onDrawFrame()
}
