/*
 * Receives the camera's rotation and its preview width and height.
 */
package ly.img.android.acs

interface TransformListener {
    fun changeCameraTransformInfo(rotation: Int, width: Int, height: Int)
}
