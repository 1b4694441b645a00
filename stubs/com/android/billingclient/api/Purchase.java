// Stand-in for Play Billing 3.x (com.android.billingclient.api): not the library's code, written from
// this project's calls. There is no store behind it: nothing is ever paid.
package com.android.billingclient.api;

import java.util.List;

/**
 * Made only by the billing stand-in, from a purchase a test recorded.
 */
public class Purchase {

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    final String skuType;
    private final String sku;
    private final String purchaseToken;
    private final boolean acknowledged;
    private final long purchaseTime;
    final int purchaseState;

    Purchase(String skuType, String sku, String purchaseToken, boolean acknowledged, long purchaseTime, int purchaseState) {
        this.skuType = skuType;
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.acknowledged = acknowledged;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    /** PENDING until paid: the stand-in store keeps a pending purchase pending. */
    public int getPurchaseState() {
        return purchaseState;
    }

    public String getOrderId() {
        return "GPA." + purchaseToken;
    }

    /** Subscriptions held by the stand-in store are never cancelled. */
    public boolean isAutoRenewing() {
        return BillingClient.SkuType.SUBS.equals(skuType);
    }

    public static class PurchasesResult {
        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
