// Stand-in for the ceryle SegmentedButton library's co.ceryle.segmentedbutton.SegmentedButtonGroup
// (not served here); written from the project's callers, with only what they use.
package co.ceryle.segmentedbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A row of child views of which one is selected. Clicking child i calls OnClickedButtonListener
 * and, if i was not selected, selects it and calls OnPositionChangedListener.
 */
public class SegmentedButtonGroup extends LinearLayout {

    public interface OnClickedButtonListener {
        void onClickedButton(int position);
    }

    public interface OnPositionChangedListener {
        void onPositionChanged(int position);
    }

    private int position = 0;
    private OnClickedButtonListener onClickedButtonListener;
    private OnPositionChangedListener onPositionChangedListener;

    public SegmentedButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnClickedButtonListener(OnClickedButtonListener listener) {
        onClickedButtonListener = listener;
    }

    public void setOnPositionChangedListener(OnPositionChangedListener listener) {
        onPositionChangedListener = listener;
    }

    /**
     * Selects the child at position without calling the listeners. The change is not animated.
     */
    public void setPosition(int position, int animationDuration) {
        this.position = position;
        for (int i = 0; i < getChildCount(); i++) {
            showSelected(getChildAt(i), i == position);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        child.setOnClickListener(v -> {
            int clicked = indexOfChild(v);
            if (onClickedButtonListener != null) onClickedButtonListener.onClickedButton(clicked);
            if (clicked != position) {
                setPosition(clicked, 0);
                if (onPositionChangedListener != null) onPositionChangedListener.onPositionChanged(clicked);
            }
        });
        setPosition(position, 0);
    }

    private static void showSelected(View child, boolean selected) {
        child.setSelected(selected);
        child.setAlpha(selected ? 1f : 0.5f);
    }
}
