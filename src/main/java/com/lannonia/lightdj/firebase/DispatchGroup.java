package com.lannonia.lightdj.firebase;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts tasks in flight. Runnables given to notify run once the count is back to 0: at once if
 * it already is, else on the thread whose leave brings it there. Thread-safe.
 */
public class DispatchGroup {
    private int count = 0;
    private final List<Runnable> pending = new ArrayList<>();

    public synchronized void enter() {
        count++;
    }

    public void leave() {
        List<Runnable> toRun = null;
        synchronized (this) {
            count--;
            if (count == 0) {
                toRun = new ArrayList<>(pending);
                pending.clear();
            }
        }
        if (toRun != null) {
            for (Runnable r : toRun) {
                r.run();
            }
        }
    }

    public void notify(Runnable r) {
        synchronized (this) {
            if (count > 0) {
                pending.add(r);
                return;
            }
        }
        r.run();
    }
}
