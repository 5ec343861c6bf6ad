// Stands in for the camera device: registers a back camera (sensor at 90 degrees) and a front camera
// (270) with Robolectric's camera2 shadows, with what CameraX needs to preview, focus and capture.
package stubs

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

object Cameras {
    const val BACK = "0"
    const val FRONT = "1"

    fun install(context: Context) {
        val manager = shadowOf(context.getSystemService(CameraManager::class.java))
        manager.addCamera(BACK, characteristics(CameraCharacteristics.LENS_FACING_BACK, 90))
        manager.addCamera(FRONT, characteristics(CameraCharacteristics.LENS_FACING_FRONT, 270))
    }

    private fun characteristics(facing: Int, sensorOrientation: Int): CameraCharacteristics {
        // Only the keys set here exist, so any other characteristic reads as null; a real device
        // reports a full set.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = shadowOf(characteristics)
        shadow.set(CameraCharacteristics.LENS_FACING, facing)
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation)
        shadow.set(
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED
        )
        // JPEG goes by its internal format, 0x21.
        val sizes = StreamConfigurationMapBuilder.newBuilder()
        for (size in listOf(Size(1920, 1080), Size(640, 480))) {
            sizes.addOutputSize(ImageFormat.PRIVATE, size).addOutputSize(0x21, size)
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build())
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 1920, 1080))
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadow.set(
            CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES,
            intArrayOf(CameraCharacteristics.CONTROL_AE_MODE_ON, CameraCharacteristics.CONTROL_AE_MODE_ON_ALWAYS_FLASH)
        )
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1)
        shadow.set(
            CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES,
            intArrayOf(CameraCharacteristics.CONTROL_AF_MODE_OFF, CameraCharacteristics.CONTROL_AF_MODE_AUTO)
        )
        return characteristics
    }
}
