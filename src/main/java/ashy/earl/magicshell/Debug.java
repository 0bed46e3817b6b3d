/*
 * Defines a bit mask of logging switches (host request, host response, callback), with helpers
 * that test single bits or render the whole mask as readable text.
 */
package ashy.earl.magicshell;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Debug {
    @Retention(RetentionPolicy.SOURCE)
    public @interface LogFlag {
    }

    public static final int FLAG_DISABLE = 0;
    public static final int FLAG_LOG_HOST_REQUEST = 0b1;
    public static final int FLAG_LOG_HOST_RESPONSE = 0b10;
    public static final int FLAG_LOG_CALLBACK = 0b100;
    public static final int FLAG_ALL = FLAG_LOG_HOST_REQUEST | FLAG_LOG_HOST_RESPONSE | FLAG_LOG_CALLBACK;

    /**
     * Lists each set bit in a fixed order joined by ", ". For 0b101 it builds "host-request,
     * callback, " and then trims it to "host-request, callback". Zero or any negative value gives
     * "disabled", and a mask with only unknown bits gives an empty string.
     */
    public static String flagToString(@LogFlag int flag) {
        if (flag == FLAG_DISABLE || flag < 0) {
            return "disabled";
        }
        StringBuilder sb = new StringBuilder();
        if ((flag & FLAG_LOG_HOST_REQUEST) != 0) {
            sb.append("host-request, ");
        }
        if ((flag & FLAG_LOG_HOST_RESPONSE) != 0) {
            sb.append("host-response, ");
        }
        if ((flag & FLAG_LOG_CALLBACK) != 0) {
            sb.append("callback, ");
        }

        // Drop the trailing ", " separator
        if (sb.length() > 0) {
            sb.delete(sb.length() - 2, sb.length());
        }
        return sb.toString();
    }

    public static boolean logHostRequest(@LogFlag int flag) {
        return (flag & FLAG_LOG_HOST_REQUEST) != 0;
    }

    public static boolean logHostResponse(@LogFlag int flag) {
        return (flag & FLAG_LOG_HOST_RESPONSE) != 0;
    }

    public static boolean logHostCallback(@LogFlag int flag) {
        return (flag & FLAG_LOG_CALLBACK) != 0;
    }

    /**
     * True only when all three bits are set, as in FLAG_ALL; 0b011 gives false.
     */
    public static boolean logHostAll(@LogFlag int flag) {
        return (flag & FLAG_LOG_HOST_RESPONSE) != 0 && (flag & FLAG_LOG_HOST_REQUEST) != 0 && (flag & FLAG_LOG_CALLBACK) != 0;
    }
}
