/*
 * Base for a single-use unit of work that moves from created through started to at most one
 * finished state (ok, error or cancel) and records progress marks in a MarkTracker. start,
 * cancelTask, cancelAllTrackedTask and the finishWith methods must run on the thread that
 * constructed the job. Subclasses do their work in onStart and end it by calling one finishWith
 * method. Tasks registered through trackTask are kept by sequence number so they can be canceled
 * singly or all together. On finish the tracker is closed, and it is logged when
 * MarkTracker.shouldLog allows.
 */
package ashy.earl.common.task;

import android.util.Log;
import android.util.SparseArray;

public abstract class Job {
    // created
    public static final int STATE_CREATED = 1;
    // start, and not finished
    public static final int STATE_STARTED = 2;
    // finished with task loaded ok
    public static final int STATE_FINISH_WITH_OK = 3;
    // finished with task error
    public static final int STATE_FINISH_WITH_ERROR = 4;
    // finished with cancel
    public static final int STATE_FINISH_WITH_CANCEL = 5;

    /**
     * Captured in the constructor; every thread check compares the current thread against it.
     */
    private final Thread mCreateThread;
    /**
     * Holds a stack captured at the first finish. It is attached as the cause when a later call
     * hits throwIfFinished, so the error shows where the job was finished.
     */
    private RuntimeException mFinishTrack;

    private int mState = STATE_CREATED;

    private final String mTrackName;
    protected MarkTracker mTracker;
    /**
     * Keyed by the caller-supplied sequence number, so tracking the same seq again replaces the
     * earlier task.
     */
    private SparseArray<Task> mTrackedTasks = new SparseArray<>();

    public Job(String trackName) {
        mTrackName = trackName;
        mTracker = new MarkTracker(trackName);
        mTracker.addMark("job-create");
        mCreateThread = Thread.currentThread();
    }

    public MarkTracker getTracker() {
        return mTracker;
    }

    private void throwIfNotCreaterThread() {
        if (Thread.currentThread() != mCreateThread) {
            throw new IllegalAccessError("This method must access in creater thread[" + mCreateThread + "], current is: "
                + Thread.currentThread());
        }
    }

    private void throwIfFinished() {
        if (mState == STATE_FINISH_WITH_CANCEL || mState == STATE_FINISH_WITH_ERROR || mState
            == STATE_FINISH_WITH_OK) {
            if (mFinishTrack != null) {
                throw new RuntimeException("Job already finished!", mFinishTrack);
            } else {
                throw new IllegalAccessError("Job already finished!");
            }
        }
    }

    /**
     * Null or already canceled tasks are ignored, and tracking after finish throws. It has no
     * creator-thread check, unlike cancelTask.
     */
    protected synchronized void trackTask(int seq, Task task) {
        if (task == null || task.isCanceled()) return;
        throwIfFinished();
        mTrackedTasks.put(seq, task);
    }

    protected synchronized void untrackTask(int seq) {
        Log.d("zht", "untrackTask() called with: taskId = [" + seq + "]");
        mTrackedTasks.delete(seq);
    }

    /**
     * Cancels the task under seq and forgets it; an unknown seq does nothing.
     */
    protected synchronized void cancelTask(int seq) {
        throwIfNotCreaterThread();
        Task task = mTrackedTasks.get(seq);
        if (task != null) {
            task.cancel();
            mTrackedTasks.delete(seq);
        }
    }

    /**
     * Calling start on a finished job returns quietly, while a second start on a started job
     * throws.
     */
    public final void start() {
        throwIfNotCreaterThread();
        if (isFinished()) return;
        if (mState != STATE_CREATED) throw new IllegalAccessError("already started! - " + mState);
        mState = STATE_STARTED;
        onStart();
    }

    protected abstract void onStart();

    /**
     * call in success
     *
     * @param successLogMsg see {@link #finishWithError(String, String)}
     */
    protected void finishWithOk(String successLogMsg) {
        finishWithOk(successLogMsg, "");
    }

    /**
     * Both guards run before any state change, so a wrong-thread call or a repeated finish leaves
     * the job untouched. Only finished states are rejected, so this also works from the created
     * state. The message becomes both the last mark and the tracker's finish title.
     */
    protected void finishWithOk(String successLogMsg, String tag) {
        throwIfNotCreaterThread();
        throwIfFinished();
        mFinishTrack = new RuntimeException();
        mState = STATE_FINISH_WITH_OK;
        mTracker.addMark(successLogMsg);
        mTracker.finish(successLogMsg);
        if (MarkTracker.shouldLog()) {
            mTracker.logTracker(tag);
        }
    }

    /**
     * call in error callback.
     *
     * @param errorLogMsg finish tag, used as the last mark and the finish title.
     */
    protected void finishWithError(String errorLogMsg) {
        finishWithError(errorLogMsg, "");
    }

    /**
     * Logs the tracker with error set to true, so its header goes to the error level and its marks
     * to the warning level.
     */
    protected void finishWithError(String errorLogMsg, String tag) {
        throwIfNotCreaterThread();
        throwIfFinished();
        mFinishTrack = new RuntimeException();
        mState = STATE_FINISH_WITH_ERROR;
        mTracker.addMark(errorLogMsg);
        mTracker.finish(errorLogMsg);
        if (MarkTracker.shouldLog()) {
            mTracker.logTracker(tag, true);
        }
    }

    /**
     * call in cancel callback
     */
    protected void finishWithCancel(String cancelLogMsg) {
        finishWithCancel(cancelLogMsg, "");
    }

    /**
     * A cancel is logged at the same levels as an error.
     */
    protected void finishWithCancel(String cancelLogMsg, String tag) {
        throwIfNotCreaterThread();
        throwIfFinished();
        mFinishTrack = new RuntimeException();
        mState = STATE_FINISH_WITH_CANCEL;
        mTracker.addMark(cancelLogMsg);
        mTracker.finish(cancelLogMsg);
        if (MarkTracker.shouldLog()) {
            mTracker.logTracker(tag, true);
        }
    }

    protected void addMark(String mark) {
        mTracker.addMark(mark);
    }

    protected void addSubMarkTracker(MarkTracker tracker) {
        mTracker.addSubMarkTracker(tracker);
    }

    public int getState() {
        return mState;
    }

    public boolean isFinished() {
        return mState == STATE_FINISH_WITH_CANCEL || mState == STATE_FINISH_WITH_ERROR || mState
            == STATE_FINISH_WITH_OK;
    }

    /**
     * Throws if the job is already finished, and adds its mark even when nothing is tracked. Each
     * tracked task is canceled, and the map is then cleared in one step.
     */
    protected synchronized void cancelAllTrackedTask() {
        throwIfNotCreaterThread();
        throwIfFinished();
        mTracker.addMark("cancel-all-tracked-tasks");
        if (mTrackedTasks.size() == 0) return;
        int size = mTrackedTasks.size();
        for (int i = 0; i < size; ++i) {
            Task task = mTrackedTasks.valueAt(i);
            if (task != null) {
                task.cancel();
            }
        }
        mTrackedTasks.clear();
    }
}
