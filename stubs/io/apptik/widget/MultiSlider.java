// Stand-in for the MultiSlider library's io.apptik.widget.MultiSlider (the served version lacks
// clearThumbs and addThumbOnPos); written from the project's callers, with only what they use.
package io.apptik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal track from min to max with any number of thumbs. A touch takes the nearest thumb
 * and drags it, calling the listener on each change of value. With drawThumbsApart, a thumb
 * cannot pass its neighbours, so the thumbs keep their order.
 */
public class MultiSlider extends View {

    public interface OnThumbValueChangeListener {
        void onValueChanged(MultiSlider multiSlider, Thumb thumb, int thumbIndex, int value);
    }

    /**
     * The library's Thumb has public accessors such as getValue; this stub's Thumb keeps only a
     * package-private field, so code outside this package cannot read a thumb's value.
     */
    public static class Thumb {
        int value;
    }

    private final List<Thumb> thumbs = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private int min = 0;
    private int max = 100;
    private boolean drawThumbsApart = false;
    private OnThumbValueChangeListener listener;
    private int draggedIndex = -1;

    /**
     * Only View's own attributes are taken from attrs here; the real MultiSlider also reads its
     * own XML attributes, such as range and thumbs, while this stub ignores them.
     */
    public MultiSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = 12 * getResources().getDisplayMetrics().density;
    }

    public void clearThumbs() {
        thumbs.clear();
        invalidate();
    }

    public void setMin(int min) {
        this.min = min;
        invalidate();
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setDrawThumbsApart(boolean drawThumbsApart) {
        this.drawThumbsApart = drawThumbsApart;
    }

    /**
     * Inserts a thumb at index pos of the thumb list, holding value.
     */
    public void addThumbOnPos(int pos, int value) {
        Thumb thumb = new Thumb();
        thumb.value = value;
        thumbs.add(pos, thumb);
        invalidate();
    }

    public void setOnThumbValueChangeListener(OnThumbValueChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = Math.round(thumbRadius * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    private float left() {
        return getPaddingLeft() + thumbRadius;
    }

    private float trackWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius;
    }

    private float xForValue(int value) {
        return max == min ? left() : left() + trackWidth() * (value - min) / (max - min);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f;
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(thumbRadius / 3);
        canvas.drawLine(left(), cy, left() + trackWidth(), cy, paint);
        paint.setColor(Color.WHITE);
        for (Thumb thumb : thumbs) {
            canvas.drawCircle(xForValue(thumb.value), cy, thumbRadius, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggedIndex = -1;
                float nearest = Float.MAX_VALUE;
                for (int i = 0; i < thumbs.size(); i++) {
                    float distance = Math.abs(xForValue(thumbs.get(i).value) - event.getX());
                    if (distance < nearest) {
                        nearest = distance;
                        draggedIndex = i;
                    }
                }
                if (draggedIndex < 0) return false;
                getParent().requestDisallowInterceptTouchEvent(true);
            case MotionEvent.ACTION_MOVE:
                if (draggedIndex < 0 || trackWidth() <= 0) return true;
                int value = min + Math.round((event.getX() - left()) / trackWidth() * (max - min));
                value = Math.max(min, Math.min(max, value));
                if (drawThumbsApart) {
                    if (draggedIndex > 0) value = Math.max(value, thumbs.get(draggedIndex - 1).value);
                    if (draggedIndex < thumbs.size() - 1) value = Math.min(value, thumbs.get(draggedIndex + 1).value);
                }
                Thumb thumb = thumbs.get(draggedIndex);
                if (value != thumb.value) {
                    thumb.value = value;
                    invalidate();
                    if (listener != null) listener.onValueChanged(this, thumb, draggedIndex, value);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggedIndex = -1;
                return true;
        }
        return super.onTouchEvent(event);
    }
}
