/*
 * Decides when and on which thread a Delegate's doWork runs, with three variants: messages on an
 * existing Android Looper, one dedicated thread, or several threads sharing one delegate. start
 * hands over the delegate and arranges for doInit to run on each pump thread before any doWork
 * there. doWork's result, WEAK_UP_TIME_NOW, WEAK_UP_TIME_NEVER or an uptimeMillis time, sets when
 * the pump calls again, and wakeupLocked lets the delegate ask for an earlier call. The delegate
 * calls wakeupLocked and quitLocked while holding its own monitor, and the pumps lock that same
 * object around mWeakupTime and mQuiting, with the thread pumps waiting on it.
 */
package ashy.earl.common.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.StringBuilderPrinter;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class MessagePump {

    /**
     * Negative, so they cannot clash with uptimeMillis values, which are never negative.
     */
    protected static final long WEAK_UP_TIME_NOW = -2;
    protected static final long WEAK_UP_TIME_NEVER = -1;

    protected MessagePump.Delegate mDelegate;

    /**
     * Caller holds the delegate's monitor.
     */
    abstract void quitLocked();

    /**
     * runAt is WEAK_UP_TIME_NOW, WEAK_UP_TIME_NEVER or an uptime; now is the caller's own uptime
     * reading.
     */
    abstract void wakeupLocked(final long runAt, final long now);

    /**
     * The base version only stores the delegate; every subclass calls it first and then arranges
     * doInit.
     */
    void start(final MessagePump.Delegate delegate) {
        mDelegate = delegate;
    }

    public void dump(final StringBuilder saveTo) {
    }

    /**
     * Long.MAX_VALUE is the pumps' value for no wake recorded. Example: runAt 1500 at now 1000
     * gives "500ms later".
     */
    static String getTimeString(final long runAt) {
        if (runAt == WEAK_UP_TIME_NEVER || runAt == Long.MAX_VALUE) {
            return "never";
        }

        if (runAt == WEAK_UP_TIME_NOW) {
            return "now";
        }

        final long now = SystemClock.uptimeMillis();
        return (runAt - now) + "ms later";
    }

    abstract static class Delegate {
        abstract void doInit(final MessagePump pump);

        /**
         * Do some task,when return pump will continue to schedule work!!!
         *
         * @return next schedule time
         * <p>Note : pump will choose the small one between
         * return value and last one</p>
         * <p>just return WEAK_UP_TIME_NOW or WEAK_UP_TIME_NEVER if you want
         * just return one of them</p>
         */
        abstract long doWork();
    }

    /**
     * Each MSG_RUN_TASK message handled on the Looper's thread runs doWork one or more times.
     */
    static class LooperPump extends MessagePump implements Handler.Callback {

        private final Handler mHandler;
        private static final String TAG = "LooperPump";
        private static final int MSG_RUN_TASK = 123456;
        /**
         * Rises with each message sent, falls with each handled, and is reset when pending
         * messages are flushed.
         */
        private AtomicInteger mMsgCount = new AtomicInteger();

        LooperPump(final Looper looper) {
            mHandler = new Handler(looper, this);
        }

        @Override
        public boolean handleMessage(final Message msg) {
            mMsgCount.decrementAndGet();
            final long msgProcessTime = SystemClock.uptimeMillis();
            final Delegate delegate = mDelegate;
            while (true) {
                synchronized (delegate) {
                    if (mQuiting) {
                        return true;
                    }
                    // A wake due by the time this message started is used up, so the next
                    // wakeupLocked sends a fresh message; a later recorded wake still has its
                    // message queued.
                    if (mWeakupTime <= msgProcessTime) {
                        mWeakupTime = Long.MAX_VALUE;
                    }
                }

                // Called without the lock, since doWork takes the delegate's lock itself and runs
                // tasks.
                long nextRunAt = delegate.doWork();

                if (nextRunAt == WEAK_UP_TIME_NEVER) {
                    // delegate has no task,sleep until weak up message arrived
                    return true;
                }

                final long now = SystemClock.uptimeMillis();
                if (nextRunAt == WEAK_UP_TIME_NOW) {
                    nextRunAt = now;
                    // Keeps running tasks within one message for up to 3 ms. Example: started at
                    // 1000, it goes on at 1002; at 1003 a new message is sent so other Looper
                    // messages can run.
                    if (now - msgProcessTime < MAX_RUN_TIME) {
                        continue;
                    }
                } else if (nextRunAt < 0) {
                    // only -1 and -2 are valid negative values
                    throw new IllegalStateException("nextWakeup < 0 : "
                            + nextRunAt);
                }

                synchronized (delegate) {
                    wakeupLocked(nextRunAt, now);
                }
                return true;
            }
        }

        @Override
        public void dump(final StringBuilder saveTo) {
            saveTo.append("  pump mWeakupTime:")
                    .append(getTimeString(mWeakupTime))
                    .append('\n');
            mHandler.getLooper().dump(new StringBuilderPrinter(saveTo), "   ");
        }

        private static final long MAX_RUN_TIME = 3;
        private static final int MAX_MSG_COUNT = 50;
        private boolean mQuiting;
        /**
         * Time of the earliest message this pump has sent that is taken to be pending;
         * Long.MAX_VALUE means none.
         */
        private long mWeakupTime = Long.MAX_VALUE;

        @Override
        void quitLocked() {
            mQuiting = true;
            // Pending messages are removed here; a message already being handled sees mQuiting in
            // handleMessage.
            mHandler.removeMessages(MSG_RUN_TASK);
        }

        @Override
        void wakeupLocked(final long runAt, final long now) {
            if (mQuiting) {
                final Thread thread = mHandler.getLooper().getThread();
                Log.w(TAG, thread + " wakeupLocked after quiting!!!");
                return;
            }

            if (runAt == WEAK_UP_TIME_NEVER) {
                // Do nothing
                return;
            }

            if (runAt == WEAK_UP_TIME_NOW) {
                if (mWeakupTime <= now) {
                    // loop must will do task,because "now" message has been
                    // put in mHandler
                    return;
                }

                mWeakupTime = now;

                // Too many msg in queue, drop the pending ones
                if (mMsgCount.incrementAndGet() > MAX_MSG_COUNT) {
                    mMsgCount.set(0);
                    mHandler.removeMessages(MSG_RUN_TASK);
                }

                mHandler.sendEmptyMessageAtTime(MSG_RUN_TASK, now);
                return;
            }

            // Only an earlier time sends a message. Example: with 2000 recorded, runAt 1500 sends
            // one for 1500, while runAt 2500 sends nothing.
            if (runAt < mWeakupTime) {
                mWeakupTime = runAt;
                // Too many msg in queue, drop the pending ones
                if (mMsgCount.incrementAndGet() > MAX_MSG_COUNT) {
                    mMsgCount.set(0);
                    mHandler.removeMessages(MSG_RUN_TASK);
                }

                mHandler.sendEmptyMessageAtTime(MSG_RUN_TASK, runAt);
            }
        }

        @Override
        void start(final MessagePump.Delegate delegate) {
            super.start(delegate);
            final Looper looper = mHandler.getLooper();

            // On the Looper's own thread doInit runs at once, so current() works as soon as start
            // returns; otherwise it goes to the front of the queue, ahead of any MSG_RUN_TASK.
            if (looper == Looper.myLooper()) {
                delegate.doInit(this);
                return;
            }

            mHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    delegate.doInit(LooperPump.this);
                }
            });
        }

        @Override
        public String toString() {
            return "looperPump-" + mHandler.getLooper().getThread().getName();
        }
    }

    /**
     * Runs all tasks on one dedicated thread
     */
    static class SingleThreadPump extends MessagePump implements Runnable {

        private static final String TAG = "SingleThreadPump";
        private boolean mQuiting;
        /**
         * Earliest wake asked for by wakeupLocked or by this thread; Long.MAX_VALUE means none.
         */
        private long mWeakupTime = Long.MAX_VALUE;
        private final Thread mThread;

        public SingleThreadPump(final String name) {
            mThread = new Thread(this, name);
        }

        @Override
        void start(final Delegate delegate) {
            super.start(delegate);
            // The thread is started only after mDelegate is set, since run reads it first.
            mThread.start();
        }

        @Override
        public void run() {
            final Delegate d = mDelegate;
            d.doInit(this);
            while (true) {
                synchronized (d) {
                    if (mQuiting) {
                        return;
                    }
                    // Reset before doWork, so a wake requested while doWork runs is recorded and
                    // seen by the wait loop below.
                    mWeakupTime = Long.MAX_VALUE;
                }

                final long nextWakeup = d.doWork();

                // Recomputes after every wait ends, by notify, timeout or spuriously, and leaves
                // to call doWork again once the wait is zero or less.
                while (true) {
                    long waitTime = 0;
                    final long now = android.os.SystemClock.uptimeMillis();
                    synchronized (d) {
                        if (mQuiting) {
                            return;
                        }

                        if (nextWakeup == WEAK_UP_TIME_NOW) {
                            break;
                        }

                        if (nextWakeup == WEAK_UP_TIME_NEVER) {
                            // Nothing queued and no wake recorded: wait without a timeout until a
                            // notifyAll.
                            if (mWeakupTime == Long.MAX_VALUE) {
                                waitTime = Long.MAX_VALUE;
                            } else {
                                // A wake was requested during doWork. Example: recorded 1000 at
                                // now 1000 gives 0, so doWork runs again.
                                waitTime = mWeakupTime - now;
                            }
                        } else if (nextWakeup < 0) {
                            // just could be -1 or -2
                            throw new IllegalStateException("nextWakeup < 0 : "
                                    + nextWakeup);
                        } else if (nextWakeup < mWeakupTime) {
                            // Example: now 1000, doWork returned 1400 and nothing earlier
                            // recorded, so the thread waits 400 ms.
                            mWeakupTime = nextWakeup;
                            waitTime = nextWakeup - now;
                        } else {
                            waitTime = mWeakupTime - now;
                        }

                        if (waitTime == Long.MAX_VALUE) {
                            try {
                                d.wait();
                            } catch (final InterruptedException e) {
                            }
                        } else if (waitTime > 0) {
                            try {
                                d.wait(waitTime);
                            } catch (final InterruptedException e) {
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
        }

        @Override
        void quitLocked() {
            mQuiting = true;
            // notifyAll needs the monitor, which the caller holds; the waiting thread wakes and
            // sees mQuiting.
            mDelegate.notifyAll();
        }

        @Override
        void wakeupLocked(final long runAt, final long now) {
            if (mQuiting) {
                Log.w(TAG, mThread + " wakeupLocked after quiting!!!");
                return;
            }
            if (runAt == WEAK_UP_TIME_NEVER) {
                return;
            }

            final long weak;
            if (runAt == WEAK_UP_TIME_NOW) {
                weak = now;
            } else {
                weak = runAt;
            }

            // Only an earlier wake notifies, since a waiting thread already wakes by the recorded
            // time.
            if (weak < mWeakupTime) {
                mWeakupTime = weak;
                mDelegate.notifyAll();
            }
        }

        @Override
        public void dump(final StringBuilder saveTo) {
            saveTo.append("  pump mWeakupTime:")
                    .append(getTimeString(mWeakupTime))
                    .append('\n');
        }

        @Override
        public String toString() {
            return "threadPump-" + mThread.getName();
        }
    }

    public static class MultiThreadPump extends MessagePump implements Runnable {

        private static final String TAG = "MultiThreadPump";
        /**
         * Every thread runs this same run method and shares mWeakupTime, mQuiting and the
         * delegate's monitor.
         */
        private final Thread[] mThreads;
        private boolean mQuiting;
        private long mWeakupTime = Long.MAX_VALUE;

        public MultiThreadPump(final String namePre, final int threadCount) {
            final Thread[] threads = new Thread[threadCount];
            for (int index = 0; index < threadCount; index++) {
                // Threads are named namePre_0, namePre_1 and so on.
                threads[index] = new Thread(this, namePre + "_" + index);
            }
            mThreads = threads;
        }

        @Override
        void start(final Delegate delegate) {
            super.start(delegate);
            for (final Thread t : mThreads) {
                t.start();
            }
        }

        @Override
        void quitLocked() {
            mQuiting = true;
            mDelegate.notifyAll();
        }

        @Override
        void wakeupLocked(final long runAt, final long now) {
            if (mQuiting) {
                Log.w(TAG, mThreads[0] + " wakeupLocked after quiting!!!");
                return;
            }
            if (runAt == WEAK_UP_TIME_NEVER) {
                return;
            }

            final long weak;
            if (runAt == WEAK_UP_TIME_NOW) {
                weak = now;
            } else {
                weak = runAt;
            }

            if (weak < mWeakupTime) {
                mWeakupTime = weak;
                // Wakes every worker; each one rechecks the shared wake time and any that leaves
                // its wait calls doWork.
                mDelegate.notifyAll();
            }
        }

        public int getThreadCount() {
            return mThreads.length;
        }

        @Override
        public void run() {
            // Each worker binds itself to the same delegate through doInit before its first
            // doWork.
            final Delegate d = mDelegate;
            d.doInit(this);
            while (true) {
                synchronized (d) {
                    if (mQuiting) {
                        return;
                    }
                    // mWeakupTime is shared, so any worker's reset clears the recorded wake for
                    // all of them; a worker woken from an unbounded wait therefore looks for work.
                    mWeakupTime = Long.MAX_VALUE;
                }

                final long nextWakeup = d.doWork();

                while (true) {
                    long waitTime = 0;
                    final long now = android.os.SystemClock.uptimeMillis();
                    synchronized (d) {
                        if (mQuiting) {
                            return;
                        }

                        if (nextWakeup == WEAK_UP_TIME_NOW) {
                            break;
                        }

                        if (nextWakeup == WEAK_UP_TIME_NEVER) {
                            if (mWeakupTime == Long.MAX_VALUE) {
                                waitTime = Long.MAX_VALUE;
                            } else {
                                waitTime = mWeakupTime - now;
                            }
                        } else if (nextWakeup < 0) {
                            // just could be -1 or -2
                            throw new IllegalStateException("nextWakeup < 0 : "
                                    + nextWakeup);
                        } else if (nextWakeup < mWeakupTime) {
                            mWeakupTime = nextWakeup;
                            waitTime = nextWakeup - now;
                        } else {
                            waitTime = mWeakupTime - now;
                        }

                        if (waitTime == Long.MAX_VALUE) {
                            try {
                                d.wait();
                            } catch (final InterruptedException e) {
                            }
                            // Unlike the single-thread pump, leaving an unbounded wait goes
                            // straight back to doWork.
                            break;
                        } else if (waitTime > 0) {
                            try {
                                d.wait(waitTime);
                            } catch (final InterruptedException e) {
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
        }

        @Override
        public void dump(final StringBuilder saveTo) {
            saveTo.append("  pump mWeakupTime:")
                    .append(getTimeString(mWeakupTime))
                    .append('\n');
        }

        @Override
        public String toString() {
            // Named after the first worker thread.
            return "ThreadsPump-" + mThreads[0].getName();
        }
    }
}
