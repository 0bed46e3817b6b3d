/*
 * Looks up a system service by class and throws NullPointerException when the platform returns
 * null.
 */
package ashy.earl.ktx.content

import android.content.Context

inline fun <reified T: Any> Context.systemService(): T {
    return getSystemService(T::class.java)!!
}
