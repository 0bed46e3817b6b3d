/*
 * Exercises Job's life cycle and task tracking, and MarkTracker's timing output, on the paused
 * Robolectric main looper. Job runs onStart synchronously inside start and moves from created to
 * started to one final state. It keeps tasks by integer id so they can be cancelled singly,
 * untracked, or cancelled together.
 */
package ashy.earl.common.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JobTest {
    static class OkJob extends Job {
        int stateInStart;

        OkJob() {
            super("okjob");
        }

        @Override
        protected void onStart() {
            // Captured inside onStart to show that start sets the started state before calling it.
            stateInStart = getState();
            finishWithOk("done");
        }
    }

    @Test
    public void jobFinishesOnceAndSecondFinishNamesTheFirst() {
        OkJob job = new OkJob();
        assertEquals(Job.STATE_CREATED, job.getState());
        job.start();
        assertEquals(Job.STATE_STARTED, job.stateInStart);
        assertEquals(Job.STATE_FINISH_WITH_OK, job.getState());
        try {
            // The job already finished in onStart; the thrown exception's cause carries the stack
            // of that first finish, which the loop below looks for.
            job.finishWithError("again");
            fail();
        } catch (RuntimeException e) {
            boolean fromOnStart = false;
            for (StackTraceElement el : e.getCause().getStackTrace()) {
                fromOnStart |= el.getMethodName().equals("onStart");
            }
            assertTrue(fromOnStart);
        }
        assertEquals(Job.STATE_FINISH_WITH_OK, job.getState());
        job.start();   // a finished job ignores start
        assertEquals(Job.STATE_FINISH_WITH_OK, job.getState());
    }

    @Test
    public void cancelledTrackedTasksNeverRun() {
        List<String> ran = new ArrayList<>();
        Job job = new Job("tracking") {
            @Override
            protected void onStart() {
                MessageLoop main = MessageLoop.current();
                trackTask(1, main.postTaskDelayed(new MessageLoopTest.Rec("one", ran), 10));
                trackTask(2, main.postTaskDelayed(new MessageLoopTest.Rec("two", ran), 10));
                trackTask(3, main.postTaskDelayed(new MessageLoopTest.Rec("three", ran), 10));
                // Trace: two is cancelled, three leaves tracking without being cancelled, and
                // cancelling all then reaches only one, so only three runs when the delay passes.
                cancelTask(2);
                untrackTask(3);
                cancelAllTrackedTask();
                finishWithCancel("cancelled");
            }
        };
        job.start();
        // Advances the fake clock by the full 10 ms delay so any uncancelled task becomes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(Arrays.asList("three"), ran);
        assertEquals(Job.STATE_FINISH_WITH_CANCEL, job.getState());
    }

    @Test
    public void taskTrackedByWorkerWhileCancellingAllStaysTracked() throws Exception {
        Job job = new OkJob();
        // Never runs, so its null output list is never touched.
        Task late = new MessageLoopTest.Rec("late", null);
        Thread worker = new Thread(() -> job.trackTask(2, late));
        job.trackTask(1, new MessageLoopTest.Rec("first", null) {
            @Override
            protected void onCancel() {
                // The worker tracks its task while cancelAllTrackedTask walks the map.
                worker.start();
                while (worker.getState() != Thread.State.BLOCKED && worker.isAlive()) Thread.yield();
            }
        });
        // first's onCancel starts the worker and waits until it blocks on the job; once the walk
        // ends the worker tracks late under id 2, so the cancel below finds it.
        job.cancelAllTrackedTask();
        worker.join();
        job.cancelTask(2);
        assertTrue(late.isCanceled());
    }

    @Test
    public void trackerListsMarksWithDeltasAndNestsFinishedChildren() {
        MarkTracker parent = new MarkTracker("parent");
        MarkTracker child = new MarkTracker("child");
        parent.addMark("p1");
        child.addMark("c1");
        child.finish("child-done");
        parent.addSubMarkTracker(child);
        // The Robolectric clock advances by exactly 12 ms, which is why the total and the p2 delta
        // below are exact.
        SystemClock.sleep(12);
        parent.addMark("p2");
        parent.finish("parent-done");
        // Added after finish, and the output never shows it.
        parent.addMark("late");

        List<String> lines = new ArrayList<>();
        parent.toList("", lines);
        // Parent header, p1, then the child header and c1 prefixed with dots, then p2: the child
        // sits where it was added, between p1 and p2.
        assertEquals(5, lines.size());
        assertEquals("(12   ms) parent-done", lines.get(0));
        assertTrue(lines.get(1), lines.get(1).matches("\\(\\+0   \\) \\[\\d+ *\\] p1"));
        assertEquals("...(0    ms) child-done", lines.get(2));
        assertTrue(lines.get(3), lines.get(3).matches("\\.\\.\\.\\(\\+0   \\) \\[\\d+ *\\] c1"));
        assertTrue(lines.get(4), lines.get(4).matches("\\(\\+12  \\) \\[\\d+ *\\] p2"));
        StringBuilder sb = new StringBuilder();
        parent.toList("", sb);
        // The StringBuilder form prefixes the tracker name and ends each line with a newline.
        assertTrue(sb.toString().startsWith("parent--(12   ms) parent-done\n"));
        assertFalse(sb.toString().contains("late"));
    }
}
