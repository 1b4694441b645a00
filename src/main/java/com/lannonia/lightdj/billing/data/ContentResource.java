package com.lannonia.lightdj.billing.data;

/**
 * The subscriber content shown on the status tab, unlocked by the subscription with this SKU.
 */
public class ContentResource {
    public final String sku;

    public ContentResource(String sku) {
        this.sku = sku;
    }
}
