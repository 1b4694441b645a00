// Stand-in for Play Billing 3.x (com.android.billingclient.api): not the library's code, written from
// this project's calls. There is no store behind it: nothing is ever paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Answers unpaid: purchases exist only if a test records one with {@link #addTestPurchase}.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    // The purchases the "store" holds for this device, and the clients to tell about new ones.
    private static final List<Purchase> purchases = new ArrayList<>();
    private static final List<BillingClient> connectedClients = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * For tests only; main code must never call this. Records a purchase as if the store had sold
     * it, and tells every connected client through onPurchasesUpdated (OK, [purchase]).
     *
     * The purchase time is now.
     *
     * @param skuType {@link SkuType#SUBS} or {@link SkuType#INAPP}, for queryPurchases(type)
     */
    public static void addTestPurchase(String skuType, String sku, String purchaseToken, boolean acknowledged) {
        addTestPurchase(skuType, sku, purchaseToken, acknowledged, Purchase.PurchaseState.PURCHASED);
    }

    /**
     * For tests only, as above, in the given {@link Purchase.PurchaseState}.
     */
    public static void addTestPurchase(String skuType, String sku, String purchaseToken, boolean acknowledged, int purchaseState) {
        Purchase purchase = new Purchase(skuType, sku, purchaseToken, acknowledged, System.currentTimeMillis(), purchaseState);
        List<BillingClient> clients;
        synchronized (BillingClient.class) {
            purchases.add(purchase);
            clients = new ArrayList<>(connectedClients);
        }
        for (BillingClient client : clients) {
            client.listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""),
                    Collections.singletonList(purchase));
        }
    }

    /**
     * For tests only: forgets every purchase recorded with {@link #addTestPurchase}.
     */
    public static synchronized void clearTestPurchases() {
        purchases.clear();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        synchronized (BillingClient.class) {
            ready = true;
            connectedClients.add(this);
        }
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void endConnection() {
        synchronized (BillingClient.class) {
            ready = false;
            connectedClients.remove(this);
        }
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> held = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : purchases) {
                if (purchase.skuType.equals(skuType)) {
                    held.add(purchase);
                }
            }
        }
        return new Purchase.PurchasesResult(held);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            details.add(new SkuDetails(sku));
        }
        detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
    }

    /**
     * No store to pay in: the flow ends at once as if the user backed out, with no purchase.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = new BillingResult(BillingResponseCode.USER_CANCELED,
                "No store in the billing stand-in: " + params.getSku() + " was not bought");
        listener.onPurchasesUpdated(result, null);
        return result;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (int i = 0; i < purchases.size(); i++) {
                Purchase purchase = purchases.get(i);
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    purchases.set(i, new Purchase(purchase.skuType, purchase.getSku(),
                            purchase.getPurchaseToken(), true, purchase.getPurchaseTime(), purchase.purchaseState));
                    code = BillingResponseCode.OK;
                }
            }
        }
        ackListener.onAcknowledgePurchaseResponse(new BillingResult(code, ""));
    }
}
