/*
 * Builds a toast from text or a string resource id and shows it at once. It returns the toast so
 * callers can cancel it, with LENGTH_SHORT as the default duration.
 */
package ashy.earl.ktx.widget

import android.content.Context
import android.widget.Toast

fun Context.toast(text: CharSequence, duration: Int = Toast.LENGTH_SHORT): Toast {
    val toast = Toast.makeText(this, text, duration)
    toast.show()
    return toast
}

fun Context.toast(resId: Int, duration: Int = Toast.LENGTH_SHORT): Toast {
    val toast = Toast.makeText(this, resId, duration)
    toast.show()
    return toast
}
