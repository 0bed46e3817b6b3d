/*
 * Static logging helpers that forward the tag, message and optional throwable to android.util.Log.
 * Messages are formatted eagerly on every call whatever the level, so callers with costly
 * arguments can guard with loggable first.
 */
package ashy.earl.common.util;

import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Logging facade over android.util.Log. The format overloads call String.format only when args are
 * given, so a plain message may contain '%'. The throwable overloads take the throwable (nullable)
 * before the message.
 */
public final class L {
    private L() {
    }

    /**
     * Same rule as android.util.Log.isLoggable: INFO and above by default, lower levels when
     * enabled for the tag with "setprop log.tag.TAG LEVEL".
     */
    public static boolean loggable(String tag, int level) {
        return Log.isLoggable(tag, level);
    }

    public static void d(String tag, @NonNull String fmt, Object... args) {
        Log.d(tag, format(fmt, args));
    }

    public static void i(String tag, @NonNull String fmt, Object... args) {
        Log.i(tag, format(fmt, args));
    }

    public static void w(String tag, @NonNull String fmt, Object... args) {
        Log.w(tag, format(fmt, args));
    }

    public static void e(String tag, @NonNull String fmt, Object... args) {
        Log.e(tag, format(fmt, args));
    }

    /**
     * Verbose has only this overload, and its message goes out unformatted.
     */
    public static void v(String tag, Throwable tr, String msg) {
        Log.v(tag, msg, tr);
    }

    public static void d(String tag, Throwable tr, String msg) {
        Log.d(tag, msg, tr);
    }

    public static void i(String tag, Throwable tr, String msg) {
        Log.i(tag, msg, tr);
    }

    public static void w(String tag, Throwable tr, String msg) {
        Log.w(tag, msg, tr);
    }

    public static void e(String tag, Throwable tr, String msg) {
        Log.e(tag, msg, tr);
    }

    private static String format(String fmt, Object[] args) {
        // Example: ("100%") with no args logs "100%" unchanged, while ("%d%%", 5) logs "5%";
        // String.format uses the default locale, and a specifier with no matching argument throws.
        return args == null || args.length == 0 ? fmt : String.format(fmt, args);
    }
}
