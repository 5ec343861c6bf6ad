// Stands in for the camera device: an image that the device writes into an ImageReader holds one
// plane of JPEG bytes (Robolectric's images have no planes).
package stubs

import android.graphics.Bitmap
import android.graphics.Color
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowImageReader

@Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
class FakeSurfaceImage : ShadowImageReader.ShadowSurfaceImage() {
    @RealObject
    lateinit var image: Any

    @Implementation
    protected fun nativeCreatePlanes(numPlanes: Int, hardwareBufferFormat: Int, usage: Long): Any {
        val planeClass = Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane", true, image.javaClass.classLoader)
        val constructor = planeClass.declaredConstructors.first { it.parameterCount == 4 }.apply { isAccessible = true }
        // Every plane wraps the same fixed 640x480 red JPEG, whatever the format or usage; a real
        // image's planes hold what the device wrote.
        val bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        val planes = java.lang.reflect.Array.newInstance(planeClass, numPlanes)
        for (i in 0 until numPlanes) {
            java.lang.reflect.Array.set(planes, i, constructor.newInstance(image, 0, 0, ByteBuffer.wrap(jpeg)))
        }
        return planes
    }
}
