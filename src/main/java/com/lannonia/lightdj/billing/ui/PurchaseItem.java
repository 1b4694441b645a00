/*
 * Holds one row of the purchase list: either a SKU with its details, or, from the no-argument
 * constructor, an empty placeholder whose SKU and details stay null.
 */
package com.lannonia.lightdj.billing.ui;

import com.android.billingclient.api.SkuDetails;

public class PurchaseItem {

    private String sku;
    private SkuDetails skuDetails;
    boolean empty = false;

    public PurchaseItem () {
        this.empty = true;
    }

    public PurchaseItem(String sku, SkuDetails skuDetails) {
        this.sku = sku;
        this.skuDetails = skuDetails;
    }

    public String getSku() {
        return sku;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }
}
