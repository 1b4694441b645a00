/*
 * A FlexibleAdapter subclass for the playlist list. It reaches the application and its shared
 * preferences through the listener object, routes handler messages through its own callback on the
 * main looper, and can show a short-lived scrollable header describing the layout. Fast-scroller
 * bubble text is fixed for scrollable headers and footers and comes from the base class for all
 * other rows, with the position shifted.
 */
package com.lannonia.lightdj.config.playlistconfig;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;

import com.lannonia.lightdj.LightDJApplication;
import com.lannonia.lightdj.LightDJSharedPreferences;
import com.lannonia.lightdj.R;
import com.lannonia.lightdj.config.playlistconfig.model.ScrollableLayoutItem;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.util.List;

public class PlaylistConfigAdapter extends FlexibleAdapter<AbstractFlexibleItem> {

    private static final String TAG = PlaylistConfigAdapter.class.getSimpleName();

    public static final int EXPANDABLE_VIEW_TYPE = -1, SECTION_VIEW_TYPE = -2, CHILD_VIEW_TYPE = 0, EXAMPLE_VIEW_TYPE = 1;

    private LightDJApplication application;
    private LightDJSharedPreferences prefs;

    private int positionOld = -1;
    private AbstractFlexibleItem mUseCaseItem;

    /**
     * The listeners object must be an AppCompatActivity, because it is cast to reach the
     * application context; the true argument turns on stable ids in the base adapter.
     */
    public PlaylistConfigAdapter(List<AbstractFlexibleItem> items, Object listeners) {
        super(items, listeners, true);
        application = (LightDJApplication)((AppCompatActivity)listeners).getApplicationContext();
        prefs = LightDJSharedPreferences.getInstance(application);
        // Initialize Handler
        mHandler = new Handler(Looper.getMainLooper(), new MyHandlerCallback());
    }

    @Override
    public void updateDataSet(List<AbstractFlexibleItem> items, boolean animate) {
        super.updateDataSet(items, animate);
    }

    /**
     * The base callback always handles the message first; this subclass only changes which
     * messages are reported as consumed.
     */
    private class MyHandlerCallback extends HandlerCallback {
        @Override
        public boolean handleMessage(Message message) {
            boolean consumed = super.handleMessage(message);
            // Messages 1, 2, 3 and 8 report the base handler's result; 10 and 11 are always consumed
            switch (message.what) {
                case 1:
                case 2:
                case 3:
                case 8:
                    return consumed;
                case 10:
                case 11:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Does nothing while a filter is active. Otherwise it adds a header naming the linear layout
     * with the current span count, added after a 1200 ms delay and removed after a 4000 ms delay.
     */
    public void showLayoutInfo(boolean expanded) {
        if (!hasFilter()) {
            ScrollableLayoutItem scrollableItem = new ScrollableLayoutItem("LAY-L");
            scrollableItem.setName(mRecyclerView.getContext().getString(R.string.linear_layout));
            scrollableItem.setSubtitle(mRecyclerView.getContext().getString(
                    R.string.columns, String.valueOf(getFlexibleLayoutManager().getSpanCount())));
            addScrollableHeaderWithDelay(scrollableItem, 1200L, expanded);
            removeScrollableHeaderWithDelay(scrollableItem, 4000L);
        }
    }


    @Override
    public String onCreateBubbleText(int position) {
        // Scrollable headers and footers get static bubble text
        if (position < getScrollableHeaders().size())
            return "Top";
        // For example, with 10 items and 1 scrollable footer, positions 9 and above return
        // "Bottom".
        if (position >= getItemCount() - getScrollableFooters().size())
            return "Bottom";

        // Other positions are shifted down by the header count plus one before delegating; with 1
        // scrollable header, position 5 asks the base class for position 3.
        return super.onCreateBubbleText(position - (getScrollableHeaders().size() + 1));
    }
}
