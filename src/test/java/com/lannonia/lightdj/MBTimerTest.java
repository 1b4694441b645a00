/*
 * Runs MBTimer.scheduledTimerWithTimeInterval in real time, with sleeps and a latch. It covers a
 * one-shot timer that passes its userInfo array through unchanged, a repeating timer stopped by
 * invalidate, invalidate called before the first firing, and a callback that invalidates its own
 * repeating timer.
 */
package com.lannonia.lightdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class MBTimerTest {

    @Test
    public void oneShotFiresOnceWithUserInfo() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        Object[] info = new Object[] { "x" };
        Object[][] seen = new Object[1][];
        // False as the last argument makes the timer a one-shot; the 400 ms sleep is long enough
        // that a repeat firing would push the count to 2.
        MBTimer.scheduledTimerWithTimeInterval(0.05f, (timer, userInfo) -> {
            seen[0] = userInfo;
            calls.incrementAndGet();
        }, info, false);
        Thread.sleep(400);
        assertEquals(1, calls.get());
        assertSame(info, seen[0]);
    }

    @Test
    public void repeatingRepeatsUntilInvalidated() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        CountDownLatch three = new CountDownLatch(3);
        MBTimer timer = MBTimer.scheduledTimerWithTimeInterval(0.02f, (t, userInfo) -> {
            calls.incrementAndGet();
            three.countDown();
        }, null, true);
        assertTrue(three.await(2, TimeUnit.SECONDS));
        timer.invalidate();
        // The count is read right after invalidate, so any callback after that point would raise
        // it during the 200 ms wait.
        int afterInvalidate = calls.get();
        Thread.sleep(200);
        assertEquals(afterInvalidate, calls.get());
    }

    @Test
    public void invalidateBeforeFiringStopsOneShot() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        MBTimer timer = MBTimer.scheduledTimerWithTimeInterval(0.1f, (t, userInfo) -> calls.incrementAndGet(), null, false);
        timer.invalidate();
        Thread.sleep(300);
        assertEquals(0, calls.get());
    }

    @Test
    public void callbackCanInvalidateItsOwnTimer() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        MBTimer.scheduledTimerWithTimeInterval(0.02f, (t, userInfo) -> {
            calls.incrementAndGet();
            // Invalidating from inside the callback has to stop the repeats, so the count stays at
            // one across the 300 ms wait.
            t.invalidate();
        }, null, true);
        Thread.sleep(300);
        assertEquals(1, calls.get());
    }
}
