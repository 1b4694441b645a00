// Stand-in for the Knob library's it.beppi.knoblibrary.Knob (not served here); written from
// the project's callers, with only what they use.
package it.beppi.knoblibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round dial with 360 states, one per degree: state 0 points up and states grow clockwise.
 * Touching or dragging turns it to the state under the finger.
 */
public class Knob extends View {

    public interface OnStateChanged {
        void onState(int state);
    }

    /**
     * The stub fixes 360 states, one per degree, where the real Knob lets the number of states be
     * set.
     */
    private static final int NUMBER_OF_STATES = 360;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int state = 0;
    private OnStateChanged onStateChanged;

    /**
     * The real Knob reads its own XML attributes from attrs; this stub ignores them.
     */
    public Knob(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the shown state without calling the listener.
     */
    public void setState(int state) {
        this.state = (state % NUMBER_OF_STATES + NUMBER_OF_STATES) % NUMBER_OF_STATES;
        invalidate();
    }

    public void setOnStateChanged(OnStateChanged onStateChanged) {
        this.onStateChanged = onStateChanged;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.round(100 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) * 0.9f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(cx, cy, radius, paint);
        double angle = Math.toRadians(state * 360.0 / NUMBER_OF_STATES);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(radius / 8f);
        canvas.drawLine(cx, cy, cx + (float) (Math.sin(angle) * radius), cy - (float) (Math.cos(angle) * radius), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
            case MotionEvent.ACTION_MOVE:
                double degrees = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY()));
                int newState = ((int) Math.round(degrees * NUMBER_OF_STATES / 360.0) + NUMBER_OF_STATES) % NUMBER_OF_STATES;
                if (newState != state) {
                    setState(newState);
                    if (onStateChanged != null) onStateChanged.onState(newState);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                return true;
        }
        return super.onTouchEvent(event);
    }
}
