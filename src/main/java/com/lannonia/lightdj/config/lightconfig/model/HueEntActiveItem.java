/*
 * Shows the active Hue entertainment area as a list row that is neither draggable nor swipeable.
 * Binding fills the title and subtitle, highlighting filter matches when a filter is set. Tapping
 * the row stops all playback and shuts down entertainment on the Hue controller. It then rebuilds
 * the light config database and replaces the adapter's data with the new list, all on the click's
 * thread.
 */
package com.lannonia.lightdj.config.lightconfig.model;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.lannonia.lightdj.LightDJApplication;
import com.lannonia.lightdj.MBLightService;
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

public class HueEntActiveItem extends AbstractItem<HueEntActiveItem.HueEntActiveViewHolder> implements ISectionable<HueEntActiveItem.HueEntActiveViewHolder, HeaderItem>, IFilterable<String>, Serializable {

	/**
	 * Section header that groups this row; it is set by the constructor and can be replaced
	 * through setHeader.
	 */
	HeaderItem header;

	Context mContext;

	HueEntActiveViewHolder mHolder;
	MBLightService ls;


	/**
	 * Both flags are set only here; nothing else in this class changes them.
	 */
	private HueEntActiveItem(String id) {
		super(id);
		setDraggable(false);
		setSwipeable(false);
	}

	public HueEntActiveItem(String id, HeaderItem header, MBLightService ls) {
		this(id);
		this.header = header;
		this.ls = ls;
	}


	@NonNull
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
	public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, HueEntActiveViewHolder holder, int position, List<Object> payloads) {
		Context context = holder.itemView.getContext();

		this.mContext = context;
		this.mHolder = holder;

		// Set the selectable background on a full bind
		if (payloads.size() == 0) {
			Drawable background = DrawableUtils.getSelectableBackgroundCompat(
				Color.BLACK, ResourcesCompat.getColor(context.getResources(), R.color.grey_900, null),
				DrawableUtils.getColorControlHighlight(context));
			DrawableUtils.setBackgroundCompat(holder.itemView, background);
			DrawableUtils.setBackgroundCompat(holder.frontView, background);
		}

		// With a filter set, matching words in the title and subtitle are highlighted; otherwise
		// the plain text is set.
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
		// Splits on runs of commas and spaces and matches if any term occurs in the lowercased
		// name; the terms themselves are not lowercased.
		String[] terms = constraint.split("([, ]+)");
		for (String term : terms) {
			if (getName().toLowerCase().contains(term)) {
				return true;
			}
		}
		return false;
	}

	@NonNull
	@Override
	public String toString() {
		return "HueEntActiveItem[" + super.toString() + "]";
	}

	@Override
	public int getLayoutRes() {
		return R.layout.recycler_entareaactive_item;
	}

	static final class HueEntActiveViewHolder extends FlexibleViewHolder {
		Context mContext;
		TextView mTitle;
		TextView mSubtitle;
		View frontView;
		View rearLeftView;
		View rearRightView;

		boolean swiped = false;

		HueEntActiveViewHolder(View view, FlexibleAdapter adapter) {
			super(view, adapter);
			mContext = view.getContext();
			mTitle = view.findViewById(R.id.title);
			mSubtitle = view.findViewById(R.id.subtitle);
			frontView = view.findViewById(R.id.front_view);
			rearLeftView = view.findViewById(R.id.rear_left_view);
			rearRightView = view.findViewById(R.id.rear_right_view);
		}

		protected void refreshList(@NonNull List<AbstractFlexibleItem> itemList) {
			mAdapter.updateDataSet(itemList, true);
		}

		@Override
		protected void setDragHandleView(@NonNull View view) {
			// Unlike a bulb row, a disabled handle here is hidden with GONE, so it takes no layout
			// space.
			if (mAdapter.isHandleDragEnabled()) {
				view.setVisibility(View.VISIBLE);
				super.setDragHandleView(view);
			} else {
				view.setVisibility(View.GONE);
			}
		}

		@Override
		public void onClick(View view) {
			// Stop playback, shut down the active entertainment area and rebuild the list
			LightDJApplication ldjApp = (LightDJApplication) mContext.getApplicationContext();

			// Playback is stopped before entertainment is shut down, and the database is rebuilt
			// only after the shutdown, so the list passed to the adapter is built from the state
			// after it.
			ldjApp.getPlayService().stopEverything(true);
			MBLightService ls = ldjApp.getLightService();

			ls.getHueController().shutdownEntertainment(false);

			ls.createLightConfigDatabase();
			// Replaces the adapter's whole data set with the rebuilt list, animated, before the
			// library's own click handling runs.
			refreshList(ls.getDatabaseList());

			super.onClick(view);
		}

		@Override
		public boolean onLongClick(View view) {
			return super.onLongClick(view);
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
		public void toggleActivation() {
			super.toggleActivation();
		}

		@Override
		public float getActivationElevation() {
			// 4 dp converted to pixels for the current display, e.g. 12 px at density 3.0.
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
			RecyclerView.LayoutManager lm = mAdapter.getRecyclerView().getLayoutManager();
			// In a grid, odd positions slide in from the right and even ones from the left; in a
			// linear list, selected rows come from the right and the others from the left.
			if (lm instanceof GridLayoutManager || lm instanceof StaggeredGridLayoutManager) {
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

		@Override
		public void onItemReleased(int position) {
			// Records whether the release ended a swipe, read before delegating to the library's
			// release handling.
			swiped = mActionState == ItemTouchHelper.ACTION_STATE_SWIPE;
			super.onItemReleased(position);
		}
	}
}
