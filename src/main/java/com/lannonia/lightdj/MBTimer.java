package com.lannonia.lightdj;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * One-shot or repeating timer. Callbacks run on one shared background thread, so callers post UI
 * work themselves. Equality is identity.
 */
public class MBTimer {

    public interface Runnable {
        void run(MBTimer timer, Object[] userInfo);
    }

    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "MBTimer");
        thread.setDaemon(true);
        return thread;
    });

    private volatile boolean valid = true;
    private volatile ScheduledFuture<?> future;

    /**
     * @param seconds Delay before the first call and, when repeating, between calls. 0 or less
     *                counts as 0.1 ms.
     * @param userInfo Passed to every call as given; may be null.
     */
    public static MBTimer scheduledTimerWithTimeInterval(float seconds, final Runnable runnable, final Object[] userInfo, final boolean repeats) {
        final MBTimer timer = new MBTimer();
        long micros = Math.max((long) (seconds * 1000000.0), 100);
        java.lang.Runnable tick = () -> {
            if (!timer.valid) return;
            if (!repeats) timer.valid = false;
            runnable.run(timer, userInfo);
        };
        if (repeats) {
            timer.future = EXECUTOR.scheduleAtFixedRate(tick, micros, micros, TimeUnit.MICROSECONDS);
        } else {
            timer.future = EXECUTOR.schedule(tick, micros, TimeUnit.MICROSECONDS);
        }
        return timer;
    }

    /**
     * Stops the timer; no call starts after this returns. Safe to call more than once and from
     * inside the callback.
     */
    public void invalidate() {
        valid = false;
        ScheduledFuture<?> f = future;
        if (f != null) f.cancel(false);
    }
}
