/*
 * Hosts LightConfigFragment, which shows the light configuration list in a FlexibleAdapter. When
 * the fragment reports its SwipeRefreshLayout and RecyclerView through onFragmentChange, this
 * activity keeps them as mSwipeRefreshLayout and mAdapter and sets up pull-to-refresh. Two local
 * broadcast receivers rebuild the light service's database and push its list into the adapter.
 * Dragging one bulb onto another swaps them in the service, and swipe-to-refresh is turned off
 * while an item is being dragged or swiped. Several of the listener callbacks are left empty.
 */
package com.lannonia.lightdj.config.lightconfig;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.transition.Fade;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvishew.xlog.XLog;
import com.lannonia.lightdj.LightDJApplication;
import com.lannonia.lightdj.MBLightService;
import com.lannonia.lightdj.R;
import com.lannonia.lightdj.config.fragments.AbstractFragment;
import com.lannonia.lightdj.config.fragments.OnFragmentInteractionListener;
import com.lannonia.lightdj.config.lightconfig.model.BulbItem;
import com.lannonia.lightdj.config.utils.Utils;

import eu.davidea.fastscroller.FastScroller;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.helpers.EmptyViewHelper;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;

public class ComplexLightConfigActivity extends AppCompatActivity
        implements FlexibleAdapter.OnUpdateListener,
        FlexibleAdapter.OnItemClickListener,
        FlexibleAdapter.OnItemLongClickListener,
        FlexibleAdapter.OnItemMoveListener,
        FlexibleAdapter.OnItemSwipeListener,
        FastScroller.OnScrollStateChangeListener,
        EmptyViewHelper.OnEmptyViewListener, OnFragmentInteractionListener {

    public static final String TAG = "ComplexLightConfigActivity";
    private static final String STATE_ACTIVE_FRAGMENT = "active_fragment";

    /**
     * Runs on the main looper. Message 0 stops the spinner and re-enables pulling, and message 1
     * shows the spinner and blocks pulling; any other value is reported as unhandled. onRefresh
     * sends only message 0, and it relies on mSwipeRefreshLayout having been set by
     * onFragmentChange.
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
    private BroadcastReceiver hueEntStatusListener;
    private LightDJApplication application;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private FlexibleAdapter<AbstractFlexibleItem> mAdapter;
    /**
     * Saved into the state bundle under STATE_ACTIVE_FRAGMENT so that a recreated activity reuses
     * the existing fragment instead of building a new one.
     */
    private AbstractFragment mFragment;
    private BroadcastReceiver lightConfigUpdatedReceiver;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before the content view is set, so it comes before
        // super.onCreate and setContentView.
        if (Utils.hasLollipop()) {
            // Enable content transitions for the activity
            requestWindowFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        }

        super.onCreate(savedInstanceState);

        if (Utils.hasLollipop()) {
            // Set Transition (fade in) for activity on enter
            getWindow().setEnterTransition(new Fade());
        }

        setContentView(R.layout.activity_complex_light_config);

        application = (LightDJApplication) getApplicationContext();

        FlexibleAdapter.enableLogs(10);
        hueEntStatusListener = new BroadcastReceiver() {

            // A display-message extra is checked first, so an intent that also carries the started
            // extra only shows a toast. The database reload is skipped while the fragment has not
            // yet supplied an adapter or while the application has no light service.
            @Override
            public void onReceive(Context context, Intent intent) {
                // Check if it is informative, error or an update to the light info
                if (intent.hasExtra(getString(R.string.displaymessage))) {
                    // Tell the user about the information
                    String text = intent.getStringExtra(getString(R.string.displaymessage));
                    Toast toast = Toast.makeText(ComplexLightConfigActivity.this, text, Toast.LENGTH_SHORT);
                    toast.show();
                } else if (intent.hasExtra(getString(R.string.hueentstarted))) {
                    if (mAdapter != null) {
                        MBLightService lightService = application.getLightService();
                        if (lightService != null) {
                            lightService.createLightConfigDatabase();
                            mAdapter.updateDataSet(lightService.getDatabaseList());
                        }
                    }
                }
            }
        };
        // LocalBroadcastManager is a single instance per process, so onDestroy can unregister
        // through this and still reach the manager used here.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(hueEntStatusListener,
                new IntentFilter(getString(R.string.hueentstatus)));

        lightConfigUpdatedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // Posts the reload to the UI thread because updateDataSet changes views. The
                // database is rebuilt before its list is read.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Update the adapter data on the UI thread
                        if (mAdapter != null) {
                            MBLightService lightService = application.getLightService();
                            if (lightService != null) {
                                lightService.createLightConfigDatabase();
                                mAdapter.updateDataSet(lightService.getDatabaseList());
                            }
                        }
                    }
                });
            }
        };
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(lightConfigUpdatedReceiver,
                new IntentFilter(getString(R.string.lightconfigupdated)));

        XLog.tag(TAG).d("onCreate");
        // Setup all Views and Adapters
        initializeFragment(savedInstanceState);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Both receivers are removed so that no broadcasts reach this activity after it is
        // destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(hueEntStatusListener);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(lightConfigUpdatedReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        XLog.tag(TAG).v("onSaveInstanceState!");
        // Depends on mAdapter having been set by onFragmentChange. The fragment reference is
        // stored so that initializeFragment can find it again.
        mAdapter.onSaveInstanceState(outState);
        getSupportFragmentManager().putFragment(outState, STATE_ACTIVE_FRAGMENT, mFragment);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The adapter's state is restored only if the fragment has already reported its adapter by
        // this point.
        if (savedInstanceState != null && mAdapter != null)
            mAdapter.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onFragmentChange(SwipeRefreshLayout swipeRefreshLayout, RecyclerView recyclerView, int modeSingle) {
        // The unchecked cast assumes the fragment's RecyclerView uses a FlexibleAdapter of
        // AbstractFlexibleItem. Both fields are assigned before initializeSwipeToRefresh, which
        // needs mSwipeRefreshLayout.
        mAdapter = (FlexibleAdapter<AbstractFlexibleItem>) recyclerView.getAdapter();
        mSwipeRefreshLayout = swipeRefreshLayout;
        // Initialize
        initializeSwipeToRefresh();
    }

    /**
     * Uses the restored fragment when there is one and otherwise creates a new one. In both cases
     * it is placed in recycler_view_container, which in turn leads to onFragmentChange.
     */
    private void initializeFragment(Bundle savedInstanceState) {
        // On Configuration changes the fragment will restore automatically the reference,
        // in this way it will not create a new instance!
        if (savedInstanceState != null) {
            mFragment = (AbstractFragment) getSupportFragmentManager().getFragment(savedInstanceState, STATE_ACTIVE_FRAGMENT);
        }
        // No saved fragment: create a new one
        if (mFragment == null) {
            mFragment = LightConfigFragment.newInstance(2);
        }
        // Replace inside the container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.recycler_view_container, mFragment)
                .commit();
    }

    private void initializeSwipeToRefresh() {
        // SwipeRefreshLayout setup
        mSwipeRefreshLayout.setDistanceToTriggerSync(390);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_purple,
                android.R.color.holo_blue_light, android.R.color.holo_green_light,
                android.R.color.holo_orange_light);
        // Asks the service to announce group and light changes, then replaces the adapter data
        // without animation. The layout is disabled at once and message 0 is sent after 1000 ms,
        // which stops the spinner and re-enables pulling. That reset also runs when there is no
        // light service and nothing was reloaded.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh the current data and notify adapter
                MBLightService lightService = application.getLightService();
                if (lightService != null) {
                    lightService.notifyGroupsChanged();
                    lightService.notifyLightsChanged();
                    mAdapter.updateDataSet(lightService.getDatabaseList(), false);
                }
                // Reset refreshing state
                mSwipeRefreshLayout.setEnabled(false);// Avoid rotating during long time loading
                mRefreshHandler.sendEmptyMessageDelayed(0, 1000L);
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void initSearchView(final Menu menu) {
    }


    @Override
    public void onFastScrollerStateChange(boolean scrolling) {
    }

    @Override
    public void onItemLongClick(int position) {
    }

    @Override
    public boolean onItemClick(View view, int position) {

        mAdapter.getItem(position);

        return false;
    }

    @Override
    public void onItemSwipe(final int position, int direction) {
    }

    /**
     * A move is allowed only when both items have the same view type and both are draggable; for
     * example, two draggable bulbs may swap, but a bulb cannot be dropped onto an item of another
     * view type.
     */
    @Override
    public boolean shouldMoveItem(int fromPosition, int toPosition) {
        IFlexible fromItem = mAdapter.getItem(fromPosition);
        IFlexible toItem = mAdapter.getItem(toPosition);

        if ( (fromItem.getItemViewType() == toItem.getItemViewType())
                && (fromItem.isDraggable() && toItem.isDraggable()) ) {
            return true;
        } else {
            // Move forbidden
            return false;
        }
    }

    /**
     * Pulling to refresh works only in ACTION_STATE_IDLE, so a drag or a swipe cannot start a
     * refresh at the same time.
     */
    @Override
    public void onActionStateChanged(RecyclerView.ViewHolder viewHolder, int actionState) {

        // Disallow SwipeRefreshLayout interference if an item is swiping left or right
        mSwipeRefreshLayout.setEnabled(actionState == ItemTouchHelper.ACTION_STATE_IDLE);
    }

    /**
     * Only a move from one BulbItem to another reaches the service, and the adapter positions are
     * passed to swapBulbs unchanged.
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        IFlexible fromItem = mAdapter.getItem(fromPosition);
        IFlexible toItem = mAdapter.getItem(toPosition);

        if (fromItem instanceof BulbItem) {
            // Only do something if it is a bulb. Otherwise we do not know how to handle it.
            if (toItem instanceof BulbItem) {
                application.getLightService().swapBulbs(fromPosition, toPosition);
            }
        }
    }

    /**
     * Switches between the list and the "no items" text. For example, a size of 3 shows the fast
     * scroller and hides the text, while a size of 0 hides the scroller and shows the text.
     */
    @Override
    public void onUpdateEmptyView(int size) {
        XLog.tag(TAG).v("onUpdateEmptyView size=" + size);
        FastScroller fastScroller = findViewById(R.id.fast_scroller);
        TextView textView = findViewById(R.id.empty_text);
        textView.setText(getString(R.string.no_items));

        if (size > 0) {
            fastScroller.setVisibility(View.VISIBLE);
            textView.setVisibility(View.GONE);
        } else {
            fastScroller.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onUpdateEmptyFilterView(int size) {
    }

    @Override
    public void onUpdateEmptyDataView(int size) {
    }
}
