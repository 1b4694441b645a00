/*
 * Presents one Nanoleaf connection as a draggable FlexibleAdapter row with a title, a subtitle and
 * a checkbox that marks the connection selected in the MBLightService. bindViewHolder copies the
 * connection and its selected state into the holder and attaches the item's checkbox listener.
 * That listener writes the change, saves the Nanoleaf list and rebuilds the light configuration
 * database with no confirmation step. Tapping the row stops playback through the application's
 * PlayService, waits half a second on a background thread and then asks the light service to
 * identify the connection.
 */
package com.lannonia.lightdj.lightconfig.model;

import android.animation.Animator;
import android.content.Context;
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
import com.lannonia.lightdj.MBLightService;
import com.lannonia.lightdj.PlayService;
import com.lannonia.lightdj.R;
import com.lannonia.lightdj.lightconfig.ComplexLightConfigAdapter;
import com.lannonia.lightdj.lightconfig.utils.Utils;
import com.lannonia.lightdj.nanoleaf.NanoleafConnection;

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

public class NanoleafItem extends AbstractItem<NanoleafItem.NanoleafViewHolder>
        implements ISectionable<NanoleafItem.NanoleafViewHolder, HeaderItem>, IFilterable<String>, Serializable {

    /**
     * The connection this row shows. bindViewHolder reads its selected state whenever the checkbox
     * exists, so it must be non-null by the first bind.
     */
    NanoleafConnection nanoleaf;

    HeaderItem header;
    Context mContext;

    /**
     * Receives every checkbox change for this row.
     */
    MBLightService ls;

    NanoleafViewHolder mHolder;

    /**
     * Unlike entertainment-area rows, these rows may be dragged; swiping stays off.
     */
    private NanoleafItem(String id) {
        super(id);
        setDraggable(true);
        setSwipeable(false);
    }

    public NanoleafItem(String id, NanoleafConnection ng, HeaderItem header, MBLightService ls) {
       this(id);
        this.nanoleaf = ng;
        this.header = header;
        this.ls = ls;
    }

    public NanoleafConnection getNanoleaf() {
        return nanoleaf;
    }

    public void setNanoleaf(NanoleafConnection ng) {
        this.nanoleaf = ng;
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
        return R.layout.recycler_nanoleaf_item;
    }

    @Override
    public NanoleafViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new NanoleafViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, NanoleafViewHolder holder, final int position, List<Object> payloads) {
        mContext = holder.itemView.getContext();
        mHolder = holder;
        // A full bind (empty payloads) rebuilds the background drawable for the item and front
        // views; partial rebinds keep it.
        if (payloads.size() == 0) {
            Drawable drawable = DrawableUtils.getSelectableBackgroundCompat(
                    Color.BLACK, Color.parseColor("#222222"), DrawableUtils.getColorControlHighlight(mContext));
            DrawableUtils.setBackgroundCompat(holder.itemView, drawable);
            DrawableUtils.setBackgroundCompat(holder.frontView, drawable);
        }
        // While a filter is active, the title and subtitle are highlighted. The holder's
        // connection and the checkbox state are set in both cases.
        if (adapter.hasFilter()) {
            String searched = adapter.getFilter(String.class);
            FlexibleUtils.highlightWords(holder.mTitle, getName(), searched);
            FlexibleUtils.highlightWords(holder.mSubtitle, getSubtitle(), searched);
        } else {
            holder.mTitle.setText(getName());
            holder.mSubtitle.setText(getSubtitle());
        }
        // The static holder cannot reach this item, so it keeps its own reference for the tap
        // handler.
        holder.nanoleaf = getNanoleaf();
        if(holder.nanoleafEnabledBox != null)
        {
            boolean isEnabled = nanoleaf.isSelected();
            // Detaching the listener while restoring state keeps the bind from calling
            // setNanoleafSelected and rebuilding the database.
            holder.nanoleafEnabledBox.setOnCheckedChangeListener(null);
            holder.nanoleafEnabledBox.setChecked(isEnabled);
            holder.nanoleafEnabledBox.setOnCheckedChangeListener(changeListener);
        }
    }

    @Override
    public boolean filter(String constraint) {
        // Matches when any piece of the constraint, split at runs of commas and spaces, is a
        // substring of the lowercased name. For example, "shapes,desk" gives ["shapes", "desk"].
        // An empty constraint yields one empty piece and matches every name.
        String[] queries = constraint.split("([, ]+)");
        for (String query : queries)
            if (getName().toLowerCase().contains(query))
                return true;
        return false;
    }

    @Override
    public String toString() {
        return "NanoleafItem[" + super.toString() + "]";
    }



    /**
     * Provide a reference to the views for each data item Complex data labels may
     * need more than one view per item, and you provide access to all the views for
     * a data item in a view holder
     */
    static final class NanoleafViewHolder extends FlexibleViewHolder {
        /**
         * Passed to identifyNanoleaf when the row is tapped; refreshed on each bind.
         */
        NanoleafConnection nanoleaf;
        TextView mTitle;
        TextView mSubtitle;
        CheckBox nanoleafEnabledBox;
        Context mContext;
        View frontView;
        View rearLeftView;
        View rearRightView;
        boolean swiped = false;


        /**
         * Ids missing from the layout leave their fields null; bindViewHolder tolerates that only
         * for the checkbox.
         */
        NanoleafViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            mContext = view.getContext();
            mTitle = view.findViewById(R.id.title);
            mSubtitle = view.findViewById(R.id.subtitle);
            nanoleafEnabledBox = view.findViewById(R.id.nanoleafEnabledBox);
            frontView = view.findViewById(R.id.front_view);
            rearLeftView = view.findViewById(R.id.rear_left_view);
            rearRightView = view.findViewById(R.id.rear_right_view);
        }

        /**
         * Replaces the adapter's whole data set, passing true as the second argument. The adapter
         * must be a ComplexLightConfigAdapter for the cast to succeed.
         */
        protected void refreshList(List<AbstractFlexibleItem> list) {
            ((ComplexLightConfigAdapter)mAdapter).updateDataSet(list, true);
        }

       @Override
       protected void setDragHandleView(@NonNull View handleView) {
           // With handle dragging off, the handle is hidden and not registered with the base
           // class.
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
            // Each tap starts a new thread that stops all playback, sleeps 500 ms and then
            // identifies this holder's connection. Absent services are skipped, and an interrupted
            // sleep is only logged.
            Runnable r = new Runnable() {
                public void run() {
                    LightDJApplication app = (LightDJApplication) mContext.getApplicationContext();
                    PlayService ps = app.getPlayService();

                    if (ps != null) {
                        ps.stopEverything();
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Log.v("NanoleafItem", "Couldn't sleep");
                    }

                    MBLightService ls = app.getLightService();
                    if (ls != null) {
                        ls.identifyNanoleaf(nanoleaf);
                    }
                }
            };
            Thread t = new Thread(r);
            // The stop, the sleep and the identify call run on a background thread.
            t.start();
            // Called without waiting for the thread, so the base click handling happens at once on
            // the UI thread.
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
            // True only when the released gesture was a swipe, false after a drag.
            swiped = mActionState == ItemTouchHelper.ACTION_STATE_SWIPE;
            super.onItemReleased(position);
        }

        @Override
        public float getActivationElevation() {
            // 4 dp converted to pixels by Utils.dpToPx.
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
            // Grid layouts alternate by parity, with odd positions coming in from the right and
            // even ones from the left. Other layouts send selected rows in from the right and the
            // rest from the left.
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
     * Every change is applied directly: the connection's selection is set, the Nanoleaf list is
     * saved and the configuration database is rebuilt, in that order. A null connection leaves the
     * service untouched, so only the box changes. Nothing here refreshes the adapter's list.
     */
    private final CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            if(nanoleaf != null)
            {

                    ls.setNanoleafSelected(nanoleaf, isChecked);
                    ls.updateSavedNanoleafsFromList();
                    ls.createLightConfigDatabase();

            }
        }
    };


}
