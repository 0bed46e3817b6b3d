/*
 * Tests MessageLoop on the main looper and on its own worker threads. It covers the run order of
 * immediate, delayed and timed tasks, cancellation, task dumps, quitting, a loop backed by a pool
 * of threads, and a cancel that races a worker that has just taken a task. Worker loops made
 * through loop are quit after each test.
 */
package ashy.earl.common.task;

import static ashy.earl.common.Waits.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageLoopTest {
    /** Records its name when run. */
    static class Rec extends Task {
        final String name;
        final List<String> out;
        /**
         * Opened after run so another thread can wait for it.
         */
        final CountDownLatch ran = new CountDownLatch(1);
        /**
         * Written on the loop thread and read by the test thread, hence volatile.
         */
        volatile Thread thread;

        Rec(String name, List<String> out) {
            this.name = name;
            this.out = out;
        }

        @Override
        public void run() {
            thread = Thread.currentThread();
            // out must be non-null for any Rec that actually runs.
            out.add(name);
            ran.countDown();
        }

        @Override
        public String toString() {
            return "task-" + name;
        }
    }

    /**
     * Synchronized because loop threads append to it.
     */
    private final List<String> mOrder = Collections.synchronizedList(new ArrayList<>());
    private final List<MessageLoop> mLoops = new ArrayList<>();

    private MessageLoop loop(String name) {
        MessageLoop l = MessageLoop.prepare(name);
        mLoops.add(l);
        return l;
    }

    @After
    public void tearDown() {
        // Stops every worker loop so its thread does not outlive the test.
        for (MessageLoop l : mLoops) l.quit();
    }

    @Test
    public void mainLoopRunsImmediateThenDelayedInTimeOrderSkippingCancelled() {
        MessageLoop main = MessageLoop.current();
        assertSame(main, MessageLoop.fromLooper(Looper.getMainLooper()));
        main.postTaskDelayed(new Rec("d20", mOrder), 20);
        main.postTaskDelayed(new Rec("d10", mOrder), 10);
        main.postTaskAtTime(new Rec("d15", mOrder),
                android.os.SystemClock.uptimeMillis() + 15);
        main.postTask(new Rec("a", mOrder));
        Task x = main.postTask(new Rec("x", mOrder));
        main.postTask(new Rec("b", mOrder));
        Task d12 = main.postTaskDelayed(new Rec("d12", mOrder), 12);
        // Trace: a, x and b are due now, while d10, d12, d15 and d20 come later. With x and d12
        // cancelled, idle runs a and b, 15 ms more runs d10 and d15, and 5 ms more reaches d20.
        x.cancel();
        d12.cancel();

        StringBuilder dump = new StringBuilder();
        main.dumpTasks(dump);
        // In the dump an immediate task is indented two spaces, a delayed one is preceded by a
        // bracketed time ending in ms, and cancelled tasks are absent.
        assertTrue(dump.toString(), dump.toString().contains("  task-b\n"));
        assertTrue(dump.toString(), dump.toString().contains("ms] task-d15\n"));
        assertFalse(dump.toString(), dump.toString().contains("task-x"));

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("a", "b"), mOrder);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15));
        assertEquals(Arrays.asList("a", "b", "d10", "d15"), mOrder);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        assertEquals(Arrays.asList("a", "b", "d10", "d15", "d20"), mOrder);
    }

    @Test
    public void quitAfterNowTasksRunsQueuedThenRefusesPosts() throws Exception {
        MessageLoop l = loop("quitter");
        Rec a = l.postTask(new Rec("a", mOrder));
        // Lets the already queued a run, then ends the thread; both posts after it are dropped,
        // even the one with zero delay.
        l.quitAfterNowTasks();
        l.postTask(new Rec("late", mOrder));
        l.postTaskDelayed(new Rec("late-delayed", mOrder), 0);
        await(a.ran);
        // Joining shows the worker thread really ended after its last task.
        a.thread.join(5000);
        assertFalse(a.thread.isAlive());
        assertEquals(Arrays.asList("a"), mOrder);

        MessageLoop q = loop("quit-now");
        q.quit();
        q.postTask(new Rec("after-quit", mOrder));
        // Gives a wrongly accepted task time to run before the list is checked.
        Thread.sleep(100);
        assertEquals(Arrays.asList("a"), mOrder);

        StringBuilder all = new StringBuilder();
        MessageLoop.dumpAllLoops(all);
        // The quit loop is still listed under its pump thread name.
        assertTrue(all.toString().contains("threadPump-quitter"));
    }

    @Test
    public void poolLoopRunsTasksOnSeveralThreads() throws Exception {
        MessageLoop pool = MessageLoop.prepare("pool", 2);
        mLoops.add(pool);
        // Both workers idle first, as in a pool that has been running for a while.
        long end = System.currentTimeMillis() + 5000;
        int waiting = 0;
        // Polls until both pool_ threads are WAITING, so the tasks below meet idle workers.
        while (waiting < 2) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(1);
            waiting = 0;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                boolean idle = t.getState() == Thread.State.WAITING;
                if (idle && t.getName().startsWith("pool_")) waiting++;
            }
        }
        CyclicBarrier both = new CyclicBarrier(2);
        List<String> names = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(2);
        for (int i = 0; i < 2; i++) {
            pool.postTask(new Task() {
                @Override
                public void run() {
                    try {
                        // The two-party barrier lets neither task pass until the other is running;
                        // if one thread took both, the wait times out and done never reaches zero.
                        both.await(5, TimeUnit.SECONDS);   // both must be running at once
                        names.add(Thread.currentThread().getName());
                        done.countDown();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        }
        await(done);
        Collections.sort(names);
        assertEquals(Arrays.asList("pool_0", "pool_1"), names);
    }

    @Test
    public void cancelWhileWorkerTakesTaskDoesNotDropAnotherTask() throws Exception {
        MessageLoop l = loop("race");
        Rec first = l.postTask(new Rec("first", mOrder));
        await(first.ran);
        // The first task reveals which thread the loop runs on.
        Thread worker = first.thread;

        Rec a = new Rec("a", mOrder);
        Rec b = new Rec("b", mOrder);
        Rec c = new Rec("c", mOrder);
        // Holding a's monitor keeps the worker stuck right after it takes a's item.
        synchronized (a) {
            l.postTask(a);
            // The worker takes a's item from the queue and then waits for a's monitor.
            long end = System.currentTimeMillis() + 5000;
            while (worker.getState() != Thread.State.BLOCKED) {
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(1);
            }
            l.postTask(b);
            l.postTask(c);
            // a is cancelled while its item is already out of the queue; b and c must still run,
            // and a must not.
            a.cancel();
        }
        // c was posted last, so once it has run the order can be checked.
        await(c.ran);
        assertEquals(Arrays.asList("first", "b", "c"), mOrder);
    }
}
