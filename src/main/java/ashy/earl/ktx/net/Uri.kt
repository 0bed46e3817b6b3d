/*
 * Parses the string into a Uri with Uri.parse, without validation.
 */
package ashy.earl.ktx.net

import android.net.Uri

fun String.toUri(): Uri {
    return Uri.parse(this)
}
