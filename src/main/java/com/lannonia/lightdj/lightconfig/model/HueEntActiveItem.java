/*
 * Represents the active entertainment area as a fixed row in a sectioned, filterable list. Tapping
 * the row stops playback, shuts down entertainment mode through the light service's Hue
 * controller, rebuilds the config database and refreshes the adapter with the new list. Everything
 * happens on the calling thread, in that order, so the refreshed list reflects the shutdown.
 * Binding sets the background and title text only.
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
import android.view.View;
import android.widget.TextView;

import com.lannonia.lightdj.LightDJApplication;
import com.lannonia.lightdj.MBLightService;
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

public class HueEntActiveItem extends AbstractItem<HueEntActiveItem.HueEntActiveViewHolder> implements ISectionable<HueEntActiveItem.HueEntActiveViewHolder, HeaderItem>, IFilterable<String>, Serializable {

    //Vars
    HeaderItem header;
    /**
     * Assigned on each bind but not read anywhere in this class.
     */
    Context mContext;
    HueEntActiveViewHolder mHolder;
    MBLightService ls;

    /**
     * Cannot be dragged or swiped, so it stays in place while bulb rows are reordered.
     */
    private HueEntActiveItem(String id) {
        super(id);
        setDraggable(false);
        setSwipeable(false);
    }

    /**
     * The header places the row under its section.
     */
    public HueEntActiveItem(String id, HeaderItem header, MBLightService ls) {
        this(id);
        this.header = header;
        this.ls = ls;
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
    public HueEntActiveViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new HueEntActiveViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(final FlexibleAdapter<IFlexible> adapter, final HueEntActiveViewHolder holder, int position, List<Object> payloads) {
        Context context = holder.itemView.getContext();
        mContext = context;
        mHolder = holder;
        // The background is built only on a full bind; a bind with payloads leaves it as it is.
        if (payloads.size() == 0) {
            Drawable drawable = DrawableUtils.getSelectableBackgroundCompat(
 /*Default*/    Color.BLACK,
 /*Pressed*/    Color.parseColor("#222222"),
                    DrawableUtils.getColorControlHighlight(context));
            DrawableUtils.setBackgroundCompat(holder.itemView, drawable);
            DrawableUtils.setBackgroundCompat(holder.frontView, drawable);
        }

        // While a filter is active, words matching it are highlighted; otherwise the plain name
        // and subtitle are shown.
        if (adapter.hasFilter()) {
            String filter = adapter.getFilter(String.class);
            FlexibleUtils.highlightWords(holder.mTitle, getName(), filter);
            FlexibleUtils.highlightWords(holder.mSubtitle, getSubtitle(), filter);
        } else {
            holder.mTitle.setText(getName());
            holder.mSubtitle.setText(getSubtitle());
        }
    }

    @Override
    public boolean filter(String constraint) {
        // Same matching as the bulb rows: the constraint is split on runs of commas and spaces,
        // and the row matches if the lowercased name contains any piece, including an empty piece.
        for (String subConstraint : constraint.split("([, ]+)"))
            if (getName().toLowerCase().contains(subConstraint)
                    )
                return true;
        return false;
    }

    @Override
    public String toString() {
        return "HueEntActiveItem[" + super.toString() + "]";
    }

    @Override
    public int getLayoutRes() {
        // This layout has no checkbox or handle; the holder looks up only the text and the front
        // and rear views.
        return R.layout.recycler_entareaactive_item;
    }

    /**
     * Provide a reference to the views for each data item.
     * <p>Complex data labels may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder.
     */
    static final class HueEntActiveViewHolder extends FlexibleViewHolder {

        Context mContext;
        boolean swiped = false;
        TextView mTitle;
        TextView mSubtitle;
        View frontView;
        View rearLeftView;
        View rearRightView;

        /**
         * Never calls setDragHandleView, so rows of this type have no drag handle.
         */
        HueEntActiveViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            mContext = view.getContext();
            mTitle = (TextView) view.findViewById(R.id.title);
            mSubtitle = (TextView) view.findViewById(R.id.subtitle);
            frontView = view.findViewById(R.id.front_view);
            rearLeftView = view.findViewById(R.id.rear_left_view);
            rearRightView = view.findViewById(R.id.rear_right_view);
        }

        /**
         * Needs the adapter to be a ComplexLightConfigAdapter, because the cast fails otherwise.
         */
        protected void refreshList(List<AbstractFlexibleItem> dataSet) {
            ((ComplexLightConfigAdapter) mAdapter).updateDataSet(dataSet, true);
        }

        @Override
        protected void setDragHandleView(@NonNull View dragView) {
            // When handle dragging is off, the view is set to GONE so it takes up no space.
            if (mAdapter.isHandleDragEnabled()) {
                dragView.setVisibility(View.VISIBLE);
                super.setDragHandleView(dragView);
            } else {
                dragView.setVisibility(View.GONE);
            }
        }

        /**
         * Runs synchronously on the calling thread, unlike the bulb row, which identifies its
         * light on a separate thread.
         */
        @Override
        public void onClick(View view) {

            //Stop entertainment mode
            LightDJApplication app = (LightDJApplication) mContext.getApplicationContext();
            // Playback is stopped first so nothing keeps streaming to the lights while
            // entertainment mode is being shut down.
            app.getPlayService().stopEverything(true);//Stop anything that's playing

            MBLightService lightService = app.getLightService();
            // Shutdown comes before the database rebuild, so the rebuilt list no longer shows this
            // area as active.
            lightService.getHueController().shutdownEntertainment(false);//Shut down entertainment mode

            //Update the active list
            lightService.createLightConfigDatabase();
            // Swaps in the rebuilt list; this row is expected to leave the list as a result.
            refreshList(lightService.getDatabaseList());

            // The base click handling runs only after the list has been replaced.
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
            // Activated rows are raised by 4 dp, converted to pixels.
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
                // In a linear list, selected rows enter from the right and all others from the
                // left.
                if (mAdapter.isSelected(position))
                    AnimatorHelper.slideInFromRightAnimator(animators, itemView, mAdapter.getRecyclerView(), 0.5f);
                else
                    AnimatorHelper.slideInFromLeftAnimator(animators, itemView, mAdapter.getRecyclerView(), 0.5f);
            }
            // [ANIMATORS HELPERS] AnimatorHelper: Items from alternate sides
            else {
                // In a grid, odd positions enter from the right and even positions from the left;
                // for example, position 1 enters from the right and position 2 from the left.
                if (position % 2 != 0)
                    AnimatorHelper.slideInFromRightAnimator(animators, itemView, mAdapter.getRecyclerView(), 0.5f);
                else
                    AnimatorHelper.slideInFromLeftAnimator(animators, itemView, mAdapter.getRecyclerView(), 0.5f);
            }
        }

        @Override
        public void onItemReleased(int position) {
            // Records whether the release ended a swipe, before the release is passed on to the
            // base class.
            swiped = mActionState == ItemTouchHelper.ACTION_STATE_SWIPE;
            super.onItemReleased(position);
        }

    }
}
