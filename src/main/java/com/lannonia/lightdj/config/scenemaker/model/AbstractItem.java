package com.lannonia.lightdj.config.scenemaker.model;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Same row base as the light config list.
 */
public abstract class AbstractItem<VH extends RecyclerView.ViewHolder>
        extends com.lannonia.lightdj.config.lightconfig.model.AbstractItem<VH> {

    public AbstractItem(String id) {
        super(id);
    }
}
