/*
 * Hosts the playlist-editing screen. onCreate puts a fragment into the recycler container, and the
 * fragment passes back its RecyclerView through onFragmentChange; every later list update goes
 * through the adapter taken from it. Options menu items are matched by their title text. They add
 * a named empty playlist, generate a playlist from the effect lists, or rebuild the list and raise
 * the delete flag; each change is saved through the shared preferences object before the adapter's
 * data is rebuilt with Content.createPlaylistConfigDatabase. A drag move swaps two saved playlists
 * at the adapter positions minus one, and the empty-view callback switches between the fast
 * scroller and an empty-text label.
 */
package com.lannonia.lightdj.config.playlistconfig;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.transition.Fade;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvishew.xlog.XLog;
import com.lannonia.lightdj.Content;
import com.lannonia.lightdj.Effect;
import com.lannonia.lightdj.LightDJApplication;
import com.lannonia.lightdj.LightDJSharedPreferences;
import com.lannonia.lightdj.R;
import com.lannonia.lightdj.SMPlaylist;
import com.lannonia.lightdj.config.fragments.AbstractFragment;
import com.lannonia.lightdj.config.fragments.OnFragmentInteractionListener;
import com.lannonia.lightdj.config.playlistconfig.model.PlaylistItem;
import com.lannonia.lightdj.config.utils.Utils;

import eu.davidea.fastscroller.FastScroller;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.helpers.EmptyViewHelper;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaylistConfigActivity extends AppCompatActivity implements FlexibleAdapter.OnUpdateListener,
                                                                         FlexibleAdapter.OnItemClickListener,
                                                                         FlexibleAdapter.OnItemLongClickListener,
                                                                         FlexibleAdapter.OnItemMoveListener,
                                                                         FlexibleAdapter.OnItemSwipeListener,
                                                                         FastScroller.OnScrollStateChangeListener,
                                                                         EmptyViewHelper.OnEmptyViewListener,
                                                                         OnFragmentInteractionListener {

    /**
     * Set only in onFragmentChange, from the adapter the fragment attached to its RecyclerView. It
     * is null before that, which is why shouldMoveItem and onRestoreInstanceState test it first.
     */
    private FlexibleAdapter<AbstractFlexibleItem> mAdapter;

    /**
     * The fragment shown in the recycler container. It is written to the instance state bundle
     * under STATE_ACTIVE_FRAGMENT and looked up from it again after the activity is recreated.
     */
    private AbstractFragment mFragment;
    public static final String TAG = PlaylistConfigActivity.class.getSimpleName();
    private static final String STATE_ACTIVE_FRAGMENT = "active_fragment";
    /**
     * Menu items are dispatched by comparing their titles with these strings, so a title in the
     * playlistsmenu resource that differs falls through to the default branch.
     */
    private static final
    String MENU_ADD_PLAYLIST = "New Playlist",
            MENU_DELETE_PLAYLISTS = "Delete Playlists...",
            MENU_GENERATE_PLAYLIST = "Generate Playlist";

    /**
     * Assigned only in onCreateOptionsMenu; initializeMenu inflates into it only once it is
     * non-null.
     */
    private Menu menu;

    /**
     * Raised by the delete menu item and read through isDeleteButtonsEnabled; no code here lowers
     * it again.
     */
    private boolean deleteButtonsEnabled = false;

    private LightDJApplication application;
    private LightDJSharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content-transitions feature has to be requested before the content view is set, so
        // it comes before super.onCreate and setContentView; the Fade enter transition is applied
        // once the window exists.
        if (Utils.hasLollipop()) {
            requestWindowFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        }
        super.onCreate(savedInstanceState);
        if (Utils.hasLollipop()) {
            getWindow().setEnterTransition(new Fade());
        }
        setContentView(R.layout.activity_playlist_config);

        // The cast throws ClassCastException unless the application object is a
        // LightDJApplication.
        application = (LightDJApplication)getApplicationContext();
        prefs = LightDJSharedPreferences.getInstance(getApplicationContext());

        //Set the log level of the adapter.
        FlexibleAdapter.enableLogs(10);
        XLog.tag(TAG).d("onCreate");

        // The fragment is set up before the menu; initializeMenu has an effect only if a menu has
        // already been captured.
        initializeFragment(savedInstanceState);
        initializeMenu();

    }

    /**
     * Inflates playlistsmenu into the stored menu and asks for both framework and support
     * invalidation so the menu is rebuilt; it does nothing while no menu has been captured.
     */
    private void initializeMenu() {
        if(menu != null) {
            getMenuInflater().inflate(R.menu.playlistsmenu, menu);
            invalidateOptionsMenu();
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses mAdapter and mFragment directly, so it relies on the fragment having already
        // reported its adapter through onFragmentChange.
        XLog.tag(TAG).v("onSaveInstanceState!");
        //Save selection and other states
        mAdapter.onSaveInstanceState(outState);
        //Save current fragment
        getSupportFragmentManager().putFragment(outState, STATE_ACTIVE_FRAGMENT, mFragment);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Adapter selection state is restored only if the fragment has supplied an adapter by this
        // point; otherwise that part of the bundle is skipped.
        if (savedInstanceState != null) {
            //Restore selection and other states
            if (mAdapter != null)
                mAdapter.onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    public void onFragmentChange(SwipeRefreshLayout swipeRefreshLayout, RecyclerView recyclerView, int viewType) {
        // Takes whatever adapter the fragment attached, through a raw cast; the swipe layout and
        // view type arguments are not used.
        mAdapter = (FlexibleAdapter) recyclerView.getAdapter();
    }

    // SETUP

    private void initializeFragment(Bundle savedInstanceState) {
        // After a recreate, the fragment saved in the bundle is reused. A new
        // PlaylistConfigFragment with argument 2 is created only when none is found, and replace
        // leaves exactly one fragment in the container.
        if (savedInstanceState != null)
            mFragment = (AbstractFragment) getSupportFragmentManager().getFragment(savedInstanceState, STATE_ACTIVE_FRAGMENT);
        if (mFragment == null)
            mFragment = PlaylistConfigFragment.newInstance(2);
        getSupportFragmentManager().beginTransaction().replace(R.id.recycler_view_container, mFragment).commit();
    }

    // MENU

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        // The menu is kept so initializeMenu can inflate into it again; returning true makes it
        // visible.
        getMenuInflater().inflate(R.menu.playlistsmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getTitle().toString()) {

            case MENU_ADD_PLAYLIST:
                final AlertDialog.Builder alert = new AlertDialog.Builder(this);
                final EditText input = new EditText(this);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                alert.setView(input);

                alert.setTitle("Add New Playlist");
                alert.setMessage("Please enter a name for this playlist:");
                alert.setView(input);

                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {}
                });

                alert.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The entered text is used as the title without any check, so an empty
                        // name is stored too. The playlist is saved first, then the whole list is
                        // rebuilt from prefs so the adapter shows what is stored.
                        String newPlaylistTitle = input.getText().toString();
                        final SMPlaylist smPlaylist = new SMPlaylist(newPlaylistTitle);
                        prefs.addPlaylist(smPlaylist);
                        List<AbstractFlexibleItem> list = Content.createPlaylistConfigDatabase(prefs);
                        mAdapter.updateDataSet(list);
                    }
                });

                AlertDialog dialog = alert.create();
                dialog.getWindow().setGravity(Gravity.CENTER);
                dialog.show();

                return true;
            case MENU_GENERATE_PLAYLIST:
                // The tapped index selects the case in the switch below and also gives the base
                // title of the generated playlist.
                final String[] playlistOptions = {"Universal Effects", "Hue Entertainment Effects", "Nanoleaf Effects", "All Effects"};

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
                builder.setTitle("Generate Playlist:");

                builder.setItems(playlistOptions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList<Effect> effectsToAdd = new ArrayList<>();
                        // Case 0 takes only the free effects. Cases 1 and 2 merge free and monthly
                        // bonus effects and keep those whose platform text contains the named
                        // platform or "All". Case 3 keeps the merged list unfiltered.
                        switch (which) {
                            case 0: //Universal Effects only
                                effectsToAdd.addAll(prefs.generateFreeEffectsList());

                                break;
                            case 1: //Hue Entertainment only
                                effectsToAdd.addAll(prefs.generateFreeEffectsList());
                                effectsToAdd.addAll(prefs.getMonthlyBonusEffects(true));
                                ArrayList<Effect> justHueEntertainment = new ArrayList<>();
                                for (Effect e : effectsToAdd) {
                                    String platform = e.getPlatform();
                                    if (platform.contains("Hue Entertainment") || platform.contains("All"))
                                        justHueEntertainment.add(e);
                                }
                                effectsToAdd = justHueEntertainment;

                                break;
                            case 2: //Nanoleaf only
                                ArrayList<Effect> justNanoleaf = new ArrayList<>();
                                effectsToAdd.addAll(prefs.generateFreeEffectsList());
                                effectsToAdd.addAll(prefs.getMonthlyBonusEffects(true));
                                for (Effect e : effectsToAdd) {
                                    String platform = e.getPlatform();
                                    if (platform.contains("Nanoleaf") || platform.contains("All"))
                                        justNanoleaf.add(e);
                                }
                                effectsToAdd = justNanoleaf;

                                break;
                            case 3: //All Effects
                                effectsToAdd.addAll(prefs.generateFreeEffectsList());
                                effectsToAdd.addAll(prefs.getMonthlyBonusEffects(true));

                                break;
                        }
                        String playlistTitle = playlistOptions[which];
                        // Titles are counted by substring. If "Nanoleaf Effects" and "Nanoleaf
                        // Effects 2" are saved, the count is 2 and the new title becomes "Nanoleaf
                        // Effects 3"; with none saved, the bare option name is used.
                        int howManyThisTitle = howManyNamed(playlistTitle);
                        if (howManyThisTitle > 0) {
                            playlistTitle = playlistTitle + " " + (howManyThisTitle + 1);
                        }
                        final SMPlaylist smPlaylist = new SMPlaylist(effectsToAdd, playlistTitle);
                        prefs.addPlaylist(smPlaylist);
                        List<AbstractFlexibleItem> list = Content.createPlaylistConfigDatabase(prefs);
                        mAdapter.updateDataSet(list);
                    }
                });
                builder.show();
                return true;
            case MENU_DELETE_PLAYLISTS:
                // The list is rebuilt and the flag raised; returning true marks the menu click as
                // handled.
                List<AbstractFlexibleItem> list = Content.createPlaylistConfigDatabase(prefs);
                mAdapter.updateDataSet(list);
                deleteButtonsEnabled = true;
                // update config items to show delete buttons
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public boolean isDeleteButtonsEnabled() {
        return deleteButtonsEnabled;
    }

    /**
     * Counts saved playlists whose title contains the argument anywhere, not only exact matches,
     * so "My All Effects" also counts toward "All Effects".
     */
    public int howManyNamed(String string) {
        int howMany = 0;
        for(SMPlaylist smPlaylist: prefs.getSavedPlaylists()) {
            if (smPlaylist.getTitle().contains(string))
                howMany++;
        }
        return howMany;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    // SEARCH

    @Override
    public void initSearchView(final Menu menu) {
    }

    // SWIPE

    @Override
    public void onActionStateChanged(RecyclerView.ViewHolder viewHolder, int actionState) {

    }

    // FAST SCROLLER - EMPTY VIEW

    @Override
    public void onFastScrollerStateChange(boolean scrolling) {

    }

    @Override
    public void onUpdateEmptyView(int size) {
        XLog.tag(TAG).v("onUpdateEmptyView size=" + size);
        // Both views are looked up on every call. A size of 0 hides the fast scroller and shows
        // the no-items text; any positive size does the reverse.
        FastScroller mFastScroller = findViewById(R.id.fast_scroller);
        TextView tvEmpty = findViewById(R.id.empty_text);
        tvEmpty.setText(getString(R.string.no_items));
        if (size > 0) {
            mFastScroller.setVisibility(View.VISIBLE);
            tvEmpty.setVisibility(View.GONE);
        } else {
            mFastScroller.setVisibility(View.GONE);
            tvEmpty.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onUpdateEmptyDataView(int size) {

    }

    @Override
    public void onUpdateEmptyFilterView(int size) {

    }

    @Override
    public boolean onItemClick(View view, int position) {
        IFlexible item = mAdapter.getItem(position);
        return false;
    }

    @Override
    public void onItemLongClick(int position) {

    }

    // MOVE


    @Override
    public boolean shouldMoveItem(int fromPosition, int toPosition) {
        // A drag step is allowed only between two draggable items of the same view type, so an
        // item never swaps with one of another view type; with no adapter, no move is allowed.
        if (mAdapter != null) {
            IFlexible fromItem = mAdapter.getItem(fromPosition);
            IFlexible toItem = mAdapter.getItem(toPosition);
            return fromItem.getItemViewType() == toItem.getItemViewType()
                    && fromItem.isDraggable() && toItem.isDraggable();
        }
        return false;
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Storage changes only when both rows are PlaylistItems. Adapter positions are shifted
        // down by one to index the saved list: a drag from position 3 to 2 swaps saved playlists 2
        // and 1.
        IFlexible fromItem = mAdapter.getItem(fromPosition);
        IFlexible toItem = mAdapter.getItem(toPosition);
        if (fromItem instanceof PlaylistItem && toItem instanceof PlaylistItem) {
            // Loading, swapping and saving all happen while holding the prefs lock, so other code
            // synchronized on the same object cannot run between the load and the save.
            synchronized (prefs) {
                ArrayList<SMPlaylist> playlists = prefs.getSavedPlaylists();
                Collections.swap(playlists, fromPosition - 1, toPosition - 1);
                prefs.saveSceneMakerPlaylists(playlists);
            }
        }
    }

    @Override
    public void onItemSwipe(final int position, int direction) {
        // Swipes are only logged; any direction other than LEFT is logged as RIGHT.
        XLog.tag(TAG).v("onItemSwipe position=" + position + " direction="
                + (direction == ItemTouchHelper.LEFT ? "LEFT" : "RIGHT"));
    }
}
