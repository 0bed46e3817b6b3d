/*
 * Hands each registered callback to action, and in the second helper also its registration cookie.
 * A RemoteException from one callback, such as a dead process, is swallowed so the remaining
 * callbacks still run. finishBroadcast sits in finally because each beginBroadcast must be closed
 * before the next one, even if action throws another exception.
 */
package ashy.earl.ktx.os

import android.os.IInterface
import android.os.RemoteCallbackList
import android.os.RemoteException

inline fun <T: IInterface> RemoteCallbackList<T>.call(action: (T) -> Any?) {
    val count = beginBroadcast()
    try {
        for (i in 0 until count) {
            try {
                action(getBroadcastItem(i))
            } catch (ignore: RemoteException) {}
        }
    } finally {
        finishBroadcast()
    }
}

inline fun <T: IInterface> RemoteCallbackList<T>.callWithCookie(action: (T, Any?) -> Any?) {
    val count = beginBroadcast()
    try {
        for (i in 0 until count) {
            try {
                action(getBroadcastItem(i), getBroadcastCookie(i))
            } catch (ignore: RemoteException) {}
        }
    } finally {
        finishBroadcast()
    }
}
