/*
 * Shows the saved connections in a RecyclerView, as a single-column list or as a grid when asked
 * for more columns. onCreate builds the adapter from LightDJSharedPreferences.CONNECTIONS_LIST, or
 * from one placeholder item when that list is empty. onCreateView then attaches it, and getAdapter
 * swaps it later when the list goes from empty to non-empty or back. The host activity must
 * implement ConnectionItemSelectedListener; onAttach enforces this, and because onAttach runs
 * before onCreate, the listener is ready when the adapter is built.
 */
package com.lannonia.lightdj;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the
 * {@link ConnectionItemSelectedListener} interface.
 */
public class ConnectionItemFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;
    private ConnectionItemSelectedListener mListener;
    /**
     * Size of CONNECTIONS_LIST when the adapter was last built. It is 0 both for an empty list and
     * for the placeholder adapter.
     */
    private int lastConnectionCount = 0;
    private RecyclerView recyclerView;
    private ConnectionItemRecyclerViewAdapter adapter;

    /**
     * Builds a new adapter only when the list moves into or out of the empty state. Between two
     * non-empty sizes, for example 2 then 3, nothing is rebuilt and lastConnectionCount stays 2.
     * The existing adapter wraps the live list, so it still shows the third item once notified.
     * This method needs recyclerView, so it can only be called after onCreateView has inflated a
     * RecyclerView.
     */
    public ConnectionItemRecyclerViewAdapter getAdapter() {
        int count = LightDJSharedPreferences.CONNECTIONS_LIST.size();

        if(count == lastConnectionCount) {
            // No change
        } else if(count == 0) {
            lastConnectionCount = 0;
            // An empty list is shown as one placeholder row, so the user sees "No connections
            // found." instead of a blank view.
            ArrayList<ConnectionItem> list = new ArrayList<ConnectionItem>();
            list.add(new ConnectionItem());
            adapter = new ConnectionItemRecyclerViewAdapter(getActivity(), list, mListener);
            recyclerView.setAdapter(adapter);
        }
        else if(lastConnectionCount == 0) {
            lastConnectionCount = count;
            // The adapter is given the shared list itself, so later additions show up through this
            // same adapter.
            adapter = new ConnectionItemRecyclerViewAdapter(getActivity(), LightDJSharedPreferences.CONNECTIONS_LIST, mListener);
            recyclerView.setAdapter(adapter);
        }

        return adapter;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ConnectionItemFragment() {
    }

    /**
     * The column count goes into the arguments bundle so it survives when the fragment manager
     * recreates the fragment through the empty constructor.
     */
    public static ConnectionItemFragment newInstance(int columnCount) {
        ConnectionItemFragment fragment = new ConnectionItemFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same empty-or-live choice as getAdapter, but does not call setAdapter because
        // the view does not exist yet. onCreateView attaches it.
        int count = LightDJSharedPreferences.CONNECTIONS_LIST.size();
        if(count == 0) {
            lastConnectionCount = 0;
            ArrayList<ConnectionItem> list = new ArrayList<ConnectionItem>();
            list.add(new ConnectionItem());
            adapter = new ConnectionItemRecyclerViewAdapter(getActivity(), list, mListener);
        }
        else {
            lastConnectionCount = count;
            adapter = new ConnectionItemRecyclerViewAdapter(getActivity(), LightDJSharedPreferences.CONNECTIONS_LIST, mListener);
        }

        // Without arguments the count stays at its default of 1, which gives a linear list.
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connectionitem_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            recyclerView = (RecyclerView) view;
            // A value of 0 or 1 gives a vertical list; anything larger gives a grid with that many
            // columns.
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }

            recyclerView.setAdapter(adapter);
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast if the host cannot receive selections, because every row click is forwarded
        // to this listener.
        if (context instanceof ConnectionItemSelectedListener) {
            mListener = (ConnectionItemSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement ConnectionItemSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only this field is cleared. Adapters already built keep the listener they were
        // constructed with.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to be notified when a connection item is selected.
     */
    public interface ConnectionItemSelectedListener {
        void connectionItemSelected(ConnectionItem item);
    }
}
