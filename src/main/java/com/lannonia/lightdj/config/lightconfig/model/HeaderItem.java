/*
 * Provides a FlexibleAdapter section header whose identity is only its id, so headers with the
 * same id count as one even when their titles differ. The adapter inflates
 * recycler_staggered_header_item, wraps it in a HeaderViewHolder and writes the current title on
 * every bind, ignoring payloads.
 */
package com.lannonia.lightdj.config.lightconfig.model;

import android.view.View;
import android.widget.TextView;

import com.lannonia.lightdj.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractHeaderItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

/**
 * Section header showing a title. Headers are equal when their ids are.
 */
public class HeaderItem extends AbstractHeaderItem<HeaderItem.HeaderViewHolder> {

    /**
     * Must not be null, since equals and hashCode dereference it.
     */
    private final String id;
    private String title;

    public HeaderItem(String id) {
        this.id = id;
    }

    /**
     * Shows up only when the row is next bound; the adapter is not notified here.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HeaderItem && id.equals(((HeaderItem) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.recycler_staggered_header_item;
    }

    @Override
    public HeaderViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new HeaderViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, HeaderViewHolder holder, int position, List<Object> payloads) {
        holder.title.setText(title);
    }

    static final class HeaderViewHolder extends FlexibleViewHolder {
        final TextView title;

        HeaderViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            title = view.findViewById(R.id.title);
        }
    }
}
