package com.lannonia.lightdj.config.playlistconfig.model;

/**
 * Same section header as the light config list.
 */
public class HeaderItem extends com.lannonia.lightdj.config.lightconfig.model.HeaderItem {

    public HeaderItem(String id) {
        super(id);
    }
}
