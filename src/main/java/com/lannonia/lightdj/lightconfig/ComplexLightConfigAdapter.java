/*
 * Supplies a FlexibleAdapter over AbstractFlexibleItem lists, holding the application's shared
 * preferences and a list of CheckedLightListInfo entries built when the adapter is created. It can
 * add a temporary scrollable header that shows the layout's column count. For fast-scroll bubble
 * text it returns "Top" over headers and "Bottom" over footers, and leaves every other position to
 * the base class. Its handler messages are handled by a custom callback on the main looper.
 */
package com.lannonia.lightdj.lightconfig;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lannonia.lightdj.CheckedLightListInfo;
import com.lannonia.lightdj.LightDJApplication;
import com.lannonia.lightdj.LightDJSharedPreferences;
import com.lannonia.lightdj.R;
import com.lannonia.lightdj.lightconfig.model.ScrollableLayoutItem;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.util.ArrayList;
import java.util.List;

public class ComplexLightConfigAdapter extends FlexibleAdapter<AbstractFlexibleItem> {
	final static public int SECTION_VIEW_TYPE = -2;
	final static public int EXPANDABLE_VIEW_TYPE = -1;
	final static public int CHILD_VIEW_TYPE = 0;
	final static public int EXAMPLE_VIEW_TYPE = 1;

	private static final String TAG = ComplexLightConfigAdapter.class.getSimpleName();
	private AbstractFlexibleItem mUseCaseItem;
	private int positionOld = -1;
	private LightDJApplication application;
	private LightDJSharedPreferences prefs;

	/**
	 * Built in the constructor with one entry for each item passed in.
	 */
	private ArrayList <CheckedLightListInfo> enabledListInfo;

	public ComplexLightConfigAdapter(List<AbstractFlexibleItem> items, Object listeners) {
		super(items, listeners, true);
		// The listeners argument must be an Activity, or this cast throws ClassCastException.
		application = (LightDJApplication) ((Activity) listeners).getApplicationContext();
		prefs = LightDJSharedPreferences.getInstance(application);
		enabledListInfo = new ArrayList<>();
		for(int i=0;i<items.size();i++){
			enabledListInfo.add(new CheckedLightListInfo());
		}

		// mHandler is inherited from FlexibleAdapter and is replaced here with a main-looper
		// handler that uses MyHandlerCallback.
		mHandler = new Handler(Looper.getMainLooper(), new MyHandlerCallback());
	}

	@Override
	public void updateDataSet(List<AbstractFlexibleItem> items, boolean animate) {

		super.updateDataSet(items,animate);
	}

	/////////////////////////////
	// SCROLLABLE HEADERS BLOCK//
	/////////////////////////////
	public void showLayoutInfo(boolean animate) {
		// The header is added only while no filter is active. It is added with a 1200 ms delay and
		// removed with a 4000 ms delay.
		if (!hasFilter()) {
			ScrollableLayoutItem headerItem = new ScrollableLayoutItem("LAY-L");
			headerItem.setName(mRecyclerView.getContext().getString(R.string.linear_layout));
			// The subtitle takes the layout manager's current span count as its column count.
			headerItem.setSubtitle(mRecyclerView.getContext().getString(R.string.columns,
					String.valueOf(getFlexibleLayoutManager().getSpanCount())));
			addScrollableHeaderWithDelay(headerItem,1200L,animate);
			removeScrollableHeaderWithDelay(headerItem, 4000L);
		}
	}

	/**
	 * For example, with 2 scrollable headers, position 1 returns "Top", and position 5 is passed
	 * to the base class as 5 - (2 + 1) = 2.
	 */
	@Override
	public String onCreateBubbleText(int pos) {

		// All Headers
		if (pos < getScrollableHeaders().size())
			return "Top";
			// All Footers
		else if (pos >= getItemCount()-getScrollableFooters().size())
			return "Bottom";
			// Internal items
		else
			return super.onCreateBubbleText(pos-(getScrollableHeaders().size()+1));
	}

	/**
	 * Handler callback of the adapter: keeps the default result for some messages,
	 * consumes others and ignores the rest.
	 */
	private class MyHandlerCallback extends HandlerCallback {

		private MyHandlerCallback() {
			super();
		}

		@Override
		public boolean handleMessage(Message message) {
			// The base handler runs for every message first. Codes 1, 2, 3 and 8 keep its result,
			// codes 10 and 11 always return true, and every other code returns false.
			boolean result = super.handleMessage(message);

			switch (message.what) {
				case 1:
				case 2:
				case 3:
				case 8:
					return result;
				case 10:
				case 11:
					return true;
				default:
					return false;
			}
		}
	}
}
