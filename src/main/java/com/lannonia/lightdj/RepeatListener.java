/*
 * Turns a held touch into repeated clicks on the main thread: ACTION_DOWN clicks at once and
 * schedules repeatRunnable after initialInterval, and each run clicks again and reschedules itself
 * after normalInterval until ACTION_UP or ACTION_CANCEL removes it.
 */
package com.lannonia.lightdj;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

/**
 * Clicks once on press, then again every normalInterval ms after initialInterval ms, for as long
 * as the view is held.
 */
public class RepeatListener implements View.OnTouchListener {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int initialInterval;
    private final int normalInterval;
    private final View.OnClickListener clickListener;
    /**
     * Non-null only between a press and its release or cancel; repeatRunnable stops when it is
     * null.
     */
    private View touchedView;

    private final Runnable repeatRunnable = new Runnable() {
        @Override
        public void run() {
            // Repeating also stops if the view became disabled during the hold.
            if (touchedView != null && touchedView.isEnabled()) {
                // Scheduled before the click, so the next delay counts from before this click
                // runs.
                handler.postDelayed(this, normalInterval);
                clickListener.onClick(touchedView);
            }
        }
    };

    public RepeatListener(int initialInterval, int normalInterval, View.OnClickListener clickListener) {
        this.initialInterval = initialInterval;
        this.normalInterval = normalInterval;
        this.clickListener = clickListener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Clears a repeat still pending from an earlier press.
                handler.removeCallbacks(repeatRunnable);
                touchedView = view;
                view.setPressed(true);
                // Example: 400 and 100 click at 0 ms, then 400, 500, 600 ms and on while held.
                handler.postDelayed(repeatRunnable, initialInterval);
                clickListener.onClick(view);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(repeatRunnable);
                if (touchedView != null) {
                    touchedView.setPressed(false);
                }
                touchedView = null;
                return true;
        }
        // Other actions, such as moves, are not consumed.
        return false;
    }
}
