// Stand-in for Play Billing 3.x (com.android.billingclient.api): not the library's code, written from
// this project's calls. There is no store behind it: nothing is ever paid.
package com.android.billingclient.api;

/**
 * Details made from the SKU alone; every item costs the same made-up price and has no intro offer.
 */
public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return sku;
    }

    public String getDescription() {
        return sku;
    }

    public String getPrice() {
        return "$1.99";
    }

    public String getIntroductoryPrice() {
        return "";
    }

    public String getIntroductoryPricePeriod() {
        return "";
    }
}
