package com.lannonia.lightdj.lightconfig.fragments;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

/**
 * Allows the fragment to interact with the containing activity.
 */
public interface OnFragmentInteractionListener {

    /**
     * Hands the activity this fragment's swipe-refresh layout, its list and how many items it
     * holds.
     */
    void onFragmentChange(SwipeRefreshLayout mSwipeRefresh, RecyclerView mRecyclerView, int itemCount);

    /**
     * Gives the activity the options menu so it can set up the search view there.
     */
    void initSearchView(Menu menu);

}
