/*
 * Offers two bounded waits for tests: one drains the paused main looper and polls a condition, the
 * other awaits a latch. Both fail through an assertion after five seconds.
 */
package ashy.earl.common;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Bounded waits for tests that mix worker MessageLoop threads with the paused main looper. */
public final class Waits {
    private Waits() {
    }

    /** Idles the main looper until cond holds, for at most 5 s of real time. */
    public static void idleMainUntil(BooleanSupplier cond) throws InterruptedException {
        // Wall-clock time is used because idling the paused looper runs only tasks due now and
        // does not move its clock.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    public static void await(CountDownLatch latch) throws InterruptedException {
        assertTrue("timed out", latch.await(5, TimeUnit.SECONDS));
    }
}
