/*
 * Runs a work closure on whichever loop executes this task, then posts a relay task to a reply
 * loop that passes the result and any thrown error to the callback closure. If the task is
 * canceled before the callback takes the result, the optional release closure gets the result
 * instead. The release runs either at once on the working thread or posted to the loop that ran
 * the work. mResult, mError and mReleaseLoop are read and written under this task's monitor, which
 * is also the lock Task.cancel holds when it calls onCancelLocked.
 */
package ashy.earl.common.task;

import ashy.earl.common.closure.Closure;
import ashy.earl.common.closure.Closure1;
import ashy.earl.common.closure.Closure2;

/**
 * Implements a Run-And-Reply task.
 */
public class RarTask extends Task {
    /**
     * Replies go to the given loop; with no release closure, a result that loses to cancel is
     * simply dropped.
     */
    public <R, E extends Throwable> RarTask(Closure<R, E> runClosure,
                                            Closure2<?, R, E, ?> callbackClosure, MessageLoop replyLoop) {
        mRunClosure = runClosure;
        mCallbackClosure = callbackClosure;
        mReleaseClosure = null;
        mReplyLoop = replyLoop;
        if (replyLoop == null) {
            throw new IllegalAccessError("Current thread no loopBlocked attached!");
        }
    }

    public <R, E extends Throwable> RarTask(Closure<R, E> runClosure,
                                            Closure2<?, R, E, ?> callbackClosure) {
        mRunClosure = runClosure;
        mCallbackClosure = callbackClosure;
        mReleaseClosure = null;
        mReplyLoop = MessageLoop.current();
        if (mReplyLoop == null) {
            throw new IllegalAccessError("Current thread no loopBlocked attached!");
        }
    }

    /**
     * Only this constructor sets a release closure.
     */
    public <R, E extends Throwable> RarTask(Closure<R, E> runClosure,
                                            Closure2<?, R, E, ?> callbackClosure, Closure1<?, R, ?> releaseClosure) {
        mRunClosure = runClosure;
        mCallbackClosure = callbackClosure;
        mReleaseClosure = releaseClosure;
        mReplyLoop = MessageLoop.current();
        if (mReplyLoop == null) {
            throw new IllegalAccessError("Current thread no loopBlocked attached!");
        }
    }

    @Override
    public void run() {
        if (isCanceled()) {
            return;
        }

        Object rst = null;
        Throwable error = null;
        try {
            rst = mRunClosure.execute();
        } catch (Throwable e) {
            error = e;
            synchronized (this) {
                if (!isCanceled()) {
                    mError = e;
                }
            }
        } finally {
            // The run closure is recycled whether or not it threw, so it must not be used after
            // this point.
            mRunClosure.recycle();
        }

        // Checked again under the lock because cancel may have come while the closure ran; no
        // relay will be posted then, so the result is released here directly.
        synchronized (this) {
            if (isCanceled()) {
                if (mReleaseClosure != null) {
                    try {
                        mReleaseClosure.execute(rst);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    mReleaseClosure.recycle();
                }
                if (mCallbackClosure != null) {
                    mCallbackClosure.recycle();
                }
                return;
            }
            mResult = rst;
            mError = error;
            // A non-null mReleaseLoop marks the result as held but not yet handed over;
            // onCancelLocked and relay post the release closure to this loop only while it is set.
            mReleaseLoop = MessageLoop.current();
            // With no callback nothing is posted, and the result stays in mResult until a later
            // cancel releases it.
            if (mCallbackClosure != null) {
                mReplyTask = new RelayTask();
                mReplyLoop.postTask(mReplyTask);
            }
        }
    }

    @Override
    protected void onCancelLocked() {
        super.onCancelLocked();

        do {
            if (mReleaseLoop == null) {
                break;
            }
            if (mReleaseClosure != null) {
                mReleaseClosure.setParams(mResult);
                mReleaseLoop.postTask(mReleaseClosure.task());
            }
        } while (false);

        mReleaseLoop = null;
    }

    /**
     * Runs on the reply loop; the callback runs and is recycled after the lock is released.
     */
    private void relay() {
        synchronized (this) {
            if (isCanceled()) {
                do {
                    if (mReleaseLoop == null) {
                        break;
                    }
                    if (mReleaseClosure != null) {
                        mReleaseClosure.setParams(mResult);
                        mReleaseLoop.postTask(mReleaseClosure.task());
                    }
                } while (false);
                mReleaseLoop = null;
                return;
            }
            // The callback takes the result, so a later cancel must not release it.
            mReleaseLoop = null;
            mCallbackClosure.setParams(mResult, mError);
        }

        mCallbackClosure.run();
        mCallbackClosure.recycle();
    }

    @Override
    public String toString() {
        return mRunClosure + " -> " + mCallbackClosure;
    }

    private class RelayTask extends Task {
        @Override
        public void run() {
            relay();
        }

        @Override
        public String toString() {
            return "callback:" + mCallbackClosure;
        }
    }

    private Throwable mError;
    private Object mResult;

    private Task mReplyTask;
    private MessageLoop mReleaseLoop;

    private final Closure mRunClosure;
    private final Closure2 mCallbackClosure;
    private final Closure1 mReleaseClosure;
    private final MessageLoop mReplyLoop;
}
