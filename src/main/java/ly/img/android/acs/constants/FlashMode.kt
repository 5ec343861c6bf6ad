/*
 * Flash setting for a shot: off, always on, or automatic.
 */
package ly.img.android.acs.constants

enum class FlashMode {
    OFF,
    ON,
    AUTO
}
