package com.lannonia.lightdj.config.lightconfig.model;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

/**
 * A list row with an id, a name and a subtitle. Rows are equal when their ids are; the adapters
 * use stable ids, which come from hashCode.
 */
public abstract class AbstractItem<VH extends RecyclerView.ViewHolder> extends AbstractFlexibleItem<VH> {

    protected final String id;
    protected String name;
    protected String subtitle;

    public AbstractItem(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AbstractItem && id.equals(((AbstractItem<?>) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return "id=" + id + ", name=" + name;
    }
}
