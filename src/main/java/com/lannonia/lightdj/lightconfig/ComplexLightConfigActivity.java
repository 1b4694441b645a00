/*
 * Hosts a light configuration list fragment and connects its adapter to swipe-to-refresh,
 * drag-and-drop reordering and an empty-list view. onCreate registers two local broadcast
 * receivers that rebuild the light config database through the application's light service and
 * push the resulting list into the adapter, then installs the fragment. onFragmentChange, the
 * OnFragmentInteractionListener callback, is the only place that sets mAdapter and
 * mSwipeRefreshLayout, so both stay null until it runs; the receivers check for that, while the
 * swipe, drag and save handlers rely on it having run. After a pull-to-refresh, a main-looper
 * Handler clears the spinner and re-enables the gesture one second later.
 */
package com.lannonia.lightdj.lightconfig;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.transition.Fade;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.lannonia.lightdj.LightDJApplication;
import com.lannonia.lightdj.MBLightService;
import com.lannonia.lightdj.R;
import com.lannonia.lightdj.lightconfig.fragments.AbstractFragment;
import com.lannonia.lightdj.lightconfig.fragments.LightConfigFragment;
import com.lannonia.lightdj.lightconfig.fragments.OnFragmentInteractionListener;
import com.lannonia.lightdj.lightconfig.model.BulbItem;
import com.lannonia.lightdj.lightconfig.utils.Utils;

import eu.davidea.fastscroller.FastScroller;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.helpers.EmptyViewHelper;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;

public class ComplexLightConfigActivity extends AppCompatActivity implements FlexibleAdapter.OnUpdateListener,
        FlexibleAdapter.OnItemClickListener,
        FlexibleAdapter.OnItemLongClickListener,
        FlexibleAdapter.OnItemMoveListener,
        FlexibleAdapter.OnItemSwipeListener,
        FastScroller.OnScrollStateChangeListener,
        EmptyViewHelper.OnEmptyViewListener,
        OnFragmentInteractionListener {

    /*--------------------*/
    /* VARIABLES */
    /*--------------------*/

    public static final String TAG = ComplexLightConfigActivity.class.getSimpleName();
    /**
     * Bundle key that onSaveInstanceState and initializeFragment must share so the fragment
     * manager can find the active fragment again.
     */
    private static final String STATE_ACTIVE_FRAGMENT = "active_fragment";
    private LightDJApplication application;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Restored from saved state or created fresh in initializeFragment, then saved back under
     * STATE_ACTIVE_FRAGMENT.
     */
    private AbstractFragment mFragment;
    private BroadcastReceiver hueEntStatusListener;
    private BroadcastReceiver lightConfigUpdatedReceiver;
    /**
     * Taken from the fragment's RecyclerView in onFragmentChange; null before that call.
     */
    private FlexibleAdapter<AbstractFlexibleItem> mAdapter;

    /*--------------------*/
    /* LIFECYCLE */
    /*--------------------*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Enable the Window Content Transitions
        if (Utils.hasLollipop())
            requestWindowFeature(Window.FEATURE_CONTENT_TRANSITIONS);

        // requestWindowFeature has to be called before any content is set, which is why it comes
        // ahead of super.onCreate and setContentView.
        super.onCreate(savedInstanceState);

        // Fade transition
        if (Utils.hasLollipop()) {
            getWindow().setEnterTransition(new Fade());
        }

        setContentView(R.layout.activity_complex_light_config);

        application = (LightDJApplication) getApplicationContext();

        FlexibleAdapter.enableLogs(10);

        //Create a BroadcastReceiver to display status messages and reload the light list
        hueEntStatusListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The two extras are handled as alternatives: an intent that carries a display
                // message only shows a toast and never reloads the list, even if it also carries
                // the started extra.
                if (intent.hasExtra(getString(R.string.displaymessage))) {
                    String message = intent.getStringExtra(getString(R.string.displaymessage));
                    Toast.makeText(ComplexLightConfigActivity.this, message, Toast.LENGTH_SHORT).show();

                } else if (intent.hasExtra(getString(R.string.hueentstarted))) {
                    // If the fragment has not yet supplied the adapter, or the light service is
                    // unavailable, the broadcast is dropped with no retry.
                    if (mAdapter != null) {
                        MBLightService mbLightService = application.getLightService();
                        if (mbLightService != null) {
                            mbLightService.createLightConfigDatabase();
                            mAdapter.updateDataSet(mbLightService.getDatabaseList());
                        }
                    }
                }
            }
        };

        //Register the broadcaster to listen for connection status
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(hueEntStatusListener, new IntentFilter(getString(R.string.hueentstatus)));

        // Does the same rebuild-and-reload as the started branch above, but posts it through
        // runOnUiThread so the adapter is changed on the UI thread.
        lightConfigUpdatedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mAdapter != null) {
                            MBLightService mbLightService = application.getLightService();
                            if (mbLightService != null) {
                                mbLightService.createLightConfigDatabase();
                                mAdapter.updateDataSet(mbLightService.getDatabaseList());
                            }
                        }
                    }
                });
            }
        };
        // LocalBroadcastManager.getInstance returns one shared instance per application, so
        // onDestroy can unregister these receivers with getInstance(this).
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(lightConfigUpdatedReceiver,
                new IntentFilter(getString(R.string.lightconfigupdated)));

        Log.d(TAG, "onCreate");
        // The receivers are registered before the fragment is installed; any broadcast that
        // arrives in between is ignored by the mAdapter null checks.
        initializeFragment(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers are removed so later broadcasts no longer reach this activity or its
        // adapter.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(hueEntStatusListener);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(lightConfigUpdatedReceiver);
    }

    /**
     * Saves current selections on recycler view and the active fragment.
     *
     * @param outState Bundle
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The adapter's selection and a reference to the fragment go into the same Bundle;
        // initializeFragment later resolves that reference with getFragment under the same key.
        Log.v(TAG, "onSaveInstanceState!");
        // 1. Save selection
        mAdapter.onSaveInstanceState(outState);
        // 2. Save active fragment
        getSupportFragmentManager().putFragment(outState, STATE_ACTIVE_FRAGMENT, mFragment);
        super.onSaveInstanceState(outState);
    }

    /**
     * Restores previous selections in the recycler view.
     *
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // restore selection
        super.onRestoreInstanceState(savedInstanceState);
        // If onFragmentChange has not yet supplied the adapter, the saved selection is not
        // restored.
        if (savedInstanceState != null && mAdapter != null)
            mAdapter.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Picks up the adapter and the SwipeRefreshLayout of the fragment and sets up swipe to refresh.
     *
     * @param swipeRefreshLayout the fragment's SwipeRefreshLayout
     * @param mRecyclerView      the fragment's RecyclerView
     * @param mColumns           the number of columns
     */
    @Override
    public void onFragmentChange(SwipeRefreshLayout swipeRefreshLayout, RecyclerView mRecyclerView, int mColumns) {
        // This cast succeeds only if the fragment's RecyclerView holds a FlexibleAdapter; any
        // other adapter type throws ClassCastException here.
        this.mAdapter = (FlexibleAdapter<AbstractFlexibleItem>) mRecyclerView.getAdapter();
        this.mSwipeRefreshLayout = swipeRefreshLayout;
        // Runs on every fragment change, so the swipe settings and refresh listener are applied to
        // whichever layout was passed in.
        initializeSwipeToRefresh();
    }

    /*--------------------*/
    /* PRIVATE METHODS */
    /*--------------------*/

    private void initializeFragment(Bundle savedInstanceState) {
        //Restore last Fragment status
        if (savedInstanceState != null) {
            // getFragment returns the instance the fragment manager has already recreated, so the
            // existing fragment is reused instead of a new one being built.
            mFragment = (AbstractFragment) getSupportFragmentManager()
                    .getFragment(savedInstanceState, STATE_ACTIVE_FRAGMENT);
        }

        //Set the last or new Fragment as root
        if (mFragment == null) {
            // Used on a fresh start, or when no fragment was found under the saved key.
            mFragment = LightConfigFragment.newInstance(2);
        }

        // replace removes whatever fragment is currently in recycler_view_container and puts
        // mFragment there.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.recycler_view_container, mFragment)
                .commit();
    }

    /**
     * Swipe refresh.
     */
    private void initializeSwipeToRefresh() {
        mSwipeRefreshLayout.setDistanceToTriggerSync(390);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_purple,
                android.R.color.holo_blue_light,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light);
        // On a pull, the service is asked to send its group and light change notifications and the
        // list is reloaded. The gesture is then disabled, and message 0 re-enables it 1000 ms
        // later. If the service is null, only the disable-and-reset part runs.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                MBLightService mbLightService = application.getLightService();
                if (mbLightService != null) {
                    mbLightService.notifyGroupsChanged();
                    mbLightService.notifyLightsChanged();
                    // The second argument, false, turns off animation for this reload.
                    mAdapter.updateDataSet(mbLightService.getDatabaseList(), false);
                }
                // Stays disabled until the delayed message 0 arrives, so a second pull cannot
                // start while a reset is pending.
                mSwipeRefreshLayout.setEnabled(false);
                mRefreshHandler.sendEmptyMessageDelayed(0, 1000);
            }
        });
    }

    /**
     * Bound to the main looper, so changes to the swipe layout run on the UI thread. Message 0
     * ends a refresh by hiding the spinner and enabling the gesture; message 1 shows the spinner
     * and blocks the gesture. Any other message code returns false, meaning it is not handled.
     */
    private final Handler mRefreshHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    mSwipeRefreshLayout.setRefreshing(false);
                    mSwipeRefreshLayout.setEnabled(true);
                    return true;
                case 1:
                    mSwipeRefreshLayout.setRefreshing(true);
                    mSwipeRefreshLayout.setEnabled(false);
                    return true;
            }
            return false;
        }
    });

    /*---------------------*/
    /* ROOT MENU CALLBACKS */
    /*---------------------*/

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Empty, so no search view is set up for the menu.
     */
    @Override
    public void initSearchView(Menu menu) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }



    /*-------------------------*/
    /* FLEXIBLE LISTENER METHODS */
    /*-------------------------*/

    @Override
    public boolean onItemClick(View view, int position) {
        AbstractFlexibleItem adapterItem = mAdapter.getItem(position);

        return false;
    }

    @Override
    public void onItemLongClick(int position) {
    }

    @Override
    public boolean shouldMoveItem(int fromPosition, int toPosition) {
        // A drag is accepted only when both items share a view type and both report isDraggable.
        // For example, moving an item of view type 1 onto one of view type 0 gives sameType false,
        // so the move is refused.
        IFlexible fromItem = mAdapter.getItem(fromPosition);
        IFlexible toItem = mAdapter.getItem(toPosition);
        boolean sameType = fromItem.getItemViewType() == toItem.getItemViewType();
        boolean draggedBothDraggable = fromItem.isDraggable() && toItem.isDraggable();
        return sameType && draggedBothDraggable;
    }

    @Override
    public void onActionStateChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        //Disable SwipeRefresh if Drag&Drop is active
        mSwipeRefreshLayout.setEnabled(actionState == ItemTouchHelper.ACTION_STATE_IDLE);
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        IFlexible fromItem = mAdapter.getItem(fromPosition);
        IFlexible toItem = mAdapter.getItem(toPosition);
        // Only moves from one BulbItem to another reach the service, and the adapter positions are
        // passed to swapBulbs unchanged.
        if (fromItem instanceof BulbItem && toItem instanceof BulbItem) {

            MBLightService mbLightService = application.getLightService();
            mbLightService.swapBulbs(fromPosition, toPosition);
        }
    }

    @Override
    public void onItemSwipe(int position, int direction) {
    }

    /*--------------------------*/
    /* FAST SCROLLER LISTENERS */
    /*--------------------------*/

    @Override
    public void onFastScrollerStateChange(boolean scrolling) {
    }

    /*--------------------------*/
    /* EMPTY VIEW LISTENERS */
    /*--------------------------*/

    @Override
    public void onUpdateEmptyView(int size) {
        Log.d(TAG, "onUpdateEmptyView size=" + size);
        // Both views are looked up by id on every call, so the current layout must contain
        // fast_scroller and empty_text.
        FastScroller fastScroller = (FastScroller) findViewById(R.id.fast_scroller);
        TextView emptyText = (TextView) findViewById(R.id.empty_text);
        emptyText.setText(getString(R.string.no_items));
        // A positive size shows the fast scroller and hides the "no items" text; a size of 0 does
        // the reverse.
        if (size > 0) {
            fastScroller.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        } else {
            fastScroller.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onUpdateEmptyFilterView(int size) {
    }

    @Override
    public void onUpdateEmptyDataView(int size) {
    }
}
