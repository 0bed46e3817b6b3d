/*
 * Pins down the retry timing of DefaultRetryPolicy, NoRetry and DefaultNetworkRetryPolicy by
 * counting retryImpl calls while virtual time advances on the paused main looper, stopping one
 * millisecond before each expected delay and then at it. NetworkChangeHelper's singleton is
 * cleared so the network policy reads this test's ConnectivityManager, and tearDown runs an hour
 * ahead to drain pending retries.
 */
package ashy.earl.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import ashy.earl.common.app.App;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RetryPolicyTest {
    /**
     * Counts how often the policy it is given calls retryImpl; the count is the only observable
     * effect.
     */
    static class Counting extends Retryable<Exception> {
        int runs;

        Counting(RetryPolicyBase<Exception> policy) {
            super("retry", "test", "op", policy);
        }

        @Override
        public void retryImpl() {
            runs++;
        }
    }

    private final Exception mError = new Exception("boom 100%");

    @Before
    public void setUp() throws Exception {
        App.appOnCreate(RuntimeEnvironment.getApplication());
        ClientTest.resetSingleton(NetworkChangeHelper.class);
    }

    @After
    public void tearDown() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void defaultPolicyBacksOffFromFiveSecondsToOneMinute() {
        DefaultRetryPolicy<Exception> policy = new DefaultRetryPolicy<>();
        Counting r = new Counting(policy);
        // The first failure is accepted and scheduled 5 s later: 4999 ms runs nothing, and the
        // next millisecond runs it once.
        assertTrue(policy.retry(r, mError));
        idleFor(4999);
        assertEquals(0, r.runs);
        idleFor(1);
        assertEquals(1, r.runs);

        // A failure reported while the retry is still running is ignored.
        assertTrue(policy.retry(r, mError));
        idleFor(10_000);
        assertEquals(1, r.runs);

        // Failures 2..10 stay at 5 s, the 11th moves to 1 min; each replaces the pending retry.
        for (int i = 0; i < 10; i++) {
            // cancelRetry(r, false) drops the pending retry without resetting the failure count,
            // so the count reaches the 11th failure and its 60 s delay; 59 999 ms leaves runs at
            // 1.
            policy.cancelRetry(r, false);
            assertTrue(policy.retry(r, mError));
        }
        idleFor(59_999);
        assertEquals(1, r.runs);
        idleFor(1);
        assertEquals(2, r.runs);

        // A reset starts over at 5 s; a reset also drops the pending retry.
        policy.cancelRetry(r);
        policy.retry(r, mError);
        idleFor(5000);
        assertEquals(3, r.runs);
        policy.cancelRetry(r);
        policy.retry(r, mError);
        policy.cancelRetry(r);
        idleFor(60_000);
        assertEquals(3, r.runs);
    }

    @Test
    public void noRetryDeclines() {
        NoRetry<Exception> policy = new NoRetry<>();
        Counting r = new Counting(policy);
        // NoRetry returns false and schedules nothing: runs is still 0 a minute later.
        assertFalse(policy.retry(r, mError));
        idleFor(60_000);
        assertEquals(0, r.runs);
    }

    @Test
    public void networkPolicyWaitsOfflineAndRetriesWhenNetworkReturns() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Offline from the start, the failure is accepted but held: 20 s, well past the 5 s
        // back-off, pass with no run.
        shadowOf(cm).setActiveNetworkInfo(null);
        DefaultNetworkRetryPolicy<Exception> policy = new DefaultNetworkRetryPolicy<>();
        Counting r = new Counting(policy);
        assertTrue(policy.retry(r, mError));
        idleFor(20_000);
        assertEquals(0, r.runs);

        shadowOf(cm).setActiveNetworkInfo(online);
        // Once the CONNECTIVITY_ACTION broadcast is idled through, the held retry runs at once
        // rather than after a delay.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, r.runs);

        // Online, a failure backs off as usual.
        policy.cancelRetry(r, false);
        // cancelRetry(r, false) clears the finished retry without a reset, and online the next
        // failure waits the usual 5 s.
        policy.retry(r, mError);
        idleFor(4999);
        assertEquals(1, r.runs);
        idleFor(1);
        assertEquals(2, r.runs);
    }
}
