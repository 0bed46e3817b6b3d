package ashy.earl.magicshell.module;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.os.Build;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class ActivityConfig {
    /**
     * Process states run from -1 (no process) to 16 (cached, empty). processStateToString prefixes
     * each label with its number, e.g. 2 gives "2-top".
     */
    public static final int PROCESS_STATE_NONEXISTENT = -1;

    // The system process runs at the default adjustment.
    public static final int PROCESS_STATE_PERSISTENT = 0;

    // The persistent program has an active UI instance
    public static final int PROCESS_STATE_PERSISTENT_UI = 1;

    // Process is hosting the current top activities.  Note that this covers
    // all activities that are visible to the user.
    public static final int PROCESS_STATE_TOP = 2;

    // Process is hosting a foreground service due to a system binding.
    public static final int PROCESS_STATE_BOUND_FOREGROUND_SERVICE = 3;

    // Process is hosting a foreground service.
    public static final int PROCESS_STATE_FOREGROUND_SERVICE = 4;

    public static final int PROCESS_STATE_TOP_SLEEPING = 5;

    // Process is important to the user, and something they are aware of.
    public static final int PROCESS_STATE_IMPORTANT_FOREGROUND = 6;

    // Process is important to the user, but not something they are aware of.
    public static final int PROCESS_STATE_IMPORTANT_BACKGROUND = 7;

    // Process is in the process of backing up.
    public static final int PROCESS_STATE_BACKUP = 8;

    public static final int PROCESS_STATE_HEAVY_WEIGHT = 9;

    // Process is hosting a service.
    public static final int PROCESS_STATE_SERVICE = 10;

    // Process is hosting a receiver.
    public static final int PROCESS_STATE_RECEIVER = 11;

    // Process is the current home activity.
    public static final int PROCESS_STATE_HOME = 12;

    // Process is the last one the user was visiting.
    public static final int PROCESS_STATE_LAST_ACTIVITY = 13;

    // Process is in the cached set, containing process that have no active
    // Activitys running, but are keeping their activity state around for
    // faster launch.
    public static final int PROCESS_STATE_CACHED_ACTIVITY = 14;

    // Process is in the cached set, containing process that have no active
    // Activitys running, but client of the process are keeping their
    // activity state around for faster launch.
    public static final int PROCESS_STATE_CACHED_ACTIVITY_CLIENT = 15;

    // Process is in the cached set, but empty.
    public static final int PROCESS_STATE_CACHED_EMPTY = 16;

    /**
     * Source retention: the annotation is dropped at compile time and has no runtime effect.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ProcessState {}

    /**
     * 监听 activity 变化
     */
    public static final int OBSERVER_ACTIVITY_CHANGE = 0x01;

    /**
     * 监听进程变化
     */
    public static final int OBSERVER_PROCESS_CHANGE = 0x02;

    /**
     * 监听进程死亡
     */
    public static final int OBSERVER_PROCESS_DIED = 0x04;

    /**
     * 默认监听标志位
     */
    public static final int DEFAULT_OBSERVER_FLAG = OBSERVER_ACTIVITY_CHANGE | OBSERVER_PROCESS_DIED;

    /**
     * Observer flags are single bits combined with |. DEFAULT_OBSERVER_FLAG is 0x01 | 0x04 = 0x05,
     * which leaves out process changes.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ObserverFlag {}

    /**
     * Set bits are listed in fixed order and unknown bits are ignored, so 0 or 0x08 gives "".
     */
    public static String observereFlagToString(@ObserverFlag int flag) {
        StringBuilder sb = new StringBuilder();
        if ((flag & OBSERVER_ACTIVITY_CHANGE) != 0) {
            sb.append("activity-change, ");
        }
        if ((flag & OBSERVER_PROCESS_CHANGE) != 0) {
            sb.append("process-change, ");
        }
        if ((flag & OBSERVER_PROCESS_DIED) != 0) {
            sb.append("process-died, ");
        }
        // Removes the last ", ": 0x05 gives "activity-change, process-died". The length check
        // skips the empty case.
        int length = sb.length();
        if (length > 2) {
            sb.delete(length - 2, length);
        }
        return sb.toString();
    }

    public static final String KEY_RUNNING_TASK_LIST = "running-task-list";

    /**
     * A null or empty list gives null, not "[]".
     */
    public static String runningTaskListToString(List<ActivityManager.RunningTaskInfo> taskInfos) {
        if (taskInfos == null || taskInfos.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (ActivityManager.RunningTaskInfo rti : taskInfos) {
            sb.append('{').append("id:").append(rti.id).append(", baseActivity:")
                    .append(componentToString(rti.baseActivity)).append(", topActivity:")
                    .append(componentToString(rti.topActivity)).append(", description:").append(rti.description)
                    .append(", numActivities:").append(rti.numActivities).append(", numRunning:")
                    .append(rti.numRunning);
            // lastActiveTime is read only on KitKat or later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                sb.append(", lastActiveTime:").append(rti.lastActiveTime);
            }
            sb.append("}, ");
        }
        // The last ", " gives way to the closing bracket.
        sb.setLength(sb.length() - 2);
        sb.append(']');
        return sb.toString();
    }

    /**
     * A missing component is passed on as null and prints as "null" when appended.
     */
    private static String componentToString(ComponentName name) {
        return name == null ? null : name.toShortString();
    }

    public static String processStateToString(int state) {
        switch (state) {
            case PROCESS_STATE_NONEXISTENT:
                return "-1-nonexistent";
            case PROCESS_STATE_PERSISTENT:
                return "0-persistent";
            case PROCESS_STATE_PERSISTENT_UI:
                return "1-persistent-ui";
            case PROCESS_STATE_TOP:
                return "2-top";
            case PROCESS_STATE_BOUND_FOREGROUND_SERVICE:
                return "3-bound-foreground-service";
            case PROCESS_STATE_FOREGROUND_SERVICE:
                return "4-foreground-service";
            case PROCESS_STATE_TOP_SLEEPING:
                return "5-top-sleeping";
            case PROCESS_STATE_IMPORTANT_FOREGROUND:
                return "6-important-foreground";
            case PROCESS_STATE_IMPORTANT_BACKGROUND:
                return "7-important-background";
            case PROCESS_STATE_BACKUP:
                return "8-backup";
            case PROCESS_STATE_HEAVY_WEIGHT:
                return "9-heavy-weight";
            case PROCESS_STATE_SERVICE:
                return "10-service";
            case PROCESS_STATE_RECEIVER:
                return "11-receiver";
            case PROCESS_STATE_HOME:
                return "12-home";
            case PROCESS_STATE_LAST_ACTIVITY:
                return "13-last-activity";
            case PROCESS_STATE_CACHED_ACTIVITY:
                return "14-cached-activity";
            case PROCESS_STATE_CACHED_ACTIVITY_CLIENT:
                return "15-cached-activity-client";
            case PROCESS_STATE_CACHED_EMPTY:
                return "16-cached-empty";
            default:
                // Values outside -1..16 fall through here, e.g. 17 gives "17-unknow".
                return state + "-unknow";
        }
    }
}
