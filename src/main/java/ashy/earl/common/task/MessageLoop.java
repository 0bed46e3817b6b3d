/*
 * Runs posted tasks on the thread or threads of a MessagePump, keeping two doubly linked lists of
 * pooled LoopItem nodes that end at the self-linked NOTHING sentinel. One list is a FIFO of tasks
 * to run now; the other holds delayed tasks sorted by runAt. Posting methods link an item in under
 * the loop's monitor and ask the pump to wake. The pump calls doWork on its thread, which takes
 * one item and runs its task outside the lock, then returns when it should be called again. The
 * pump's *Locked methods are always called while holding this loop's monitor, which the pumps also
 * lock around their own state.
 */
package ashy.earl.common.task;

import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MessageLoop extends MessagePump.Delegate {

    private static final String TAG = "MessageLoop";
    // task run at will see at doWork
    private static final long RUN_AT_NOW = -1;
    // If enable,this is help for debug.
    private static boolean sDebugTask = false;
    /**
     * Set once per thread by doInit, and a thread may hold only one loop; every worker of a
     * multi-thread pump holds the same loop here.
     */
    private static final ThreadLocal<MessageLoop> sThreadLocal =
            new ThreadLocal<MessageLoop>();
    // loops bound to Android Loopers
    private static final HashMap<Looper, MessageLoop> sLooperLoop =
            new HashMap<Looper, MessageLoop>();
    /**
     * Per loop, a chain of RuntimeExceptions, one per doInit call, each named after its thread and
     * caused by the previous one; the keys also serve as the list of loops for dumpAllLoops.
     */
    private static final HashMap<MessageLoop, RuntimeException> CREATE_STACK =
            new HashMap<MessageLoop, RuntimeException>();

    /**
     * Because the sentinel links to itself, writes such as mTasks.pre = NOTHING on an empty list
     * only rewrite NOTHING's own links to NOTHING.
     */
    private static final LoopItem NOTHING = new LoopItem();
    static {
        NOTHING.pre = NOTHING;
        NOTHING.next = NOTHING;
    }

    // run at now
    private LoopItem mTasks = NOTHING;
    private LoopItem mTaskEnd = NOTHING;
    // run at later
    private LoopItem mDelayTasks = NOTHING;
    /**
     * Once set, postTask accepts only this task and postTaskAtTime rejects every task.
     */
    private Task mQuitTask;
    private boolean mQuiting = false;

    private final MessagePump mPump;

    /**
     * Starting the pump here means doInit and doWork may already run on pump threads when the
     * constructor returns; mPump is assigned first.
     */
    public MessageLoop(final MessagePump pump) {
        mPump = pump;
        mPump.start(this);
    }

    /**
     * Enable debug task,call it early.
     * It takes a lot of cost, so just for general debugging.
     * If you are debug task deadlock,call it.
     */
    public static void debugTask() {
        // Static, so it affects every loop; each list change then logs the whole queue at verbose
        // level.
        sDebugTask = true;
    }

    /**
     * Get the current loop
     *
     * @return current MessageLoop
     */
    public static MessageLoop current() {
        // On a thread with no bound loop but with a Looper, fromLooper creates and caches a loop;
        // on a thread with neither, null is returned.
        MessageLoop rs = sThreadLocal.get();
        if (rs != null) {
            return rs;
        }
        return fromLooper(Looper.myLooper());
    }

    /**
     * Get MessageLoop by Looper
     *
     * @return Looper's MessageLoop
     */
    public static MessageLoop fromLooper(final Looper looper) {
        if (looper == null) {
            return null;
        }

        // The lock makes two callers asking for the same Looper get one loop; the loop's doInit
        // runs at once if the caller is on that Looper's thread, otherwise it is posted to the
        // Looper.
        synchronized (sLooperLoop) {
            MessageLoop rs = sLooperLoop.get(looper);
            if (rs != null) {
                return rs;
            }
            rs = new MessageLoop(new MessagePump.LooperPump(looper));
            sLooperLoop.put(looper, rs);
            return rs;
        }
    }

    /**
     * @param name thread name,this thread will be spawn by this loop
     * @return MessageLoop
     */
    public static MessageLoop prepare(final String name) {
        // An empty name is rejected the same way as a null one.
        if (TextUtils.isEmpty(name)) {
            throw new NullPointerException("name is null!");
        }
        return new MessageLoop(new MessagePump.SingleThreadPump(name));
    }

    /**
     * @param namePre thread name,this thread will be spawn by this loop
     * @param threadCount how many thread to do task
     * @return MessageLoop
     */
    public static MessageLoop prepare(final String namePre,
            final int threadCount) {
        // Every worker thread runs doInit and doWork on this same loop, so its tasks may run in
        // parallel.
        return new MessageLoop(new MessagePump.MultiThreadPump(namePre,
                threadCount));
    }

    @Override
    void doInit(final MessagePump pump) {
        // Runs on the pump thread, so this checks the thread being bound, not the thread that
        // built the loop.
        final MessageLoop loop = sThreadLocal.get();
        if (loop != null) {
            throw new IllegalStateException("Current thread["
                    + Thread.currentThread() + "has already attached loop["
                    + loop + ",can 't attach another loop[" + this + "!!!");
        }
        synchronized (CREATE_STACK) {
            RuntimeException stack = CREATE_STACK.get(this);
            if (stack != null) {
                stack = new RuntimeException(Thread.currentThread().getName(),
                        stack);
            } else {
                stack = new RuntimeException(Thread.currentThread().getName());
            }
            CREATE_STACK.put(this, stack);
        }

        // From here current() on this thread returns this loop.
        sThreadLocal.set(this);
    }

    /**
     * Run one ready task and return the next wakeup time.
     * <p>Note : this method is called only by the {@link MessagePump}</p>
     */
    @Override
    long doWork() {
        long nextWakeup = MessagePump.WEAK_UP_TIME_NEVER;
        LoopItem loopItem;
        synchronized (this) {
            if (mQuiting) {
                return MessagePump.WEAK_UP_TIME_NEVER;
            }

            // Immediate tasks are taken first, even when a delayed task is already due.
            if (mTasks != NOTHING) {
                loopItem = mTasks;
                mTasks = loopItem.next;
                if (mTasks == NOTHING) {
                    // Last immediate task, next wakeup depends on delayed tasks
                    mTaskEnd = NOTHING;
                    if (mDelayTasks != NOTHING) {
                        // Example: the last immediate task is taken while the delayed head has
                        // runAt 5000, so 5000 is returned as the next wake.
                        nextWakeup = mDelayTasks.runAt;
                    }
                } else {
                    // More immediate tasks remain, so the pump is asked to call again without
                    // waiting.
                    nextWakeup = MessagePump.WEAK_UP_TIME_NOW;
                }
                mTasks.pre = NOTHING;
            } else {
                if (mDelayTasks == NOTHING) {
                    return MessagePump.WEAK_UP_TIME_NEVER;
                }

                final long now = android.os.SystemClock.uptimeMillis();
                loopItem = mDelayTasks;
                // Not due yet: nothing is taken. Example: runAt 1500 at now 1000 returns 1500, and
                // the pump waits about 500 ms.
                if (loopItem.runAt > now) {
                    return loopItem.runAt;
                }
                mDelayTasks = loopItem.next;
                mDelayTasks.pre = NOTHING;
                if (mDelayTasks != NOTHING) {
                    nextWakeup = mDelayTasks.runAt;
                }
            }

            if (sDebugTask) {
                dumpTasksLocked("doWork");
            }
            // Detached under the lock, so a concurrent removeItem leaves the taken item alone.
            loopItem.pre = NOTHING;
            loopItem.next = NOTHING;
        }

        final Task task = loopItem.task;
        // This is the same check postTask treats as canceled; on false the task is dropped without
        // running. The item goes back to the pool only once the task is detached from it: a
        // canceled task's cancel() may still hold it for removeItem, so it is left to the GC.
        if (task.putInQueue(null)) {
            loopItem.recycle();
            // Runs outside the loop lock, so the task may post, remove or quit on this loop; an
            // exception from run is not caught here and reaches the pump thread.
            task.run();
        }

        return nextWakeup;
    }

    /**
     * quit after current running task finish!
     * <p><b>After this methods even late post task will be failed</b></p>
     */
    public synchronized void quit() {
        // A second call does nothing; a task already taken by doWork still runs to its end,
        // because the flag is read only before taking an item.
        if (mQuiting) {
            return;
        }
        mQuiting = true;
        mPump.quitLocked();
    }

    /**
     * <p><b>After this methods even late post task will be failed</b></p>
     */
    public void quitAfterNowTasks() {
        final Task quitTask;
        synchronized (this) {
            if (mQuitTask != null) {
                return;
            }
            // Queued at the tail of the immediate list, so every immediate task already posted
            // runs before quit is called.
            mQuitTask = new Task() {
                @Override
                public void run() {
                    MessageLoop.this.quit();
                }
            };
            quitTask = mQuitTask;
        }
        // Posted outside the lock; postTask's check lets this task through while rejecting all
        // others.
        postTask(quitTask);
    }

    /**
     * Run task at next,will run in current loop thread.
     *
     * @param <T> generic type,for auto convert(don't need cast)
     * @param task need executed task
     * @return just param task
     */
    public <T extends Task> T postTask(final T task) {
        // The item is filled in before the loop lock is taken; only linking and the checks happen
        // under it.
        final LoopItem loopItem = LoopItem.obtain();
        loopItem.runAt = RUN_AT_NOW;
        loopItem.task = task;
        loopItem.loop = this;
        synchronized (this) {
            if (mQuiting || (mQuitTask != null && mQuitTask != task)) {
                RuntimeException e = new RuntimeException("post task ["
                        + task + " on a dead loop");
                Log.w(TAG, e.getMessage(), e);
                return task;
            }

            // A false result is treated as an already canceled task, and the unused item goes back
            // to the pool.
            if (!task.putInQueue(loopItem)) {
                Log.w(TAG, "post task [" + task + "] already canceled!!!");
                loopItem.recycle();
                return task;
            }

            if (mTasks == NOTHING) {
                mTasks = loopItem;
                mTaskEnd = loopItem;
                loopItem.pre = NOTHING;
                loopItem.next = NOTHING;
            } else {
                // A non-empty head with an empty tail would break the rule that head and tail are
                // NOTHING together.
                if (mTaskEnd == NOTHING) {
                    throw new IllegalStateException("Something wrong!");
                }
                loopItem.pre = mTaskEnd;
                loopItem.next = NOTHING;
                mTaskEnd.next = loopItem;
                mTaskEnd = loopItem;
            }

            if (sDebugTask) {
                dumpTasksLocked("postTask");
            }

            // The pump ignores this if a run for now or earlier is already pending.
            mPump.wakeupLocked(MessagePump.WEAK_UP_TIME_NOW,
                    SystemClock.uptimeMillis());
        }
        return task;
    }

    public <T extends Task> T postTaskDelayed(final T task,
            final long delayMills) {
        // Example: now 10000 and delay 250 give runAt 10250; a negative delay gives a past time,
        // run as soon as the immediate list is empty.
        final long now = SystemClock.uptimeMillis();
        return postTaskAtTime(task, now + delayMills, now);
    }

    public <T extends Task> T postTaskAtTime(final T task,
            final long runAtTime) {
        // runAtTime is on the SystemClock.uptimeMillis clock.
        return postTaskAtTime(task, runAtTime, SystemClock.uptimeMillis());
    }

    private <T extends Task> T postTaskAtTime(final T task,
            final long runAtTime, final long now) {
        final LoopItem loopItem = LoopItem.obtain();
        loopItem.runAt = runAtTime;
        loopItem.task = task;
        loopItem.loop = this;
        synchronized (this) {
            // Stricter than postTask: any pending quit task rejects delayed posts.
            if (mQuiting || (mQuitTask != null)) {
                RuntimeException e = new RuntimeException("post task ["
                        + task + " on a dead loop");
                Log.w(TAG, e.getMessage(), e);
                return task;
            }
            if (!task.putInQueue(loopItem)) {
                Log.w(TAG, "post task [" + task + "] already canceled!!!");
                loopItem.recycle();
                return task;
            }

            if (mDelayTasks == NOTHING) {
                mDelayTasks = loopItem;
                loopItem.pre = NOTHING;
                loopItem.next = NOTHING;
            } else {
                // Walks from the head to the first item with a strictly later runAt. Example: for
                // 100, 200, 300, posting 200 lands after the old 200 and before 300.
                LoopItem pre = mDelayTasks;
                while (true) {
                    if (runAtTime < pre.runAt) {
                        if (mDelayTasks == pre) {
                            mDelayTasks = loopItem;
                            loopItem.pre = NOTHING;
                            loopItem.next = pre;
                            pre.pre = loopItem;
                        } else {
                            loopItem.next = pre;
                            loopItem.pre = pre.pre;
                            pre.pre.next = loopItem;
                            pre.pre = loopItem;
                        }
                        break;
                    }

                    if (pre.next == NOTHING) {
                        pre.next = loopItem;
                        loopItem.pre = pre;
                        loopItem.next = NOTHING;
                        break;
                    }
                    pre = pre.next;
                }
            }
            if (sDebugTask) {
                dumpTasksLocked("postTaskAtTime");
            }
            // With immediate tasks waiting the pump must run now; otherwise it wakes at the
            // delayed head, which may be this item or an earlier one.
            if (mTasks == NOTHING) {
                mPump.wakeupLocked(mDelayTasks.runAt, now);
            } else {
                mPump.wakeupLocked(MessagePump.WEAK_UP_TIME_NOW, now);
            }
        }
        return task;
    }

    public static void dumpAllLoops(final StringBuilder saveTo) {
        List<MessageLoop> list;
        synchronized (CREATE_STACK) {
            // The keys are copied under CREATE_STACK, so each loop's dump then holds only that
            // loop's own lock.
            list = new ArrayList<MessageLoop>(CREATE_STACK.keySet());
        }
        for (final MessageLoop l : list) {
            l.dumpTasks(saveTo);
            saveTo.append('\n');
        }
    }

    /**
     * Dump the tasks that this loop will do,it maybe dump a few like moment's
     * info.
     * <p>Note : Dump is heavy operate,use for debug</p>
     *
     * @param saveTo: save msg
     */
    public void dumpTasks(final StringBuilder saveTo) {
        synchronized (this) {
            // Checked against the whole builder length after each line, so output can pass the
            // limit by one line plus the notice.
            final long MAX_SIZE = 100 * 1024; // 100k
            saveTo.append("dumpTasks for ").append(mPump).append("-------\n");
            LoopItem item = mTasks;
            while (item != NOTHING) {
                saveTo.append("  ").append(item.task.toString()).append('\n');
                item = item.next;
                if (saveTo.length() > MAX_SIZE) {
                    saveTo.append("\nToo many task, result too big!!!\n");
                    break;
                }
            }

            item = mDelayTasks;
            final long now = android.os.SystemClock.uptimeMillis();
            while (item != NOTHING) {
                // Delay shown as milliseconds from now, negative for overdue items.
                saveTo.append("  [").append(item.runAt - now).append("ms] ")
                        .append(item.task.toString()).append('\n');
                item = item.next;
                if (saveTo.length() > MAX_SIZE) {
                    saveTo.append("\nToo many task, result too big!!!\n");
                    break;
                }
            }

            // Requests a wake for whatever is queued, by the same rule postTaskAtTime uses.
            if (mTasks != NOTHING) {
                mPump.wakeupLocked(MessagePump.WEAK_UP_TIME_NOW, now);
            } else if (mDelayTasks != NOTHING) {
                mPump.wakeupLocked(mDelayTasks.runAt, now);
            }

            mPump.dump(saveTo);
        }
    }

    /**
     * Caller holds the loop lock; unlike dumpTasks it has no size limit.
     */
    private void dumpTasksLocked(final String reason) {
        Log.v(TAG, "dumpTasks for " + mPump + '-' + reason + "---------------");
        LoopItem c = mTasks;
        while (c != NOTHING) {
            Log.v(TAG, "  " + c.task.toString());
            c = c.next;
        }
        c = mDelayTasks;
        final long now = android.os.SystemClock.uptimeMillis();
        while (c != NOTHING) {
            Log.v(TAG, "  [" + (c.runAt - now) + "ms] " + c.task.toString());
            c = c.next;
        }
    }

    void removeItem(final LoopItem item) {
        if (item == null) {
            return;
        }
        synchronized (this) {
            // An item whose two links are both NOTHING is left alone: neither unlinked nor
            // recycled.
            if (item.pre == NOTHING && item.next == NOTHING) {
                return;
            }
            // runAt tells which list the item is in, since only immediate items carry RUN_AT_NOW.
            if (item.runAt == RUN_AT_NOW) {
                if (item == mTasks) {
                    mTasks = item.next;
                }
                if (item == mTaskEnd) {
                    // Removing the tail moves mTaskEnd back to the previous item.
                    mTaskEnd = item.pre;
                }
                if (item.pre != NOTHING) {
                    item.pre.next = item.next;
                }
                if (item.next != NOTHING) {
                    item.next.pre = item.pre;
                }
            } else {
                if (item == mDelayTasks) {
                    mDelayTasks = item.next;
                }
                if (item.pre != NOTHING) {
                    item.pre.next = item.next;
                }
                if (item.next != NOTHING) {
                    item.next.pre = item.pre;
                }
            }

            if (sDebugTask) {
                dumpTasksLocked("removeItem");
            }
        }

        // Done after the lock is released; the item goes back to the pool.
        item.pre = NOTHING;
        item.next = NOTHING;
        item.recycle();
    }

    /**
     * A list node reused through a static pool, linked through recycleLink and separate from pre
     * and next.
     */
    static class LoopItem {
        private static final Object POOL_LOCK = new Object();
        private static LoopItem sPool;
        private static int sPoolSize = 0;
        /**
         * At 50 pooled items, further recycled items are left to the garbage collector.
         */
        private static final int MAX_POOL_SIZE = 50;

        Task task;
        MessageLoop loop;
        long runAt;

        LoopItem pre;
        LoopItem next;

        private LoopItem recycleLink;

        LoopItem() {
        }

        static LoopItem obtain() {
            synchronized (POOL_LOCK) {
                final LoopItem rs;
                if (sPool != null) {
                    rs = sPool;
                    sPool = sPool.recycleLink;
                    // Cleared so the pooled chain holds no reference to an item that has been
                    // handed out.
                    rs.recycleLink = null;
                    sPoolSize--;
                } else {
                    rs = new LoopItem();
                }
                return rs;
            }
        }

        /**
         * Leaves task, loop and runAt as they are; every poster overwrites them after obtain.
         */
        void recycle() {
            synchronized (POOL_LOCK) {
                if (sPoolSize < MAX_POOL_SIZE) {
                    recycleLink = sPool;
                    sPool = this;
                    sPoolSize++;
                }
            }
        }
    }
}
