/*
 * Presents one entertainment-area light group as a FlexibleAdapter row with a title, a subtitle
 * and a checkbox that selects the group in the MBLightService. bindViewHolder fills the holder and
 * also stores the context and holder in the item; the checkbox listener later uses them to show
 * dialogs, revert the box and refresh the list. Tapping the row stops playback through the
 * application's PlayService, waits half a second on a background thread and then asks the light
 * service to identify the group. Checking the box may first ask to clear ordered lights, or be
 * refused when canAddEntertainmentArea rejects the group.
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
import android.widget.TextView;

import com.lannonia.lightdj.LightDJApplication;
import com.lannonia.lightdj.MBLightGroup;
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

public class HueEntertainmentAreaItem extends AbstractItem<HueEntertainmentAreaItem.EntGroupViewHolder>
        implements ISectionable<HueEntertainmentAreaItem.EntGroupViewHolder, HeaderItem>, IFilterable<String>, Serializable {

    /**
     * The group this row shows and toggles. bindViewHolder reads its selected state whenever the
     * checkbox exists, so it must be non-null by the first bind.
     */
    MBLightGroup group;

    HeaderItem header;
    /**
     * Set on every bind and used as the owner of the listener's dialogs, so it is null until the
     * item has been bound once.
     */
    Context mContext;

    /**
     * Light service used only by the checkbox listener; the row's tap handler fetches its own from
     * the application instead.
     */
    MBLightService ls;

    /**
     * Most recently bound holder. The listener reverts its checkbox and calls its refreshList, so
     * those actions act on whichever view last showed this item.
     */
    EntGroupViewHolder mHolder;

    /**
     * Rows of this type can be neither dragged nor swiped; the public constructor delegates here.
     */
    private HueEntertainmentAreaItem(String id) {
        super(id);
        setDraggable(false);
        setSwipeable(false);
    }

    public HueEntertainmentAreaItem(String id, MBLightGroup aGroup, HeaderItem header, MBLightService ls) {
       this(id);
        this.group = aGroup;
        this.header = header;
        this.ls = ls;
    }

    public MBLightGroup getGroup() {
        return group;
    }

    public void setGroup(MBLightGroup aGroup) {
        this.group = aGroup;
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

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, EntGroupViewHolder holder, final int position, List<Object> payloads) {
        mContext = holder.itemView.getContext();
        mHolder = holder;
        // An empty payload list means a full bind, so the background is rebuilt only then and
        // partial rebinds keep the existing drawable. The same drawable, built from black, a dark
        // grey and the theme's highlight colour, goes on both the item view and its front view.
        if (payloads.size() == 0) {
            Drawable drawable = DrawableUtils.getSelectableBackgroundCompat(
                    Color.BLACK, Color.parseColor("#222222"), DrawableUtils.getColorControlHighlight(mContext));
            DrawableUtils.setBackgroundCompat(holder.itemView, drawable);
            DrawableUtils.setBackgroundCompat(holder.frontView, drawable);
        }
        // While a filter is active, the title and subtitle are highlighted. The holder's group
        // and the checkbox state are set in both cases.
        if (adapter.hasFilter()) {
            String searched = adapter.getFilter(String.class);
            FlexibleUtils.highlightWords(holder.mTitle, getName(), searched);
            FlexibleUtils.highlightWords(holder.mSubtitle, getSubtitle(), searched);
        } else {
            holder.mTitle.setText(getName());
            holder.mSubtitle.setText(getSubtitle());
        }
        // The holder is a static nested class with no link to this item, so it keeps its own
        // reference for the tap handler.
        holder.group = getGroup();
        if(holder.groupEnabledBox != null)
        {
            boolean isEnabled = group.isSelected();
            // The listener is detached while the stored state is applied, so binding does not call
            // into the light service as if the user had ticked the box.
            holder.groupEnabledBox.setOnCheckedChangeListener(null);
            holder.groupEnabledBox.setChecked(isEnabled);
            holder.groupEnabledBox.setOnCheckedChangeListener(changeListener);
        }
    }

    /**
     * Splits the constraint at every run of commas and spaces, and matches if any piece is a
     * substring of the lowercased name; the pieces themselves are not lowercased. For example,
     * "desk, tv" gives ["desk", "tv"] and matches a name "TV Area". An empty constraint splits to
     * a single empty string, which matches every name.
     */
    @Override
    public boolean filter(String constraint) {
        String[] queries = constraint.split("([, ]+)");
        for (String query : queries)
            if (getName().toLowerCase().contains(query))
                return true;
        return false;
    }

    @Override
    public String toString() {
        return "HueEntertainmentAreaItem[" + super.toString() + "]";
    }



    /**
     * Provide a reference to the views for each data item Complex data labels may
     * need more than one view per item, and you provide access to all the views for
     * a data item in a view holder
     */
    static final class EntGroupViewHolder extends FlexibleViewHolder {
        /**
         * Copied from the item on each bind and passed to identifyHueEntGroup when the row is
         * tapped.
         */
        MBLightGroup group;
        TextView mTitle;
        TextView mSubtitle;
        CheckBox groupEnabledBox;
        Context mContext;
        View frontView;
        View rearLeftView;
        View rearRightView;
        /**
         * True when the last release ended a swipe rather than a drag; written in onItemReleased.
         */
        boolean swiped = false;


        /**
         * Views are looked up once per holder. findViewById returns null for ids missing from the
         * layout, which is why bindViewHolder checks the checkbox before using it.
         */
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
         * Replaces the whole adapter data set with the given list, passing true as the second
         * argument. The cast requires the holder's adapter to be a ComplexLightConfigAdapter.
         */
        protected void refreshList(List<AbstractFlexibleItem> list) {
            ((ComplexLightConfigAdapter)mAdapter).updateDataSet(list, true);
        }

       @Override
       protected void setDragHandleView(@NonNull View handleView) {
           // The drag handle is shown and registered with the base class only when handle dragging
           // is on; otherwise it is hidden and not registered.
           if (mAdapter.isHandleDragEnabled()) {
               handleView.setVisibility(View.VISIBLE);
               super.setDragHandleView(handleView);
           } else {
               handleView.setVisibility(View.GONE);
           }
       }

        @Override
        protected boolean shouldAddSelectionInActionMode() {
            return false;
        }

        @Override
        protected boolean shouldActivateViewWhileSwiping() {
            return false;
        }

        @Override
        public void onClick(View view) {
            // Each tap starts a new thread that stops all playback, waits 500 ms and then asks the
            // light service to identify this holder's group. If either service is absent, its step
            // is skipped.
            Runnable r = new Runnable() {
                public void run() {
                    LightDJApplication app = (LightDJApplication) mContext.getApplicationContext();
                    PlayService ps = app.getPlayService();

                    if (ps != null) {
                        ps.stopEverything();
                    }
                    // An interrupted sleep is only logged; the identify step still runs.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Log.v("HueEntAreaItem", "Couldn't sleep");
                    }

                    MBLightService ls = app.getLightService();
                    if (ls != null) {
                        ls.identifyHueEntGroup(group);
                    }
                }
            };
            Thread t = new Thread(r);
            // start() executes the runnable on a background thread, so the stop, the 500 ms
            // sleep and the identify call do not block the UI thread.
            t.start();
            // Runs right after start() without waiting for the thread, so the base class handles
            // the click on the UI thread while identification proceeds.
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
        public void onItemReleased(int position) {
            // Recorded before the base class handles the release.
            swiped = mActionState == ItemTouchHelper.ACTION_STATE_SWIPE;
            super.onItemReleased(position);
        }

        @Override
        public float getActivationElevation() {
            // Raised elevation of 4 dp, converted to pixels for the current display by
            // Utils.dpToPx.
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

        @Override
        public void scrollAnimators(@NonNull List<Animator> animators, int position, boolean isForward) {
            // In grid layouts the side alternates by position parity: position 3 slides in from
            // the right and position 4 from the left. In other layouts, selected rows come from
            // the right and the rest from the left.
            if (mAdapter.getRecyclerView().getLayoutManager() instanceof GridLayoutManager ||
                    mAdapter.getRecyclerView().getLayoutManager() instanceof StaggeredGridLayoutManager) {
                if (position % 2 != 0) {
                    AnimatorHelper.slideInFromRightAnimator(animators, itemView, mAdapter.getRecyclerView(), 0.5f);
                } else {
                    AnimatorHelper.slideInFromLeftAnimator(animators, itemView, mAdapter.getRecyclerView(), 0.5f);
                }
            } else {
                if (mAdapter.isSelected(position)) {
                    AnimatorHelper.slideInFromRightAnimator(animators, itemView, mAdapter.getRecyclerView(), 0.5f);
                } else {
                    AnimatorHelper.slideInFromLeftAnimator(animators, itemView, mAdapter.getRecyclerView(), 0.5f);
                }
            }
        }
    }

    /**
     * Applies a checkbox change to the light service in one of three ways. With ordered lights
     * saved, a dialog asks to clear them first, and only Yes changes the selection. Otherwise,
     * checking while an area is already selected succeeds only when canAddEntertainmentArea allows
     * the group. The remaining cases, unchecking or checking the first area, are applied at once.
     * A null group leaves the service untouched and the box as clicked.
     */
    private final CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            if(group != null)
            {
                // Only whether getSortedLightArray(false) is non-empty matters here. While the
                // dialog is open, the box already shows the new state but nothing has been saved.
                if(ls.getSortedLightArray(false).size() > 0)
                {
                    new AlertDialog.Builder(mContext)
                            .setTitle("Clear Ordered Lights?")
                            .setMessage("Entertainment areas are incompatible with ordered lights. Would you like to clear the ordered lights?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Order matters: the ordered lights are cleared before the
                                    // selection changes, then both update calls run.
                                    // createLightConfigDatabase runs before getDatabaseList is
                                    // read to refresh the holder's list.
                                    ls.clearSavedLightArray();
                                    ls.setGroupSelected(group, isChecked);
                                    ls.updateSavedEntGroupsFromList();
                                    ls.updateSavedLightArray();
                                    ls.createLightConfigDatabase();

                                    mHolder.refreshList(ls.getDatabaseList() );
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                // Declining restores the box's previous state. The listener is
                                // detached so the revert does not re-enter this method.
                                public void onClick(DialogInterface dialog, int which) {
                                    // revert the checkbox without triggering this listener again
                                    mHolder.groupEnabledBox.setOnCheckedChangeListener(null);
                                    mHolder.groupEnabledBox.setChecked(!isChecked);
                                    mHolder.groupEnabledBox.setOnCheckedChangeListener(changeListener);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
                else
                if(ls.getSelectedEntGroups(false).size() > 0 && isChecked) {

                    // Reached only when an area is already selected and the box was just checked,
                    // for example when ticking a second area. Unchecking skips to the last branch.
                    if(ls.canAddEntertainmentArea(group))
                    {
                        ls.setGroupSelected(group, isChecked);
                        ls.updateSavedEntGroupsFromList();
                        ls.createLightConfigDatabase();
                    }
                    else
                    {
                        // Reverting with the listener attached would re-enter this method with
                        // isChecked false and reach the last branch, which calls
                        // setGroupSelected(group, false). Detaching the listener avoids that
                        // write.
                        mHolder.groupEnabledBox.setOnCheckedChangeListener(null);
                        mHolder.groupEnabledBox.setChecked(false);
                        mHolder.groupEnabledBox.setOnCheckedChangeListener(changeListener);

                        new AlertDialog.Builder(mContext)
                                .setTitle("Cannot add Entertainment Area")
                                .setMessage("Only 1 Hue Entertainment area per bridge may be included. To control multiple Hue Entertainment areas at once add more bridges to your setup.")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    // The dialog only informs; the box was already reverted above.
                                    public void onClick(DialogInterface dialog, int which) {
                                        // do nothing
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                }
                else {
                    // Covers unchecking, and checking when no area is selected yet. This branch
                    // does not refresh the list.
                    ls.setGroupSelected(group, isChecked);
                    ls.updateSavedEntGroupsFromList();
                    ls.createLightConfigDatabase();
                }
            }
        }
    };


}
