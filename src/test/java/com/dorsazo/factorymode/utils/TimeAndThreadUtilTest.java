/*
 * Checks TimeAndThreadUtil's two jobs: the first job given to setDealImpl runs on a fixed-rate
 * timer between startTime and stopTime, and the second runs on a thread pool once per useThread
 * call. The pool test holds every job on a latch, so it can count how many run at once and on
 * which threads.
 */
package com.dorsazo.factorymode.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TimeAndThreadUtilTest {

    @Test
    public void timerRunsAtFixedRateUntilStopped() throws Exception {
        TimeAndThreadUtil util = new TimeAndThreadUtil();
        AtomicInteger ticks = new AtomicInteger();
        CountDownLatch five = new CountDownLatch(5);
        util.setDealImpl(() -> {
            ticks.incrementAndGet();
            five.countDown();
        }, null);

        long start = System.nanoTime();
        util.startTime(100);
        assertTrue("timed out", five.await(5, TimeUnit.SECONDS));
        long ms = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        // Runs at 0, 100, 200, 300 and 400 ms.
        assertTrue("five ticks in " + ms + " ms", ms >= 390);
        util.stopTime();
        // The 50 ms pause lets a run already under way at stopTime finish before the count is
        // taken. The next 300 ms span three periods, so a timer still running would add ticks.
        Thread.sleep(50);
        int stopped = ticks.get();
        Thread.sleep(300);
        assertEquals(stopped, ticks.get());
    }

    @Test
    public void poolRunsTenJobsAtOnceOffTheCallerAndQueuesTheRest() throws Exception {
        TimeAndThreadUtil util = new TimeAndThreadUtil();
        Set<String> threads = ConcurrentHashMap.newKeySet();
        CountDownLatch ten = new CountDownLatch(10);
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(12);
        AtomicInteger running = new AtomicInteger();
        AtomicInteger most = new AtomicInteger();
        util.setDealImpl(null, () -> {
            threads.add(Thread.currentThread().getName());
            most.accumulateAndGet(running.incrementAndGet(), Math::max);
            ten.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            running.decrementAndGet();
            done.countDown();
        });

        for (int i = 0; i < 12; i++) {
            util.useThread();
        }
        assertTrue("timed out", ten.await(5, TimeUnit.SECONDS));
        // The extra 100 ms gives the eleventh and twelfth calls time to start, if the pool allowed
        // that, which would push most above 10.
        Thread.sleep(100);
        assertEquals(10, most.get());
        release.countDown();
        assertTrue("timed out", done.await(5, TimeUnit.SECONDS));
        assertEquals(10, threads.size());
        // Twelve jobs ran under ten distinct names, none of them the test thread's, so the pool
        // has ten threads and useThread never runs a job inline.
        assertFalse(threads.contains(Thread.currentThread().getName()));
    }
}
