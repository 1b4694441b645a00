/*
 * Provides a header row that keeps AbstractItem's id-based equality and its name and subtitle,
 * shown through recycler_scrollable_layout_item. On each bind it copies getName() into the title
 * view and getSubtitle() into the subtitle view. A change to either field therefore appears only
 * when the row is bound again.
 */
package com.lannonia.lightdj.config.lightconfig.model;

import android.view.View;
import android.widget.TextView;

import com.lannonia.lightdj.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

/**
 * Scrollable header telling the list's layout: name as title, subtitle below.
 */
public class ScrollableLayoutItem extends AbstractItem<ScrollableLayoutItem.LayoutViewHolder> {

    public ScrollableLayoutItem(String id) {
        super(id);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.recycler_scrollable_layout_item;
    }

    @Override
    public LayoutViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new LayoutViewHolder(view, adapter);
    }

    /**
     * Payloads are ignored, so every bind, full or partial, rewrites both texts; a null name or
     * subtitle shows as empty text.
     */
    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, LayoutViewHolder holder, int position, List<Object> payloads) {
        holder.title.setText(getName());
        holder.subtitle.setText(getSubtitle());
    }

    static final class LayoutViewHolder extends FlexibleViewHolder {
        final TextView title;
        final TextView subtitle;

        LayoutViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);
        }
    }
}
