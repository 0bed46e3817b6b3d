/*
 * Checks how ApiTask runs an AbsApiBase request on a dedicated MessageLoop thread and hands the
 * result, or the converted error, back on the caller's loop, with the retry policy choosing
 * between a retry and the callback. Api scripts the answers, and task builds each ApiTask with a
 * callback that records result, error and calling thread in mResults. drain lets both loops finish
 * before any assertion.
 */
package ashy.earl.net;

import static ashy.earl.common.Waits.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import ashy.earl.common.task.MessageLoop;
import ashy.earl.common.task.Task;
import ashy.earl.common.util.DefaultRetryPolicy;
import ashy.earl.common.util.NoRetry;
import ashy.earl.common.util.RetryPolicyBase;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiTaskTest {
    /** Answers with the queued values in turn; a RuntimeException is thrown. */
    static class Api extends AbsApiBase<String, String, IOException> {
        /**
         * Answers are consumed front to back; once the queue is empty, poll gives null and the
         * request returns the engine plus "null".
         */
        final Deque<Object> answers;
        /**
         * Name of the thread each attempt ran on, one entry per request.
         */
        final List<String> threads = new ArrayList<>();

        Api(Object... answers) {
            super("get");
            this.answers = new ArrayDeque<>(Arrays.asList(answers));
        }

        @Override
        public IOException convertError(Throwable e) {
            // Keeps the original throwable as the cause, which the failure test checks by
            // identity.
            return new IOException("converted", e);
        }

        @Override
        public String request(String engine) {
            threads.add(Thread.currentThread().getName());
            Object a = answers.poll();
            if (a instanceof RuntimeException) throw (RuntimeException) a;
            // With engine "engine-" and answer "ok", the request returns "engine-ok".
            return engine + a;
        }
    }

    /**
     * Each entry is {result, error, callback thread}.
     */
    private final List<Object[]> mResults = new ArrayList<>();
    /**
     * A fresh loop thread named api-test for each test instance, quit in tearDown so it does not
     * outlive the test.
     */
    private final MessageLoop mApiLoop = MessageLoop.prepare("api-test");

    @After
    public void tearDown() {
        mApiLoop.quit();
    }

    /** Waits until the api loop has run what was posted before, then runs the replies. */
    private void drain() throws InterruptedException {
        // The marker runs after whatever was posted earlier, so once the latch opens the request
        // has run and its reply is queued; idling the main looper then delivers it, and reversing
        // the two steps could idle before the reply exists.
        CountDownLatch done = new CountDownLatch(1);
        mApiLoop.postTask(new Task() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        await(done);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ApiTask<String, String, IOException> task(Api api, RetryPolicyBase<IOException> p) {
        // Requests run on mApiLoop and replies go to MessageLoop.current(), which is the main
        // thread here.
        return new ApiTask<>("engine-", api, (r, e) -> mResults.add(new Object[]{r, e,
                Thread.currentThread()}), p, mApiLoop, MessageLoop.current(), "network", "test");
    }

    @Test
    public void requestRunsOnApiLoopAndResultComesBackOnCallerLoop() throws Exception {
        Api api = new Api("ok");
        task(api, new NoRetry<>()).go();
        drain();
        assertEquals("engine-ok", mResults.get(0)[0]);
        assertNull(mResults.get(0)[1]);
        // The callback runs on the main looper's thread even though the request ran on api-test.
        assertSame(Looper.getMainLooper().getThread(), mResults.get(0)[2]);
        assertEquals(Arrays.asList("api-test"), api.threads);
    }

    @Test
    public void failureIsConvertedWhenPolicyDeclines() throws Exception {
        IllegalStateException cause = new IllegalStateException("down");
        task(new Api(cause), new NoRetry<>()).go();
        drain();
        // With NoRetry the failure goes straight to the callback as a null result plus the
        // converted IOException.
        assertNull(mResults.get(0)[0]);
        IOException e = (IOException) mResults.get(0)[1];
        assertSame(cause, e.getCause());
    }

    @Test
    public void failureIsRetriedByPolicyBeforeTheCallback() throws Exception {
        Api api = new Api(new IllegalStateException("down"), "ok");
        task(api, new DefaultRetryPolicy<>()).go();
        drain();
        // After the first failure DefaultRetryPolicy holds the callback back, so nothing is
        // recorded yet.
        assertTrue(mResults.isEmpty());

        // Moving the main looper's clock by 5 seconds lets the delayed retry fire; the second
        // drain then waits for the retried request and its reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        drain();
        assertEquals(1, mResults.size());
        assertEquals("engine-ok", mResults.get(0)[0]);
        assertNull(mResults.get(0)[1]);
        // Two recorded threads mean exactly one retry.
        assertEquals(2, api.threads.size());
    }
}
