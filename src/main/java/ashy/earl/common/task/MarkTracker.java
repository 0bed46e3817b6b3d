/*
 * Records timestamped marks, with their thread ids, for one tracked operation and can nest other
 * finished trackers beneath it. finish freezes the tracker, stamps its finish time and sorts the
 * sub trackers by finish time; after that, new marks and sub trackers are dropped with a warning.
 * The toList and logTracker methods print a header with the total duration, then one line per mark
 * showing its delta from the previous mark. Each sub tracker is inserted, indented by one more
 * PREFIX, after the first mark at or after its finish time. shouldLog combines a static switch
 * with the log level of the Job tag, for callers to decide whether to log.
 */
package ashy.earl.common.task;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import ashy.earl.common.util.L;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class MarkTracker {
    /**
     * Static, so enableLog affects every tracker in the process.
     */
    private static boolean sEnableLog = false;
    private static TrackerComparator sTrackerComparator = new TrackerComparator();
    private static final String PREFIX = "...";
    /**
     * Captured once when the class loads; logInMainThread compares the current thread against it.
     */
    private static Thread sMainThread = Looper.getMainLooper().getThread();
    private List<Mark> mMarks;
    private final String mTrackTag;
    /**
     * Created lazily with the first sub tracker, and holds only finished, non-empty trackers.
     */
    private LinkedList<MarkTracker> mSubTrackers;
    private long mFinishTime;
    private String mFinishTitle;
    private boolean mFinished;

    public MarkTracker(String trackTag) {
        mMarks = new ArrayList<>();
        mTrackTag = trackTag;
    }

    public static void enableLog(boolean enable) {
        sEnableLog = enable;
    }

    public static boolean shouldLog() {
        return sEnableLog || L.loggable("Job", Log.DEBUG);
    }

    /**
     * The timestamp and thread id are taken before the lock, so the mark keeps the caller's moment
     * even if it has to wait. Marks stay in insertion order, and rendering computes deltas between
     * neighbours in that order.
     */
    public void addMark(final String mark) {
        Mark markObj = new Mark(Thread.currentThread().getId(), mark, SystemClock.uptimeMillis());
        synchronized (this) {
            if (mFinished) {
                L.w("MarkTracker", "add mark after finished, mark:%s", mark);
                return;
            }
            mMarks.add(markObj);
        }
    }

    /**
     * The sub tracker must already be finished so that its finish time is set for placement during
     * rendering. An unfinished sub throws, and an empty one is ignored.
     */
    public void addSubMarkTracker(MarkTracker sub) {
        if (sub == null) return;
        if (!sub.mFinished) throw new IllegalStateException("sub tracker not finish!");

        if (sub.mMarks.isEmpty()) {
            L.w("MarkTracker", "add sub empty tracker - ignored");
            return;
        }

        synchronized (this) {
            if (mFinished) {
                L.w("MarkTracker", "add sub tracker after finished, track:%s", sub);
                return;
            }

            if (mSubTrackers == null) {
                mSubTrackers = new LinkedList<>();
            }

            mSubTrackers.add(sub);
        }
    }

    /**
     * Measures from the first mark to the last, not to the finish time. For example, marks at
     * 1000, 1030 and 1100 give 100 ms, and no marks give 0.
     */
    private long getTotalDuration() {
        if (mMarks.size() == 0) return 0;
        long from = mMarks.get(0).time;
        long end = mMarks.get(mMarks.size() - 1).time;
        return end - from;
    }

    /**
     * Every appended line is prefixed by the track tag and "--". The header shows the total
     * duration and the finish title, which is null before finish. Each mark line shows the gap
     * since the previous mark, so the first is always +0. Sub trackers are copied to a local list
     * because subTrackerToList removes entries as it prints them.
     */
    public void toList(String prefix, StringBuilder list) {
        final long d = getTotalDuration();
        String s = String.format(Locale.CHINA, "%s(%-4d ms) %s", prefix, d, mFinishTitle);
        list.append(mTrackTag).append("--").append(s).append("\n");
        if (mMarks.isEmpty()) return;

        long prev = mMarks.get(0).time;
        LinkedList<MarkTracker> trackers = null;
        if (mSubTrackers != null && !mSubTrackers.isEmpty()) {
            trackers = new LinkedList<>(mSubTrackers);
        }

        for (Mark m : mMarks) {
            final long c = m.time;
            String str = String.format(Locale.CHINA, "%s(+%-4d) [%-4d] %s", prefix, c - prev, m.threadId, m.mark);
            list.append(mTrackTag).append("--").append(str).append("\n");
            subTrackerToList(trackers, c, prefix, list);
            prev = c;
        }
    }

    /**
     * Uses the same layout as the StringBuilder form, except that lines carry no track tag prefix.
     */
    public void toList(String prefix, List<String> list) {
        final long d = getTotalDuration();
        String s = String.format(Locale.CHINA, "%s(%-4d ms) %s", prefix, d, mFinishTitle);
        list.add(s);
        if (mMarks.isEmpty()) return;

        long prev = mMarks.get(0).time;

        LinkedList<MarkTracker> trackers = null;
        if (mSubTrackers != null && !mSubTrackers.isEmpty()) {
            trackers = new LinkedList<>(mSubTrackers);
        }

        for (Mark m : mMarks) {
            final long c = m.time;
            String str = String.format(Locale.CHINA, "%s(+%-4d) [%-4d] %s", prefix, c - prev, m.threadId, m.mark);
            list.add(str);
            subTrackerToList(trackers, c, prefix, list);
            prev = c;
        }
    }

    /**
     * Relies on the list being sorted by finish time. It prints and removes sub trackers while the
     * head finished at or before beforeTime, and stops at the first later one. For example, subs
     * finishing at 1020 and 1050, with marks at 1000, 1030 and 1100, print after the 1030 and 1100
     * marks. A sub finishing after the last mark is not printed.
     */
    private void subTrackerToList(LinkedList<MarkTracker> subTrackers, long beforeTime, String prefix, List<String> sb) {
        if (subTrackers == null || subTrackers.isEmpty() || subTrackers.getFirst().mFinishTime > beforeTime) return;

        while (!subTrackers.isEmpty()) {
            final MarkTracker t = subTrackers.getFirst();
            if (t.mFinishTime > beforeTime) break;
            t.toList(prefix + PREFIX, sb);
            subTrackers.pollFirst();
        }
    }

    private void subTrackerToList(LinkedList<MarkTracker> subTrackers, long beforeTime, String prefix, StringBuilder sb) {
        if (subTrackers == null || subTrackers.isEmpty() || subTrackers.getFirst().mFinishTime > beforeTime) return;

        while (!subTrackers.isEmpty()) {
            final MarkTracker t = subTrackers.getFirst();
            if (t.mFinishTime > beforeTime) break;
            t.toList(prefix + PREFIX, sb);
            subTrackers.pollFirst();
        }
    }

    public void logTracker(String prefix) {
        logTracker(prefix, false);
    }

    /**
     * Writes the header at info level, or at error level when error is set, and writes mark lines
     * at debug level, or at warning level when error is set. Nested sub trackers are logged with
     * the same error flag.
     */
    public void logTracker(String prefix, boolean error) {
        final long d = getTotalDuration();
        String s = String.format(Locale.CHINA, "%s(%-4d ms) %s", prefix, d, mFinishTitle);
        if (error) {
            L.e(mTrackTag, s);
        } else {
            L.i(mTrackTag, s);
        }
        if (mMarks.isEmpty()) return;

        long prev = mMarks.get(0).time;

        LinkedList<MarkTracker> trackers = null;
        if (mSubTrackers != null && !mSubTrackers.isEmpty()) {
            trackers = new LinkedList<>(mSubTrackers);
        }

        for (Mark m : mMarks) {
            final long c = m.time;
            String str = String.format(Locale.CHINA, "%s(+%-4d) [%-4d] %s", prefix, c - prev, m.threadId, m.mark);
            if (error) {
                L.w(mTrackTag, str);
            } else {
                L.d(mTrackTag, str);
            }
            logSubTracker(trackers, c, prefix, error);
            prev = c;
        }
    }

    private void logSubTracker(LinkedList<MarkTracker> subTrackers, long beforeTime, String prefix, boolean error) {
        if (subTrackers == null || subTrackers.isEmpty() || subTrackers.getFirst().mFinishTime > beforeTime) return;

        while (!subTrackers.isEmpty()) {
            final MarkTracker t = subTrackers.getFirst();
            if (t.mFinishTime > beforeTime) break;
            t.logTracker(prefix + PREFIX, error);
            subTrackers.pollFirst();
        }
    }

    /**
     * The flag and finish time are set together under the lock, so a concurrent addMark either
     * lands first or is rejected; a second finish only warns. The sort is what makes the rendering
     * methods' front-to-back consumption of sub trackers correct.
     */
    public void finish(String finishTitle) {
        synchronized (this) {
            if (mFinished) {
                L.w(mTrackTag, "already finished!");
                return;
            }

            mFinished = true;
            mFinishTime = SystemClock.uptimeMillis();
        }

        mFinishTitle = finishTitle;
        if (mSubTrackers != null) {
            Collections.sort(mSubTrackers, sTrackerComparator);
        }
    }

    /**
     * When this method be called on non-main-thread, it will post a job to main handler.
     */
    public void logInMainThread() {
        // Logs with an empty prefix. Off the main thread, the log call is posted to a Handler on
        // the main Looper and runs later.
        if (Thread.currentThread() == sMainThread) {
            logTracker("");
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    logTracker("");
                }
            });
        }
    }

    /**
     * Orders trackers by ascending finish time, narrowing the long difference to int.
     */
    private static class TrackerComparator implements Comparator<MarkTracker> {
        @Override
        public int compare(MarkTracker lhs, MarkTracker rhs) {
            return (int) (lhs.mFinishTime - rhs.mFinishTime);
        }
    }

    /**
     * Immutable record of one mark. Its time comes from SystemClock.uptimeMillis, so it does not
     * advance during deep sleep and is comparable only within one boot.
     */
    public static class Mark {
        public final long threadId;
        public final String mark;
        public final long time;

        private Mark(long threadId, String mark, long time) {
            this.threadId = threadId;
            this.mark = mark;
            this.time = time;
        }
    }
}
