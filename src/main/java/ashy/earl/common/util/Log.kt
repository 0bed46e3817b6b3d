/*
 * Top-level shortcuts that log through L at a fixed level. Each checks L.loggable first, so calls
 * for disabled tags and levels are skipped. The throwable is optional and is passed before the
 * message.
 */
package ashy.earl.common.util

import android.util.Log

fun logd(tag: String, msg: String, e: Throwable? = null) {
    if (L.loggable(tag, Log.DEBUG)) { L.d(tag,e,msg) }
}

fun logv(tag: String, msg: String, e: Throwable? = null) {
    if (L.loggable(tag, Log.VERBOSE)) { L.v(tag,e,msg) }
}

fun logi(tag: String, msg: String, e: Throwable? = null) {
    if (L.loggable(tag, Log.INFO)) { L.i(tag,e,msg) }
}

fun logw(tag: String, msg: String, e: Throwable? = null) {
    if (L.loggable(tag, Log.WARN)) { L.w(tag,e,msg) }
}

fun loge(tag: String, msg: String, e: Throwable? = null) {
    if (L.loggable(tag, Log.ERROR)) { L.e(tag,e,msg) }
}
