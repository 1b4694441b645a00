/*
 * Shows the purchasable items of its parent TabFragment in a RecyclerView, as a single column or a
 * grid. The adapter is built from the parent's displayable SKU list in onCreate, and getAdapter
 * rebuilds and reattaches it on demand. When that list is empty, a one-item list holding a
 * placeholder PurchaseItem is shown instead. Item selections go to the host context, which
 * onAttach requires to implement PurchaseItemSelectedListener; because onAttach runs before
 * onCreate, the listener is already set when the first adapter is built.
 */
package com.lannonia.lightdj.billing.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvishew.xlog.XLog;
import com.lannonia.lightdj.R;

import java.util.ArrayList;

public class PurchaseItemFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String TAG = "PurchaseItemFragment";
    /**
     * A count of 1 or less gives a vertical linear layout, and anything higher gives a grid with
     * that many columns; onCreate may overwrite it from the arguments.
     */
    private int mColumnCount = 1;
    private PurchaseItemSelectedListener mListener;
    TabFragment parentFrag;
    private RecyclerView recyclerView;


    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PurchaseItemFragment() {
    }

    private PurchaseItemRecyclerViewAdapter adapter;

    // Different adapter instantiation to deal with the situation where the parent hasn't loaded purchases yet and its list is empty
    public PurchaseItemRecyclerViewAdapter getAdapter() {
        // Each call builds a new adapter over the parent's current list and attaches it, so SKUs
        // loaded after onCreate show up. It dereferences parentFrag and recyclerView, so both must
        // already be set by onCreate and onCreateView.
        if(parentFrag.getDisplayableSkuList().size() == 0) {
            ArrayList<PurchaseItem> displayableSkuList = new ArrayList<>();
            // The placeholder guarantees exactly one row, which the adapter binds without filling
            // any text.
            displayableSkuList.add(new PurchaseItem());
            adapter = new PurchaseItemRecyclerViewAdapter(this.getActivity(), displayableSkuList, mListener);
        } else {
            // The adapter keeps the parent's list by reference, without copying it.
            adapter = new PurchaseItemRecyclerViewAdapter(this.getActivity(), parentFrag.getDisplayableSkuList(), mListener);
        }
        recyclerView.setAdapter(adapter);

        return adapter;
    }

    @SuppressWarnings("unused")
    public static PurchaseItemFragment newInstance(int columnCount) {
        PurchaseItemFragment fragment = new PurchaseItemFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is null when the fragment is not nested, and the cast throws ClassCastException if
        // the parent is not a TabFragment.
        parentFrag = (TabFragment) getParentFragment();

        // Different adapter instantiation to deal with the situation where the parent hasn't loaded purchases yet and its list is empty
        if (parentFrag != null) {
            if (parentFrag.getDisplayableSkuList().size() == 0) {
                ArrayList<PurchaseItem> displayableSkuList = new ArrayList<>();
                displayableSkuList.add(new PurchaseItem());
                adapter = new PurchaseItemRecyclerViewAdapter(this.getActivity(), displayableSkuList, mListener);
            } else {
                adapter = new PurchaseItemRecyclerViewAdapter(this.getActivity(), parentFrag.getDisplayableSkuList(), mListener);
            }
        } else {
            XLog.tag(TAG).v("parentFrag is null");
        }

        // Without arguments, the column count stays at its default of 1.
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_purchaseitem_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            recyclerView = (RecyclerView) view;
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
            // The adapter is still null here if parentFrag was null in onCreate.
            recyclerView.setAdapter(adapter);
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement the listener makes attachment fail at once.
        if (context instanceof PurchaseItemSelectedListener) {
            mListener = (PurchaseItemSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement PurchaseItemSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Adapters already built keep their own final reference to the old listener.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment so that a selected purchase item is passed to the activity.
     */
    public interface PurchaseItemSelectedListener {
        void purchaseItemSelected(PurchaseItem item);
    }
}
