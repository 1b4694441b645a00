package com.lannonia.lightdj.config.lightconfig;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;

import com.lannonia.lightdj.CheckedLightListInfo;
import com.lannonia.lightdj.LightDJApplication;
import com.lannonia.lightdj.LightDJSharedPreferences;
import com.lannonia.lightdj.R;
import com.lannonia.lightdj.config.lightconfig.model.ScrollableLayoutItem;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The ViewTypes are:
 * 1) {@link ComplexLightConfigAdapter#EXPANDABLE_VIEW_TYPE}
 * 2) {@link ComplexLightConfigAdapter#SECTION_VIEW_TYPE}
 * 3) {@link ComplexLightConfigAdapter#CHILD_VIEW_TYPE}
 * 4) {@link ComplexLightConfigAdapter#EXAMPLE_VIEW_TYPE}
 */
public class ComplexLightConfigAdapter extends FlexibleAdapter<AbstractFlexibleItem> {

    private static final String TAG = "ComplexLightConfigAdapter";
    /**
     * The item view types. Expandable and section use negative values, distinct from the child and
     * example types.
     */
    public static final int EXPANDABLE_VIEW_TYPE = -1;
    public static final int SECTION_VIEW_TYPE = -2;
    public static final int CHILD_VIEW_TYPE = 0;
    public static final int EXAMPLE_VIEW_TYPE = 1;
    private AbstractFlexibleItem mUseCaseItem;
    private int positionOld = -1;
    private ArrayList<CheckedLightListInfo> enabledListInfo;
    private LightDJApplication application;
    private LightDJSharedPreferences prefs;

    public ComplexLightConfigAdapter(List<AbstractFlexibleItem> items, Object listeners) {
        // true turns on stable ids.
        super(items, listeners, true);
        // listeners must be an AppCompatActivity, because it is also used to reach the
        // application.
        application = (LightDJApplication) ((AppCompatActivity) listeners).getApplicationContext();
        prefs = LightDJSharedPreferences.getInstance(application);
        enabledListInfo = new ArrayList<>();
        // One entry per initial item. updateDataSet below does not resize this list.
        for (int i = 0; i < items.size(); i++) {
            enabledListInfo.add(new CheckedLightListInfo());
        }
        // Override default Handler to intercept messages
        mHandler = new Handler(Looper.getMainLooper(), new MyHandlerCallback());
    }

    @Override
    public void updateDataSet(List<AbstractFlexibleItem> items, boolean animate) {
        super.updateDataSet(items, animate);
    }

    /**
     * The Handler callback will intercept every message and perform automatically particular actions.
     */
    private class MyHandlerCallback extends HandlerCallback {

        /**
         * Lets the default callback handle the message, then decides whether it counts as handled.
         *
         * @param msg the message to handle
         * @return true if the {@link Message} was handled
         */
        @Override
        public boolean handleMessage(Message msg) {
            // The default handling always runs first. Codes 1, 2, 3 and 8 report the superclass
            // result, 10 and 11 always report handled, and every other code reports unhandled.
            boolean isHandled = super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                case 2:
                case 3:
                case 8:
                    return isHandled;
                case 10:
                case 11:
                    return true;
            }
            return false;
        }
    }

    @Override
    public String onCreateBubbleText(int position) {
        // Header positions show "Top" and footer positions show "Bottom". Other positions are
        // shifted down by the header count plus one: with 2 headers, position 5 asks the base
        // class for position 2.
        if (position < getScrollableHeaders().size())
            return "Top";
        else if (position >= getItemCount() - getScrollableFooters().size())
            return "Bottom";
        else
            return super.onCreateBubbleText(position - (getScrollableHeaders().size() + 1));
    }

    /**
     * Showing informative texts on start or filtering to improve user experience.
     *
     * @param scrollOnNext if true RecyclerView will scroll to the target position
     */
    public void showLayoutInfo(boolean scrollOnNext) {
        // Only while no filter is active. The header, whose subtitle shows the current span count,
        // appears after 1.2 s and is removed after 4 s.
        if (!hasFilter()) {
            //Create the Header Item of the new layout
            ScrollableLayoutItem header = new ScrollableLayoutItem("LAY-L");
            header.setName(mRecyclerView.getContext().getString(R.string.linear_layout));
            header.setSubtitle(mRecyclerView.getContext().
                    getString(R.string.columns, String.valueOf(getFlexibleLayoutManager().getSpanCount())));
            //Add the header with delay
            addScrollableHeaderWithDelay(header, 1200L, scrollOnNext);
            //Remove the header with delay
            removeScrollableHeaderWithDelay(header, 4000L);
        }
    }
}
