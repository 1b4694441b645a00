/*
 * Wraps the Play Billing client in one process-wide object that follows a lifecycle and
 * republishes billing results as LiveData. ON_CREATE builds the client and starts connecting. Once
 * setup reports OK, it asks for SKU details and current purchases. Both detail queries share
 * onSkuDetailsResponse, while purchase queries and purchase updates from the store all go through
 * processPurchases, which sends each list to either the subscription streams or the in-app stream.
 * Every update uses postValue, so callbacks from any thread reach observers on the main thread.
 */
package com.lannonia.lightdj.billing;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.elvishew.xlog.XLog;
import com.lannonia.lightdj.billing.ui.SingleLiveEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClientLifecycle implements
        LifecycleObserver,
        PurchasesUpdatedListener,
        BillingClientStateListener,
        SkuDetailsResponseListener {

    private static final String TAG = "BillingLifecycle";

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile BillingClientLifecycle INSTANCE;

    /**
     * Posted only when processPurchases treats a list as subscriptions, at the same moment as
     * subPurchases.
     */
    public SingleLiveEvent<List<Purchase>> purchaseUpdateEvent;
    public MutableLiveData<List<Purchase>> subPurchases;
    public MutableLiveData<List<Purchase>> inAppPurchases;
    /**
     * Keyed by SKU string and filled by onSkuDetailsResponse. A successful response with a null
     * list sets it to an empty map.
     */
    public MutableLiveData<Map<String, SkuDetails>> subSkusWithSkuDetails;
    public MutableLiveData<Map<String, SkuDetails>> inAppSkusWithSkuDetails;
    /**
     * Null until create() runs, so the detail queries, launchBillingFlow and acknowledgePurchase
     * all need create() to have run first.
     */
    private BillingClient billingClient;
    private Application app;

    /**
     * Returns the single shared instance of BillingClientLifecycle.
     */
    public static BillingClientLifecycle getInstance(Application app) {
        // The unlocked check avoids locking once the instance exists. The second check inside the
        // lock stops two threads that both passed the first check from each building an instance.
        // Only the first successful call uses its app argument.
        if (INSTANCE == null) {
            synchronized (BillingClientLifecycle.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BillingClientLifecycle(app);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Private, so getInstance is the only way to get an object. Every LiveData field starts with
     * no value until the first post.
     */
    private BillingClientLifecycle(Application app) {
        this.purchaseUpdateEvent = new SingleLiveEvent<>();
        this.subPurchases = new MutableLiveData<List<Purchase>>();
        this.inAppPurchases = new MutableLiveData<List<Purchase>>();
        this.subSkusWithSkuDetails = new MutableLiveData<Map<String, SkuDetails>>();
        this.inAppSkusWithSkuDetails = new MutableLiveData<Map<String, SkuDetails>>();
        this.app = app;
    }

    /**
     * Runs only when this object has been added as an observer of a Lifecycle. Because it
     * registers itself as the purchases listener, the results of flows started by
     * launchBillingFlow arrive in onPurchasesUpdated.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void create() {
        billingClient =
                BillingClient.newBuilder(app).setListener(this).enablePendingPurchases().build();
        if (!billingClient.isReady()) {
            XLog.tag(TAG).d("BillingClient: Start connection...");
            // The connection result comes back asynchronously in onBillingSetupFinished, and
            // nothing is queried before then.
            billingClient.startConnection(this);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        // Once the connection has ended, create() must build a new client before any further
        // query.
        if (billingClient.isReady()) {
            Log.v(TAG, "BillingClient can only be used once -- closing connection");
            billingClient.endConnection();
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        XLog.tag(TAG).d("onBillingSetupFinished: " + responseCode + " " + debugMessage);
        // Only a successful setup starts the queries. Other codes are just logged, and neither
        // this path nor onBillingServiceDisconnected reconnects, so nothing is posted until a
        // later connection succeeds.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            queryProductDetails();
            queryPurchases();
        }
    }

    /**
     * Sends two asynchronous requests. Each answer arrives separately in onSkuDetailsResponse,
     * which decides from the returned SKUs which map to update.
     */
    public void queryProductDetails() {
        queryInAppSkuDetails();
        querySubSkuDetails();
    }

    /**
     * Reads purchases for each type in turn and passes the type on, so subscriptions and in-app
     * items go to separate streams.
     */
    public void queryPurchases() {
        queryPurchases(BillingClient.SkuType.SUBS);
        queryPurchases(BillingClient.SkuType.INAPP);
    }

    @Override
    public void onBillingServiceDisconnected() {
        XLog.tag(TAG).d("onBillingServiceDisconnected");
    }

    @Override
    public void onSkuDetailsResponse(@Nullable BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
        if (billingResult == null) {
            Log.wtf(TAG, "onSkuDetailsResponse: null BillingResult");
            return;
        }
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                XLog.tag(TAG).i("onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                if (skuDetailsList == null) {
                    XLog.tag(TAG).w("onSkuDetailsResponse: null SkuDetails list");
                    // Both maps are cleared because a null list gives no way to tell which query
                    // this response answers.
                    subSkusWithSkuDetails.postValue(Collections.<String, SkuDetails>emptyMap());
                    inAppSkusWithSkuDetails.postValue(Collections.<String, SkuDetails>emptyMap());
                } else {
                    Map<String, SkuDetails> newSkusDetailList = new HashMap();
                    // One response answers either the subscription query or the in-app query. If
                    // any returned SKU equals SKU_FULL, the whole map is posted as in-app;
                    // otherwise it is posted as subscriptions. For example, details for
                    // SKU_SUB_MONTHLY3 and SKU_SUB_YEARLY2 go to subSkusWithSkuDetails. Each post
                    // replaces the earlier map for that stream.
                    boolean inapp = false;
                    for (SkuDetails skuDetails : skuDetailsList) {
                        String sku = skuDetails.getSku();
                        if (sku.equals(BillingConstants.SKU_FULL)) {
                            inapp = true;
                        }
                        newSkusDetailList.put(sku, skuDetails);
                    }
                    if (inapp) {
                        inAppSkusWithSkuDetails.postValue(newSkusDetailList);
                    } else {
                        subSkusWithSkuDetails.postValue(newSkusDetailList);
                    }

                    XLog.tag(TAG).i("onSkuDetailsResponse: count " + newSkusDetailList.size());
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                XLog.tag(TAG).i("onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            // These response codes are not expected.
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
                XLog.tag(TAG).e("onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            // Codes that should not occur for a details query, and any code not listed, go to
            // Log.wtf.
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
            default:
                Log.wtf(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
        }
    }

    public void queryPurchases(String type) {
        // Guards against calls made before create() or before setup finishes; in that case nothing
        // is posted.
        if (billingClient == null || !billingClient.isReady()) {
            XLog.tag(TAG).e("queryPurchases: BillingClient is not ready");
            return;
        }
        XLog.tag(TAG).d("queryPurchases: " + type);
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(type);

        // A null result and a null list both reach processPurchases as null. That only logs and
        // leaves the earlier LiveData values unchanged.
        if (purchasesResult == null) {
            XLog.tag(TAG).i("queryPurchases: null purchase result");
            processPurchases(null, type);
        } else {
            if (purchasesResult.getPurchasesList() == null) {
                XLog.tag(TAG).i("queryPurchases: null purchase list");
                processPurchases(null, type);
            } else {
                processPurchases(purchasesResult.getPurchasesList(), type);
            }
        }

    }

    @Override
    public void onPurchasesUpdated(@Nullable BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if (billingResult == null) {
            Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
            return;
        }
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        XLog.tag(TAG).d("onPurchasesUpdated: " + responseCode + " " + debugMessage);
        // Only OK posts anything. The listed failure codes just log, and any other code passes
        // through the switch with no effect.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                if (purchases == null) {
                    XLog.tag(TAG).d("onPurchasesUpdated: null purchase list");
                    // The type is null here because purchase updates do not say which kind they
                    // are, so processPurchases works it out from the SKUs.
                    processPurchases(null, null);
                } else {
                    processPurchases(purchases, null);
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                XLog.tag(TAG).i("onPurchasesUpdated: User canceled the purchase");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                XLog.tag(TAG).i("onPurchasesUpdated: The user already owns this item");
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                XLog.tag(TAG).e("onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                break;
        }
    }

    private void processPurchases(List<Purchase> purchasesList, String purchaseType) {
        // A null or empty list posts nothing, so observers keep whatever list was posted before.
        if (purchasesList == null || purchasesList.size() <= 0) {
            XLog.tag(TAG).d("processPurchases: with no purchases");
        } else {
            XLog.tag(TAG).d("processPurchases: " + purchasesList.size() + " purchase(s) from type: " + purchaseType);
            boolean issubs = false;
            // With a null type, a single subscription SKU is enough to treat the whole list as
            // subscriptions. For example, a list holding SKU_FULL and SKU_SUB_MONTHLY3 goes only
            // to the subscription streams.
            if (purchaseType == null) {
                for (Purchase purchase : purchasesList) {
                    String sku = purchase.getSku();
                    if (BillingConstants.isMonthlySubscription(sku) || BillingConstants.isYearlySubscription(sku)) {
                        issubs = true;
                        break;
                    }
                }
            } else {
                issubs = purchaseType.equals(BillingClient.SkuType.SUBS);
            }
            // Subscription lists update both purchaseUpdateEvent and subPurchases; in-app lists
            // update only inAppPurchases.
            if (issubs) {
                purchaseUpdateEvent.postValue(purchasesList);
                subPurchases.postValue(purchasesList);
            } else {
                inAppPurchases.postValue(purchasesList);
            }
            if (purchasesList != null) {
                logAcknowledgementStatus(purchasesList);
            }
        }
    }

    /**
     * Only counts and logs. Purchases are acknowledged only when a caller invokes
     * acknowledgePurchase.
     */
    private void logAcknowledgementStatus(List<Purchase> purchasesList) {
        int ack_yes = 0;
        int ack_no = 0;
        for (Purchase purchase : purchasesList) {
            if (purchase.isAcknowledged()) {
                ack_yes++;
            } else {
                ack_no++;
            }
        }
        XLog.tag(TAG).d("logAcknowledgementStatus: acknowledged=" + ack_yes + " unacknowledged=" + ack_no);
    }

    /**
     * Asks only for SKU_SUB_MONTHLY3 and SKU_SUB_YEARLY2. Neither equals SKU_FULL, so
     * onSkuDetailsResponse sends the answer to subSkusWithSkuDetails.
     */
    public void querySubSkuDetails() {
        XLog.tag(TAG).d("querySubSkuDetails");
        List<String> skuList = new ArrayList<>();
        skuList.add(BillingConstants.SKU_SUB_MONTHLY3);
        skuList.add(BillingConstants.SKU_SUB_YEARLY2);
        SkuDetailsParams params =
                SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.SUBS).setSkusList(skuList).build();
        XLog.tag(TAG).i("querySubSkuDetailsAsync");
        billingClient.querySkuDetailsAsync(params, this);
    }

    /**
     * Asks for SKU_FULL alone, so if it comes back, onSkuDetailsResponse posts the answer as
     * in-app details.
     */
    public void queryInAppSkuDetails() {
        XLog.tag(TAG).d("queryInAppSkuDetails");
        List<String> skuList = new ArrayList<>();
        skuList.add(BillingConstants.SKU_FULL);
        SkuDetailsParams params =
                SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP).setSkusList(skuList).build();
        XLog.tag(TAG).i("queryInAppSkuDetailsAsync");
        billingClient.querySkuDetailsAsync(params, this);
    }

    /**
     * Launches the billing flow to initiate a purchase.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Returns the library's response code straight away; the outcome of the purchase itself
        // arrives later in onPurchasesUpdated.
        String sku = params.getSku();
        String oldSku = params.getOldSku();
        XLog.tag(TAG).i("launchBillingFlow: sku: " + sku + ", oldSku: " + oldSku);
        if (!billingClient.isReady()) {
            XLog.tag(TAG).e("launchBillingFlow: BillingClient is not ready");
        }
        BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        XLog.tag(TAG).d("launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);
        return responseCode;
    }

    /**
     * Acknowledges the purchase with the given token.
     */
    public void acknowledgePurchase(String purchaseToken) {
        // Runs asynchronously. The result is only logged; nothing is posted or queried again
        // afterwards.
        XLog.tag(TAG).d("acknowledgePurchase");
        AcknowledgePurchaseParams params =
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
        billingClient.acknowledgePurchase(
                params,
                new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        int responseCode = billingResult.getResponseCode();
                        String debugMessage = billingResult.getDebugMessage();
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            XLog.tag(TAG).d("Purchase acknowledged.");
                        } else {
                            XLog.tag(TAG).d("acknowledgePurchase: " + responseCode + " " + debugMessage);
                        }
                    }
                }
        );
    }
}
