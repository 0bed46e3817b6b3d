/*
 * Base for items queued on a MessageLoop, holding a one-way cancel flag and the LoopItem that
 * queues it. cancel runs onCancelLocked under the task's monitor, then removes the item from its
 * loop and calls onCancel outside the lock; a second cancel returns at once.
 */
package ashy.earl.common.task;

/**
 * The base class for items in MessageLoop.
 */
public abstract class Task {
    /**
     * Execute the task.
     */
    public abstract void run();

    /**
     * Called when the task is canceled.
     */
    protected void onCancel() {
    }

    protected void onCancelLocked() {

    }

    public final synchronized boolean isCanceled() {
        return mCanceled;
    }

    /**
     * Refuses a canceled task, so cancelling before queueing keeps it from ever being queued.
     */
    final synchronized boolean putInQueue(MessageLoop.LoopItem item) {
        if (isCanceled()) {
            return false;
        }

        mLoopItem = item;
        return true;
    }

    public final void cancel() {
        MessageLoop.LoopItem item;
        synchronized (this) {
            if (mCanceled) {
                return;
            }

            mCanceled = true;
            item = mLoopItem;
            mLoopItem = null;
            onCancelLocked();
        }
        if (item != null) {
            MessageLoop l = item.loop;
            if (l != null) {
                l.removeItem(item);
            }
        }
        onCancel();
    }

    private boolean mCanceled;
    private MessageLoop.LoopItem mLoopItem;


}
