/*
 * Represents one Nanoleaf connection as a checkable, draggable row in a FlexibleAdapter list under
 * a HeaderItem section. Binding shows the title and subtitle, highlighted while a filter is
 * active, and sets the checkbox from the connection's isSelected state. Each checkbox change is
 * passed straight to the MBLightService, which records it, saves it and rebuilds the light config
 * database. Tapping a row stops playback on a background thread and then asks the light service to
 * identify that device. mContext and mHolder are set only during binding.
 */
package com.lannonia.lightdj.config.lightconfig.model;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.lannonia.lightdj.LightDJApplication;
import com.lannonia.lightdj.MBLightService;
import com.lannonia.lightdj.PlayService;
import com.lannonia.lightdj.R;
import com.lannonia.lightdj.config.utils.Utils;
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

public class NanoleafItem extends AbstractItem<NanoleafItem.NanoleafViewHolder> implements ISectionable<NanoleafItem.NanoleafViewHolder, HeaderItem>, IFilterable<String>, Serializable {

    /**
     * The device this row shows; while it is null the checkbox listener does nothing.
     */
    NanoleafConnection nanoleaf;

    Context mContext;
    NanoleafViewHolder mHolder;

    HeaderItem header;
    MBLightService ls;

    /**
     * Every toggle is saved at once, with no prompt and no limit on how many devices are selected.
     * The list itself is not refreshed here.
     */
    private final CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(nanoleaf != null) {
                ls.setNanoleafSelected(nanoleaf, isChecked);
                ls.updateSavedNanoleafsFromList();
                ls.createLightConfigDatabase();
            }
        }
    };

    /**
     * Unlike entertainment area rows, these rows can be dragged, though not swiped.
     */
    private NanoleafItem(@NonNull String id) {
        super(id);
        setDraggable(true);
        setSwipeable(false);
    }

    /**
     * ls must be non-null because the listener uses it on every checkbox change.
     */
    public NanoleafItem(@NonNull String id, NanoleafConnection nl, HeaderItem header, MBLightService ls) {
        this(id);
        nanoleaf = nl;
        this.header = header;
        this.ls = ls;
    }

    public NanoleafConnection getNanoleaf(){
        return nanoleaf;
    }

    public void setNanoleaf(NanoleafConnection nl) {
        nanoleaf = nl;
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

    @SuppressWarnings("unchecked")
    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, final NanoleafViewHolder holder, int position, List<Object> payloads) {
        Context context = holder.itemView.getContext();

        // Save context for changeListener
        mContext = context;
        mHolder = holder;

        // Only a full bind, signalled by an empty payload list, rebuilds the selectable
        // background; partial updates keep the existing one.
        if (payloads.size() == 0) {
            Drawable drawable = DrawableUtils.getSelectableBackgroundCompat(
                    Color.BLACK, ResourcesCompat.getColor(context.getResources(), R.color.grey_900, null),
                    DrawableUtils.getColorControlHighlight(context));
            DrawableUtils.setBackgroundCompat(holder.itemView, drawable);
            DrawableUtils.setBackgroundCompat(holder.frontView, drawable);
        }
        // While a filter is active, the texts are drawn highlighted. holder.nanoleaf and the
        // checkbox are set on every bind.
        if (adapter.hasFilter()) {
            String filter = adapter.getFilter(String.class);
            FlexibleUtils.highlightWords(holder.mTitle, this.getName(), filter);
            FlexibleUtils.highlightWords(holder.mSubtitle, this.getSubtitle(), filter);
        } else {
            holder.mTitle.setText(this.getName());
            holder.mSubtitle.setText(this.getSubtitle());
        }

        // Copies the connection into the holder so a tap can identify this device.
        holder.nanoleaf = this.getNanoleaf();

        if (holder.nanoleafEnabledBox != null) {
            // nanoleaf is dereferenced without a null check, so it must be set before the row is
            // bound.
            boolean enabled = nanoleaf.isSelected();
            // Detaching first stops setChecked on a recycled holder from firing a listener and
            // saving a change nobody made.
            holder.nanoleafEnabledBox.setOnCheckedChangeListener(null);
            holder.nanoleafEnabledBox.setChecked(enabled);
            holder.nanoleafEnabledBox.setOnCheckedChangeListener(changeListener);
        }
    }

    @Override
    public boolean filter(String constraint) {
        // Runs of commas and spaces separate terms, and a single term found in the lower-cased
        // name is enough to match. Example: "desk lamp" gives "desk" and "lamp"; the name "Desk
        // Panels" becomes "desk panels", which contains "desk", so it matches.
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
        return "NanoleafItem[" + super.toString() + "]";
    }

    /**
     * Holds the row's views and the device to identify when the row is tapped.
     */
    static final class NanoleafViewHolder extends FlexibleViewHolder {

        TextView mTitle;
        TextView mSubtitle;

        CheckBox nanoleafEnabledBox;

        Context mContext;
        NanoleafConnection nanoleaf;

        View frontView;
        View rearLeftView;
        View rearRightView;

        /**
         * Set only in onItemReleased: true when the last release ended a swipe.
         */
        boolean swiped = false;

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
         * Replaces the adapter's data with items, animating the change.
         */
        protected void refreshList(List<AbstractFlexibleItem> items) {
            mAdapter.updateDataSet(items, true);
        }

        @Override
        protected void setDragHandleView(@NonNull View view) {
            // Shows and registers the drag handle only when the adapter has handle dragging
            // enabled; otherwise the handle is hidden.
            if (mAdapter.isHandleDragEnabled()) {
                view.setVisibility(View.VISIBLE);
                super.setDragHandleView(view);
            } else {
                view.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View view) {
            // Stopping playback and waiting 500 ms before identifying runs on a new thread so the
            // UI thread is not blocked; super.onClick is called straight away.
            Thread thread = new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Relies on the application being a LightDJApplication; each service
                            // is null-checked before it is used.
                            LightDJApplication app = (LightDJApplication) mContext.getApplicationContext();
                            PlayService ps = app.getPlayService();
                            if(ps != null) {
                                ps.stopEverything();
                            }
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                Log.v("NanoleafItem", "Couldn't sleep");
                            }
                            MBLightService ls = app.getLightService();
                            if(ls != null) {
                                ls.identifyNanoleaf(nanoleaf);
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
            // The activation elevation is 4 dp, converted to pixels for the screen.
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
                // For linear lists, selected rows slide in from the right and the others from the
                // left.
                if (mAdapter.isSelected(position)) {
                    AnimatorHelper.slideInFromRightAnimator(animators, itemView, mAdapter.getRecyclerView(), 0.5f);
                } else {
                    AnimatorHelper.slideInFromLeftAnimator(animators, itemView, mAdapter.getRecyclerView(), 0.5f);
                }
            } else if (position % 2 != 0) {
                // For grids, odd positions such as 5 slide in from the right and even ones such as
                // 6 from the left.
                AnimatorHelper.slideInFromRightAnimator(animators, itemView, mAdapter.getRecyclerView(), 0.5f);
            } else {
                AnimatorHelper.slideInFromLeftAnimator(animators, itemView, mAdapter.getRecyclerView(), 0.5f);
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
        public void onItemReleased(int position) {
            // mActionState is read before the superclass handles the release, so it still names
            // the gesture that just finished.
            swiped = mActionState == ItemTouchHelper.ACTION_STATE_SWIPE;

            super.onItemReleased(position);
        }
    }
}
