package com.lannonia.lightdj.config.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lannonia.lightdj.R;

import eu.davidea.fastscroller.FastScroller;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.SelectableAdapter;
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

/**
 * Base of the three config list screens. Shows the adapter a subclass builds in a linear list with
 * section headers and handle drag, wires the host layout's fast scroller, then hands the list to
 * the host activity through onFragmentChange. The host is the adapter's listener, so its
 * onUpdateEmptyView shows the empty text. It must implement OnFragmentInteractionListener and
 * FastScroller.OnScrollStateChangeListener, and its layout must include fast_scroller.
 */
public abstract class AbstractFragment extends Fragment {

    protected RecyclerView mRecyclerView;

    /**
     * @param listeners the host activity, passed on as the adapter's listeners
     */
    protected abstract FlexibleAdapter<AbstractFlexibleItem> createAdapter(Object listeners);

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recycler_view, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity host = requireActivity();
        FlexibleAdapter<AbstractFlexibleItem> adapter = createAdapter(host);
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new SmoothScrollLinearLayoutManager(host));
        mRecyclerView.setAdapter(adapter);
        // Headers are shown from the start, since the hosts' move handlers count them. Rows are
        // dragged by their handle. Both need the adapter attached first.
        adapter.setDisplayHeadersAtStartUp(true).setHandleDragEnabled(true);

        FastScroller fastScroller = host.findViewById(R.id.fast_scroller);
        fastScroller.addOnScrollStateChangeListener((FastScroller.OnScrollStateChangeListener) host);
        adapter.setFastScroller(fastScroller);

        // Pulling stays off unless the host sets up refreshing in onFragmentChange.
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view;
        swipeRefreshLayout.setEnabled(false);
        ((OnFragmentInteractionListener) host).onFragmentChange(swipeRefreshLayout, mRecyclerView,
                SelectableAdapter.Mode.IDLE);
    }
}
