/*
 * Opens a stream for writing to a URI through the app's content resolver.
 */
package ly.img.android.pesdk.backend.encoder

import android.net.Uri
import java.io.OutputStream
import ly.img.android.IMGLY

object Encoder {
    fun createOutputStream(uri: Uri): OutputStream? = IMGLY.getAppContext().contentResolver.openOutputStream(uri)
}
