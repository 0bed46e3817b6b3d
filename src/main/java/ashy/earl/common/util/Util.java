/*
 * Static helpers only; the thread check compares the calling Thread with the main Looper's thread
 * by identity and puts both threads in the error message.
 */
package ashy.earl.common.util;

import android.os.Looper;

public final class Util {
    private Util() {
    }

    /**
     * Throws IllegalAccessError when the caller is not on the main Looper's thread.
     */
    public static void throwIfNotMainThread() {
        Thread main = Looper.getMainLooper().getThread();
        if (Thread.currentThread() != main) {
            throw new IllegalAccessError("This method must access in main thread[" + main + "], current is: "
                + Thread.currentThread());
        }
    }
}
