package com.lannonia.lightdj.config.playlistconfig.model;

/**
 * Same layout info header as the light config list.
 */
public class ScrollableLayoutItem extends com.lannonia.lightdj.config.lightconfig.model.ScrollableLayoutItem {

    public ScrollableLayoutItem(String id) {
        super(id);
    }
}
