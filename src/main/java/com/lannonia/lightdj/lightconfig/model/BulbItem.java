/*
 * Represents one light as a row in a sectioned, filterable, drag-to-reorder list, and turns
 * checkbox changes into selection changes on the light service. The change listener is attached
 * during binding, and the bind also stores the holder and context it uses. Each accepted change
 * follows the same order: mark the light in the service, rebuild the saved light array and the
 * config database, then hand the service's new database list back to the adapter through the
 * holder. Before a change is applied, a confirmation dialog may appear, either to clear
 * entertainment areas or to warn about legacy effects. Tapping a row stops playback and identifies
 * the light on a background thread.
 */
package com.lannonia.lightdj.lightconfig.model;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannonia.lightdj.LightDJApplication;
import com.lannonia.lightdj.LightDJSharedPreferences;
import com.lannonia.lightdj.MBLight;
import com.lannonia.lightdj.MBLightService;
import com.lannonia.lightdj.PlayService;
import com.lannonia.lightdj.R;
import com.lannonia.lightdj.lightconfig.ComplexLightConfigAdapter;
import com.lannonia.lightdj.lightconfig.utils.Utils;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.helpers.AnimatorHelper;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFilterable;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.ISectionable;
import eu.davidea.flexibleadapter.utils.DrawableUtils;
import eu.davidea.flexibleadapter.utils.FlexibleUtils;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.io.Serializable;
import java.util.List;

/**
 * Belongs to a HeaderItem section, and takes part in the adapter's text filtering through
 * filter(String).
 */
public class BulbItem extends AbstractItem<BulbItem.BulbViewHolder> implements ISectionable<BulbItem.BulbViewHolder, HeaderItem>, IFilterable<String>, Serializable {

    //Vars
    HeaderItem header;
    /**
     * Set on every bind to the most recently bound view's context and holder; the checkbox
     * listener uses them, so it acts on whichever row was bound last.
     */
    Context mContext;
    BulbViewHolder mHolder;
    MBLight light;
    MBLightService ls;
    /**
     * One shared listener instance, so the dialog buttons can detach it and then reattach the same
     * object.
     */
    private final CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

            // With no light there is nothing to select, so the checkbox change is ignored and the
            // service is left unchanged.
            if (light != null) {
                //Warn the user about hue limits
                final LightDJSharedPreferences sp = LightDJSharedPreferences.getInstance(mContext);
                boolean warnUser = sp.getShouldShowHueLimitWarning();

                // Runs whenever any entertainment group is selected, whether the box was checked
                // or unchecked, because ordered lights and entertainment areas cannot be used
                // together.
                if(ls.getSelectedEntGroups(false).size() > 0){
                    AlertDialog.Builder alert = new AlertDialog.Builder(mContext)
                            .setTitle("Clear Entertainment Areas?")
                            .setMessage("Entertainment areas are incompatible with ordered lights. Would you like to clear the entertainment areas?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //Update the ent areas

                                    ls.clearSavedEntGroups();
                                    // Applies the requested state only after the groups are
                                    // cleared, so the saved group list and the light array are
                                    // rebuilt from the new selection.
                                    ls.setLightSelected(light, isChecked);
                                    setDraggable(isChecked);

                                    //Show or hide the drag handle
                                    if (isChecked)
                                        mHolder.mHandleView.setVisibility(View.VISIBLE);
                                    else
                                        mHolder.mHandleView.setVisibility(View.INVISIBLE);

                                    ls.updateSavedEntGroupsFromList();
                                    ls.updateSavedLightArray();
                                    ls.createLightConfigDatabase();
                                    // Replaces the adapter's data with the rebuilt list, which
                                    // rebinds the rows with their new checked state.
                                    mHolder.refreshList(ls.getDatabaseList());
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //Don't change anything
                                    mHolder.bulbEnabledBox.setOnCheckedChangeListener(null);//Set so we don't loop infinitely
                                    // Puts the box back to its previous state with the listener
                                    // detached; otherwise setChecked would run this listener again
                                    // and show the dialog again.
                                    mHolder.bulbEnabledBox.setChecked(!isChecked);
                                    mHolder.bulbEnabledBox.setOnCheckedChangeListener(changeListener);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert);
                    alert.show();
                }
                else if (isChecked && warnUser && ls.isHueConnected() && ls.getSortedLightArray(false).size() >= 10) {

                    // Shown only when checking, when the warning flag is still on, when Hue is
                    // connected and when the service's sorted light array already has 10 or more
                    // entries. For example, with 9 entries there is no dialog and the else branch
                    // applies the selection at once.
                    AlertDialog.Builder alert = new AlertDialog.Builder(mContext)
                            .setTitle("Legacy Hue Effects")
                            .setMessage("Selecting ordered lights requires using the legacy Hue effects. These effects may perform poorly with groups of more than 10 lights or at high tempo. Using an Entertainment Area is highly recommended.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //Make the light selected
                                    ls.setLightSelected(light, true);
                                    setDraggable(true);

                                    //Set the drag handle visible
                                    mHolder.mHandleView.setVisibility(View.VISIBLE);

                                    // Same order as the plain path: save the array, rebuild the
                                    // database, then refresh the list from it.
                                    ls.updateSavedLightArray();
                                    ls.createLightConfigDatabase();
                                    mHolder.refreshList(ls.getDatabaseList());
                                }
                            })
                            .setNeutralButton("Don't remind me", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //Make the light selected
                                    ls.setLightSelected(light, true);
                                    setDraggable(true);

                                    //Set the drag handle visible
                                    mHolder.mHandleView.setVisibility(View.VISIBLE);

                                    // Identical to the OK button, except that it also turns the
                                    // warning flag off.
                                    ls.updateSavedLightArray();
                                    ls.createLightConfigDatabase();
                                    mHolder.refreshList(ls.getDatabaseList());

                                    //Don't warn about high hue counts again
                                    sp.setShouldShowHueLimitWarning(false);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //Don't change anything
                                    mHolder.bulbEnabledBox.setOnCheckedChangeListener(null);//Set so we don't loop infinitely
                                    // Unchecks without notifying; this branch is reached only on a
                                    // check, so false is the previous state.
                                    mHolder.bulbEnabledBox.setChecked(false);
                                    mHolder.bulbEnabledBox.setOnCheckedChangeListener(changeListener);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert);
                    alert.show();
                }
                else {
                    //Make the light selected
                    ls.setLightSelected(light, isChecked);
                    // Only selected lights may be dragged to change their order; the handle is
                    // made invisible rather than gone, so the row layout does not shift.
                    setDraggable(isChecked);

                    //Show or hide the drag handle
                    if (isChecked)
                        mHolder.mHandleView.setVisibility(View.VISIBLE);
                    else
                        mHolder.mHandleView.setVisibility(View.INVISIBLE);

                    ls.updateSavedLightArray();
                    ls.createLightConfigDatabase();

                    // Refreshes from the rebuilt database so the row positions match the new order
                    // of selected lights.
                    mHolder.refreshList(ls.getDatabaseList());
                }
            }

        }
    };

    /**
     * Defaults to draggable, but each bind resets this from the light's selected state.
     */
    private BulbItem(String id) {
        super(id);
        setDraggable(true);
        setSwipeable(false);
    }

    /**
     * The light may be null. The checkbox listener then does nothing, and a bind shows the row as
     * unselected.
     */
    public BulbItem(String id, MBLight light, HeaderItem header, MBLightService ls) {
        // The service is stored here and used by every checkbox change, so it must be non-null for
        // rows that have a light.
        this(id);
        this.light = light;
        this.header = header;
        this.ls = ls;
    }

    public MBLight getLight() {
        return light;
    }

    public void setLight(MBLight light) {
        this.light = light;
    }

    @Override
    public HeaderItem getHeader() {
        return header;
    }

    @Override
    public void setHeader(HeaderItem header) {
        this.header = header;
    }

    @Override
    public BulbViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new BulbViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(final FlexibleAdapter<IFlexible> adapter, final BulbViewHolder holder, int position, List<Object> payloads) {
        // Binding runs before any checkbox event for this row, because the listener is attached
        // only here; this is what keeps mHolder and mContext valid when the listener fires.
        Context context = holder.itemView.getContext();
        mHolder = holder;
        mContext = context;
        // An empty payload list means a full bind, so the background is rebuilt; partial rebinds
        // keep the existing drawable.
        if (payloads.size() == 0) {
            Drawable drawable = DrawableUtils.getSelectableBackgroundCompat(
 /*Default*/    Color.BLACK,
 /*Pressed*/    Color.parseColor("#222222"),
                    DrawableUtils.getColorControlHighlight(context));
            // The same drawable goes on both the whole row and the front view, so the pressed
            // colour shows whichever one is touched.
            DrawableUtils.setBackgroundCompat(holder.itemView, drawable);
            DrawableUtils.setBackgroundCompat(holder.frontView, drawable);
        }

        // While a filter is active, the text is shown highlighted. The checkbox and handle are
        // always refreshed.
        if (adapter.hasFilter()) {
            // The current filter text is passed to highlightWords, which sets the text on the view
            // itself.
            String filter = adapter.getFilter(String.class);
            FlexibleUtils.highlightWords(holder.mTitle, getName(), filter);
            FlexibleUtils.highlightWords(holder.mSubtitle, getSubtitle(), filter);
        } else {
            holder.mTitle.setText(getName());
            holder.mSubtitle.setText(getSubtitle());
        }

        //Display if the light is enabled
        holder.light = getLight();
        if (holder.bulbEnabledBox != null) {
            // A null light is shown as unselected.
            boolean selected = light != null && light.isSelected();
            //Clear the listener first
            holder.bulbEnabledBox.setOnCheckedChangeListener(null);
            holder.bulbEnabledBox.setChecked(selected);
            // The listener was removed before setChecked so that restoring the state would not
            // open dialogs or rewrite the service; it is put back only after that.
            holder.bulbEnabledBox.setOnCheckedChangeListener(changeListener);

            //Set the drag property
            setDraggable(selected);

            //Show or hide the drag handle
            if (selected)
                holder.mHandleView.setVisibility(View.VISIBLE);
            else
                holder.mHandleView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean filter(String constraint) {
        // Splits the constraint on runs of commas and spaces and matches when the lowercased name
        // contains any one piece. For example, "desk, lamp" gives ["desk", "lamp"], and the name
        // "Desk Light" matches on "desk". An empty constraint, or one that starts with a
        // separator, produces an empty piece, which every name contains.
        for (String subConstraint : constraint.split("([, ]+)"))
            if (getName().toLowerCase().contains(subConstraint)
                    )
                return true;
        return false;
    }

    @Override
    public String toString() {
        return "BulbItem[" + super.toString() + "]";
    }

    @Override
    public int getLayoutRes() {
        // Layout that provides the title, subtitle, checkbox, handle and the front and rear views
        // that the holder looks up.
        return R.layout.recycler_bulb_item;
    }

    /**
     * Provide a reference to the views for each data item.
     * <p>Complex data labels may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder.
     */
    static final class BulbViewHolder extends FlexibleViewHolder {

        Context mContext;
        boolean swiped = false;
        TextView mTitle;
        TextView mSubtitle;
        CheckBox bulbEnabledBox;
        ImageView mHandleView;
        View frontView;
        View rearLeftView;
        View rearRightView;
        MBLight light;

        /**
         * Looks up every child view once; the bind code uses these fields directly and assumes
         * they are present in the layout.
         */
        BulbViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            mContext = view.getContext();
            mTitle = (TextView) view.findViewById(R.id.title);
            mSubtitle = (TextView) view.findViewById(R.id.subtitle);
            bulbEnabledBox = (CheckBox) view.findViewById(R.id.bulbEnabledBox);
            mHandleView = (ImageView) view.findViewById(R.id.row_handle);
            // Goes through the override below, so the handle is hidden if the adapter has handle
            // dragging turned off.
            setDragHandleView(mHandleView);
            frontView = view.findViewById(R.id.front_view);
            rearLeftView = view.findViewById(R.id.rear_left_view);
            rearRightView = view.findViewById(R.id.rear_right_view);
        }

        /**
         * Requires the holder's adapter to be a ComplexLightConfigAdapter, because the cast fails
         * for any other adapter.
         */
        protected void refreshList(List<AbstractFlexibleItem> dataSet) {
            ((ComplexLightConfigAdapter) mAdapter).updateDataSet(dataSet,true);
        }

        @Override
        protected void setDragHandleView(@NonNull View dragView) {
            // Registers the handle with the adapter only when handle dragging is enabled;
            // otherwise the handle is just made invisible.
            if (mAdapter.isHandleDragEnabled()) {
                dragView.setVisibility(View.VISIBLE);
                super.setDragHandleView(dragView);
            } else {
                dragView.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Sleeping and calling the service happen on a new thread so the 500 ms pause does not
         * block the UI thread.
         */
        @Override
        public void onClick(View view) {

            //Identify the bulb
            Thread t = new Thread(new Runnable() {
                // Uses the application context because the thread can outlive the view's context.
                public void run() {

                    //Stop anything that's playing
                    LightDJApplication lightDJContext = (LightDJApplication) mContext.getApplicationContext();
                    PlayService ps = lightDJContext.getPlayService();
                    if (ps != null)
                        ps.stopEverything(true);

                    //Wait 500ms before identifying
                    try {
                        // The pause gives stopEverything time to take effect before the identify
                        // command is sent.
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        // An interrupted sleep is logged, and identification still goes ahead.
                        Log.v("BulbItem", "Couldn't sleep");
                    }

                    //Identify this light
                    MBLightService lightService = lightDJContext.getLightService();
                    if (lightService != null) {
                        // Identifies the light stored on the holder at the last bind, which can be
                        // null.
                        lightService.identifyLight(light);
                    }

                }
            });
            t.start();

            // Runs right away, without waiting for the identify thread to finish.
            super.onClick(view);
        }

        @Override
        public boolean onLongClick(View view) {
            return super.onLongClick(view);
        }

        @Override
        public void toggleActivation() {
            super.toggleActivation();
        }

        @Override
        public float getActivationElevation() {
            // Elevation of 4 dp, converted to pixels for the current screen density.
            return Utils.dpToPx(itemView.getContext(), 4f);
        }

        @Override
        protected boolean shouldActivateViewWhileSwiping() {
            return false;
        }

        @Override
        protected boolean shouldAddSelectionInActionMode() {
            return false;
        }

        @Override
        public View getFrontView() {
            return frontView;
        }

        @Override
        public View getRearLeftView() {
            return rearLeftView;
        }

        @Override
        public View getRearRightView() {
            return rearRightView;
        }

        @Override
        public void scrollAnimators(@NonNull List<Animator> animators, int position, boolean isForward) {
            // [ITEM ANIMATION] Scroll Animators: selected items from the right, others from the left
            // Only if RecyclerView is LinearLayoutManager
            if (!(mAdapter.getRecyclerView().getLayoutManager() instanceof GridLayoutManager) &&
                    !(mAdapter.getRecyclerView().getLayoutManager() instanceof StaggeredGridLayoutManager)) {
                // In a linear list, selected rows slide in from the right and all others from the
                // left.
                if (mAdapter.isSelected(position))
                    AnimatorHelper.slideInFromRightAnimator(animators, itemView, mAdapter.getRecyclerView(), 0.5f);
                else
                    AnimatorHelper.slideInFromLeftAnimator(animators, itemView, mAdapter.getRecyclerView(), 0.5f);
            }
            // [ANIMATORS HELPERS] AnimatorHelper: Items from alternate sides
            else {
                // In a grid, rows alternate: odd positions such as 3 enter from the right, and
                // even positions such as 4 enter from the left.
                if (position % 2 != 0)
                    AnimatorHelper.slideInFromRightAnimator(animators, itemView, mAdapter.getRecyclerView(), 0.5f);
                else
                    AnimatorHelper.slideInFromLeftAnimator(animators, itemView, mAdapter.getRecyclerView(), 0.5f);
            }
        }

        @Override
        public void onItemReleased(int position) {
            // Records whether this release ended a swipe, before the release is passed on to the
            // base class.
            swiped = mActionState == ItemTouchHelper.ACTION_STATE_SWIPE;
            super.onItemReleased(position);
        }

    }
}
