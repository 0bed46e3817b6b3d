/*
 * Converts the file to a file-scheme Uri with Uri.fromFile.
 */
package ashy.earl.ktx.os

import android.net.Uri
import java.io.File

fun File.toUri(): Uri {
    return Uri.fromFile(this)
}
