package com.lannonia.lightdj.config.fragments;

import android.view.Menu;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Implemented by the host activity. Fragments pass in their refresh layout and list so the host
 * can drive refreshing and item events.
 */
public interface OnFragmentInteractionListener {

    void initSearchView(final Menu menu);

    /**
     * On selecting new Fragment.
     *
     * @param swipeRefreshLayout The SwipeRefreshLayout to be attached to the fragment
     * @param recyclerView       The RecyclerView of the fragment
     * @param modeSingle         The selection mode
     */
    void onFragmentChange(SwipeRefreshLayout swipeRefreshLayout, RecyclerView recyclerView, int modeSingle);

}
