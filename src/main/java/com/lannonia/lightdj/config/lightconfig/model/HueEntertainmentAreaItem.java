/*
 * Represents one Hue entertainment area as a checkable row in a FlexibleAdapter list, placed under
 * a HeaderItem section. Binding fills the title and subtitle, highlighting them while a filter is
 * active, and sets the checkbox from the group's isSelected state. Checkbox changes go to
 * changeListener, which records the selection in the MBLightService, saves it and rebuilds the
 * light config database. The listener asks before clearing ordered lights and refuses an area that
 * canAddEntertainmentArea rejects. mContext and mHolder are set only by bindViewHolder, so a bind
 * must happen before the listener can run.
 */
package com.lannonia.lightdj.config.lightconfig.model;

import android.animation.Animator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.lannonia.lightdj.LightDJApplication;
import com.lannonia.lightdj.MBLightGroup;
import com.lannonia.lightdj.MBLightService;
import com.lannonia.lightdj.PlayService;
import com.lannonia.lightdj.R;
import com.lannonia.lightdj.config.utils.Utils;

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

public class HueEntertainmentAreaItem extends AbstractItem<HueEntertainmentAreaItem.EntGroupViewHolder> implements ISectionable<HueEntertainmentAreaItem.EntGroupViewHolder, HeaderItem>, IFilterable<String>, Serializable {

    /**
     * The area this row shows; its isSelected state sets the checkbox, and while it is null the
     * listener ignores all changes.
     */
    MBLightGroup group;

    /**
     * Context and holder from the most recent bind; the listener's dialogs and checkbox resets act
     * on whichever holder was bound last.
     */
    Context mContext;
    EntGroupViewHolder mHolder;

    HeaderItem header;
    MBLightService ls;

    /**
     * Picks one of three paths: ordered lights exist, adding a further area, or a plain change
     * that is saved directly.
     */
    private final CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            if(group != null) {
                // If the saved ordered-light list is not empty, every toggle, on or off, first
                // asks to clear it. isChecked is final so the dialog callbacks can read it later.
                if(ls.getSortedLightArray(false).size() > 0) {
                    // warn user

                    new AlertDialog.Builder(mContext, R.style.AlertDialogStyle)
                            .setTitle("Clear Ordered Lights?")
                            .setMessage("Entertainment areas are incompatible with ordered lights. Would you like to clear the ordered lights?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Order matters: clear the ordered lights, record the new
                                    // selection, save the groups and the now empty light array,
                                    // then rebuild the database so the list built from it reflects
                                    // both changes.
                                    ls.clearSavedLightArray();
                                    ls.setGroupSelected(group, isChecked);
                                    ls.updateSavedEntGroupsFromList();
                                    ls.updateSavedLightArray();

                                    ls.createLightConfigDatabase();
                                    // Replaces the adapter's items with the rebuilt database list
                                    // so every row shows the cleared lights; the other paths do
                                    // not refresh the list.
                                    mHolder.refreshList(ls.getDatabaseList());
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The listener is detached while the box is reset to its
                                    // previous state, so setChecked does not call onCheckedChanged
                                    // again and reopen the dialog. It is reattached so later taps
                                    // still work.
                                    mHolder.groupEnabledBox.setOnCheckedChangeListener(null);
                                    mHolder.groupEnabledBox.setChecked(!isChecked);
                                    mHolder.groupEnabledBox.setOnCheckedChangeListener(changeListener);
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Back or a tap outside answers No.
                                    mHolder.groupEnabledBox.setOnCheckedChangeListener(null);
                                    mHolder.groupEnabledBox.setChecked(!isChecked);
                                    mHolder.groupEnabledBox.setOnCheckedChangeListener(changeListener);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                } else if(ls.getSelectedEntGroups(false).size() > 0 && isChecked) {
                    // check if you can add it, if you can't flash warning

                    if(ls.canAddEntertainmentArea(group)) {
                        ls.setGroupSelected(group, isChecked);
                        ls.updateSavedEntGroupsFromList();
                        ls.createLightConfigDatabase();
                    } else {
                        // The box is forced back to unchecked with the listener detached, so
                        // nothing is saved and no second dialog opens; then the reason is shown.
                        mHolder.groupEnabledBox.setOnCheckedChangeListener(null);
                        mHolder.groupEnabledBox.setChecked(false);
                        mHolder.groupEnabledBox.setOnCheckedChangeListener(changeListener);
                        new AlertDialog.Builder(mContext, R.style.AlertDialogStyle)
                                .setTitle("Cannot add Entertainment Area")
                                .setMessage("Only 1 Hue Entertainment area per bridge may be included. To control multiple Hue Entertainment areas at once add more bridges to your setup.")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // do nothing
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                } else {
                    // Unchecking, or checking the first area, needs no prompt: the selection is
                    // saved and the database rebuilt.
                    ls.setGroupSelected(group, isChecked);
                    ls.updateSavedEntGroupsFromList();
                    ls.createLightConfigDatabase();
                }
            }
        }
    };

    /**
     * Rows of this type can be neither dragged nor swiped.
     */
    private HueEntertainmentAreaItem(@NonNull String id) {
        super(id);
        setDraggable(false);
        setSwipeable(false);
    }

    /**
     * ls must be non-null because the listener calls it on every change; header places the row in
     * its section.
     */
    public HueEntertainmentAreaItem(@NonNull String id, MBLightGroup group, HeaderItem header, MBLightService ls) {
        this(id);
        this.group = group;
        this.header = header;
        this.ls = ls;
    }

    public MBLightGroup getGroup(){
        return group;
    }

    public void setGroup(MBLightGroup group) {
        this.group = group;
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
    public int getLayoutRes() {
        return R.layout.recycler_entarea_item;
    }


    @Override
    public EntGroupViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new EntGroupViewHolder(view, adapter);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, final EntGroupViewHolder holder, int position, List<Object> payloads) {
        Context context = holder.itemView.getContext();

        // Save context for changeListener
        mContext = context;
        mHolder = holder;

        // An empty payload list means a full bind rather than a partial update, so the background
        // is only built then. It is a selectable background made from black, grey_900 and the
        // theme's highlight colour.
        if (payloads.size() == 0) {
            Drawable drawable = DrawableUtils.getSelectableBackgroundCompat(
                    Color.BLACK, ResourcesCompat.getColor(context.getResources(), R.color.grey_900, null),
                    DrawableUtils.getColorControlHighlight(context));
            DrawableUtils.setBackgroundCompat(holder.itemView, drawable);
            DrawableUtils.setBackgroundCompat(holder.frontView, drawable);
        }
        // While a filter is active, the texts are drawn highlighted. holder.group and the
        // checkbox are set on every bind.
        if (adapter.hasFilter()) {
            String filter = adapter.getFilter(String.class);
            FlexibleUtils.highlightWords(holder.mTitle, this.getName(), filter);
            FlexibleUtils.highlightWords(holder.mSubtitle, this.getSubtitle(), filter);
        } else {
            holder.mTitle.setText(this.getName());
            holder.mSubtitle.setText(this.getSubtitle());
        }

        // Gives the holder its own reference to the group, which onClick uses to identify it.
        holder.group = this.getGroup();

        if (holder.groupEnabledBox != null) {
            // group is read here without a null check, so it must be set before the row is bound.
            boolean enabled = group.isSelected();
            // The listener is detached while the stored state is applied. A recycled holder's box
            // would otherwise fire a listener on setChecked and save or prompt for a change the
            // user never made.
            holder.groupEnabledBox.setOnCheckedChangeListener(null);
            holder.groupEnabledBox.setChecked(enabled);
            holder.groupEnabledBox.setOnCheckedChangeListener(changeListener);
        }
    }

    @Override
    public boolean filter(String constraint) {
        // Splits the constraint on runs of commas and spaces and matches when any term occurs in
        // the lower-cased name. Example: "kitchen, tv" gives "kitchen" and "tv", and the name
        // "Living TV" becomes "living tv", which contains "tv", so it matches. A constraint
        // starting with a comma or space yields an empty first term, which every name contains.
        String[] searchTerms = constraint.split("([, ]+)");

        String testString = this.getName().toLowerCase();

        for (String searchTerm : searchTerms) {
            if (testString.contains(searchTerm)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String toString() {
        return "HueEntertainmentAreaItem[" + super.toString() + "]";
    }

    /**
     * Holds the row's views and its group; swipe state is tracked through the FlexibleViewHolder
     * callbacks.
     */
    static final class EntGroupViewHolder extends FlexibleViewHolder {

        TextView mTitle;
        TextView mSubtitle;

        CheckBox groupEnabledBox;

        Context mContext;
        /**
         * Set on each bind; onClick reads it on a background thread.
         */
        MBLightGroup group;

        View frontView;
        View rearLeftView;
        View rearRightView;

        /**
         * True when the last release ended a swipe rather than a drag; set only in onItemReleased.
         */
        boolean swiped = false;

        EntGroupViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            mContext = view.getContext();
            mTitle = view.findViewById(R.id.title);
            mSubtitle = view.findViewById(R.id.subtitle);
            groupEnabledBox = view.findViewById(R.id.groupEnabledBox);

            frontView = view.findViewById(R.id.front_view);
            rearLeftView = view.findViewById(R.id.rear_left_view);
            rearRightView = view.findViewById(R.id.rear_right_view);
        }

        /**
         * Hands the whole list to the adapter; true asks it to animate the change.
         */
        protected void refreshList(List<AbstractFlexibleItem> items) {
            mAdapter.updateDataSet(items, true);
        }

        @Override
        protected void setDragHandleView(@NonNull View view) {
            // The handle view is shown and registered only when the adapter allows handle
            // dragging; otherwise it is hidden so it takes no space.
            if (mAdapter.isHandleDragEnabled()) {
                view.setVisibility(View.VISIBLE);
                super.setDragHandleView(view);
            } else {
                view.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View view) {
            // Playback is stopped, then after a 500 ms pause the light service identifies this
            // group. This runs off the UI thread so the sleep does not freeze the screen.
            // super.onClick runs at once, without waiting for the thread.
            Thread thread = new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Assumes the application object is a LightDJApplication; either
                            // service may be null, so each is checked before use.
                            LightDJApplication app = (LightDJApplication) mContext.getApplicationContext();
                            PlayService ps = app.getPlayService();
                            if(ps != null) {
                                ps.stopEverything();
                            }
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                Log.v("HueEntAreaItem", "Couldn't sleep");
                            }
                            MBLightService ls = app.getLightService();
                            if(ls != null) {
                                ls.identifyHueEntGroup(group);
                            }
                        }
                    }
            );
            thread.start();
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
            // Raises the activated row by 4 dp, converted to pixels for this device.
            return Utils.dpToPx(itemView.getContext(), 4f);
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

        /**
         * Animates the item while scrolling.
         *
         * @param animators        the list containing all Animators
         * @param position         the position of the current item
         * @param isForward        the scroll direction, true for down, false for up
         */
        @Override
        public void scrollAnimators(@NonNull List<Animator> animators, int position, boolean isForward) {
            //This is the way to provide different animation to each Item based on its position
            if (!(mAdapter.getRecyclerView().getLayoutManager() instanceof GridLayoutManager) &&
                    !(mAdapter.getRecyclerView().getLayoutManager() instanceof StaggeredGridLayoutManager)) {
                // In a linear list the direction follows selection: selected rows slide in from
                // the right, others from the left.
                if (mAdapter.isSelected(position)) {
                    AnimatorHelper.slideInFromRightAnimator(animators, itemView, mAdapter.getRecyclerView(), 0.5f);
                } else {
                    AnimatorHelper.slideInFromLeftAnimator(animators, itemView, mAdapter.getRecyclerView(), 0.5f);
                }
            } else if (position % 2 != 0) {
                // In a grid the column parity decides: position 3 slides in from the right and
                // position 4 from the left.
                AnimatorHelper.slideInFromRightAnimator(animators, itemView, mAdapter.getRecyclerView(), 0.5f);
            } else {
                AnimatorHelper.slideInFromLeftAnimator(animators, itemView, mAdapter.getRecyclerView(), 0.5f);
            }
        }

        @Override
        protected boolean shouldAddSelectionInActionMode() {
            // Returning false keeps this row from being added to the selection while action mode
            // is active.
            return false;
        }

        @Override
        protected boolean shouldActivateViewWhileSwiping() {
            return false;
        }

        @Override
        public void onItemReleased(int position) {
            // The state is read before super.onItemReleased runs, while mActionState still holds
            // the gesture that just ended.
            swiped = mActionState == ItemTouchHelper.ACTION_STATE_SWIPE;

            super.onItemReleased(position);
        }
    }
}
