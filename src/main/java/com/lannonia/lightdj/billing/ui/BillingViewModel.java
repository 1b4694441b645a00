package com.lannonia.lightdj.billing.ui;

import android.app.Application;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.lannonia.lightdj.LightDJApplication;
import com.lannonia.lightdj.R;
import com.lannonia.lightdj.billing.BillingUtilities;
import com.lannonia.lightdj.billing.data.SubscriptionStatus;

import java.util.List;
import java.util.Map;

/**
 * Makes purchase decisions from the billing client lifecycle's purchase and SKU LiveData and the
 * repository's server subscriptions. Each decision uses the current getValue() snapshot, which can
 * be null before the first load.
 */
public class BillingViewModel extends AndroidViewModel {

    // Event triggering a buy flow.
    public SingleLiveEvent<BillingFlowParams> buyEvent = new SingleLiveEvent<>();
    // Event to open Google Play subscription settings.
    public SingleLiveEvent<String> openPlayStoreSubscriptionsEvent = new SingleLiveEvent<>();
    private MutableLiveData<List<Purchase>> subPurchases;
    private MutableLiveData<List<Purchase>> inAppPurchases;
    private MutableLiveData<Map<String, SkuDetails>> subSkusWithSkuDetails;
    private MutableLiveData<Map<String, SkuDetails>> inAppSkusWithSkuDetails;
    private MediatorLiveData<List<SubscriptionStatus>> subscriptions;

    public BillingViewModel(Application application) {
        super(application);
        LightDJApplication app = (LightDJApplication) application;
        subPurchases = app.getBillingClientLifecycle().subPurchases;
        inAppPurchases = app.getBillingClientLifecycle().inAppPurchases;
        subSkusWithSkuDetails = app.getBillingClientLifecycle().subSkusWithSkuDetails;
        inAppSkusWithSkuDetails = app.getBillingClientLifecycle().inAppSkusWithSkuDetails;
        subscriptions = app.getRepository().getSubscriptions();
    }

    public MutableLiveData<Map<String, SkuDetails>> getSubSkusWithSkuDetails() {
        return subSkusWithSkuDetails;
    }

    public MutableLiveData<Map<String, SkuDetails>> getInAppSkusWithSkuDetails() {
        return inAppSkusWithSkuDetails;
    }

    /**
     * Opens the Play Store subscription settings, for the one subscription on the device if
     * there is exactly one.
     */
    public void openPlayStoreSubscriptions() {
        // Only the purchases on the device are checked here. The server state is not.
        boolean isMonthlyOnDevice = BillingUtilities.deviceHasGooglePlayMonthlySubscription(subPurchases.getValue());
        boolean isYearlyOnDevice = BillingUtilities.deviceHasGooglePlayYearlySubscription(subPurchases.getValue());

        Log.d("Billing", "hasMonthly: " + isMonthlyOnDevice + ", hasYearly: " + isYearlyOnDevice);

        if (isMonthlyOnDevice && !isYearlyOnDevice) {
            openPlayStoreSubscriptionsEvent.postValue("deluxe_monthly_3");
        } else if (!isMonthlyOnDevice && isYearlyOnDevice) {
            openPlayStoreSubscriptionsEvent.postValue ("deluxe_subscription_annual");
        } else {
            // When both or neither subscription is on the device, the settings event fires with no
            // SKU.
            openPlayStoreSubscriptionsEvent.call();
        }
    }

    public void openAccountHoldSubscription() {

        // Uses the server state instead of the device purchases. If the server has both
        // subscriptions, the yearly one is opened.
        boolean isYearlyOnServer = BillingUtilities.serverHasSubscription(subscriptions.getValue(), "deluxe_subscription_annual");
        boolean isMonthlyOnServer = BillingUtilities.serverHasSubscription(subscriptions.getValue(), "deluxe_monthly_3");

        Log.d("Billing", "isMonthlyOnServer: " + isMonthlyOnServer + ", isYearlyOnServer: " + isYearlyOnServer);

        if (isYearlyOnServer) {
            openYearlyPlayStoreSubscriptions();
        } else if (isMonthlyOnServer) {
            openMonthlyPlayStoreSubscriptions();
        } else {
            openPlayStoreSubscriptionsEvent.call();
        }
    }

    public void openMonthlyPlayStoreSubscriptions() {
        openPlayStoreSubscriptionsEvent.postValue("deluxe_monthly_3");
    }

    public void openYearlyPlayStoreSubscriptions() {
        openPlayStoreSubscriptionsEvent.postValue("deluxe_subscription_annual");
    }

        /**
         * Buys the one-time full purchase, unless a subscription is active on the device.
         */
    public void buyFullPurchase() {
        boolean isMonthlyOnDevice = BillingUtilities.deviceHasGooglePlayMonthlySubscription(subPurchases.getValue());
        boolean isYearlyOnDevice = BillingUtilities.deviceHasGooglePlayYearlySubscription(subPurchases.getValue());

        Log.d("Billing", "hasMonthly: " + isMonthlyOnDevice + ", hasYearly: " + isYearlyOnDevice);

        // Any subscription on the device blocks the one-time purchase. No buy event is posted in
        // that case.
        if (isMonthlyOnDevice || isYearlyOnDevice) {
            Toast.makeText(getApplication().getApplicationContext(), R.string.please_unsub, Toast.LENGTH_LONG).show();
        } else {
            buy("everything_iap", null);
        }
    }

    /**
     * Buys the monthly subscription.
     */
    public void buyMonthly() {
        boolean isMonthlyOnDevice = BillingUtilities.deviceHasGooglePlayMonthlySubscription(subPurchases.getValue());
        boolean isYearlyOnDevice = BillingUtilities.deviceHasGooglePlayYearlySubscription(subPurchases.getValue());

        Log.d("Billing", "hasMonthly: " + isMonthlyOnDevice + ", hasYearly: " + isYearlyOnDevice);

        // When monthly is already on the device, with or without yearly, the monthly settings page
        // opens instead of a purchase. If only yearly is on the device, it is offered as the SKU
        // to replace.
        if (isMonthlyOnDevice && isYearlyOnDevice) {
            openPlayStoreSubscriptionsEvent.postValue("deluxe_monthly_3");
        } else if (isMonthlyOnDevice && !isYearlyOnDevice) {
            openPlayStoreSubscriptionsEvent.postValue("deluxe_monthly_3");
        } else if (!isMonthlyOnDevice && isYearlyOnDevice) {
            buy("deluxe_monthly_3", "deluxe_subscription_annual");
        } else {
            buy("deluxe_monthly_3", null);
        }
    }

    /**
     * Buys the yearly subscription.
     */
    public void buyYearly() {
        boolean isMonthlyOnDevice = BillingUtilities.deviceHasGooglePlayMonthlySubscription(subPurchases.getValue());
        boolean isYearlyOnDevice = BillingUtilities.deviceHasGooglePlayYearlySubscription(subPurchases.getValue());

        Log.d("Billing", "hasMonthly: " + isMonthlyOnDevice + ", hasYearly: " + isYearlyOnDevice);

        // This mirrors buyMonthly. If yearly is already on the device, its settings page opens. If
        // only monthly is on the device, it is offered as the SKU to replace.
        if (isMonthlyOnDevice && isYearlyOnDevice) {
            openPlayStoreSubscriptionsEvent.postValue("deluxe_subscription_annual");
        } else if (!isMonthlyOnDevice && isYearlyOnDevice) {
            openPlayStoreSubscriptionsEvent.postValue("deluxe_subscription_annual");
        } else if (isMonthlyOnDevice && !isYearlyOnDevice) {
            buy("deluxe_subscription_annual", "deluxe_monthly_3");
        } else {
            buy("deluxe_subscription_annual", null);
        }
    }

    /**
     * Starts the purchase of a SKU.
     *
     * @param skuToBuy        the SKU to buy.
     * @param oldSkuToReplace the SKU to replace, or null for an original purchase.
     */
    private void buy(String skuToBuy, String oldSkuToReplace) {

        // The SKU is looked up both in the server's records and in the device purchases. The first
        // two branches below only log, and post no buy event.
        boolean isSkuOnServer =  BillingUtilities.serverHasSubscription(subscriptions.getValue(), skuToBuy);
        boolean isSkuOnDevice = BillingUtilities.deviceHasGooglePlaySubscription(subPurchases.getValue(), skuToBuy);

        Log.d("Billing", skuToBuy + " - isSkuOnServer: " + isSkuOnServer + ", isSkuOnDevice: " + isSkuOnDevice);

        if (isSkuOnDevice && isSkuOnServer) {
            // User tries to buy the same SKU that they already bought from Google Play and is
            // already registered with the server.
            Log.e("Billing", "You cannot buy a SKU that is already owned: " + skuToBuy + "This is an error in the application trying to use Google Play Billing.");

        } else if (isSkuOnDevice && !isSkuOnServer) {
            // User tries to purchase a SKU that is already owned on the device, but its purchase
            // token is not registered with the server.
            Log.e("Billing", "The Google Play Billing Library APIs indicate that this SKU is already owned, but the purchase token is not registered with the server. " + "There might be an issue registering the purchase token.");
        } else {
            // If the old SKU cannot be replaced, oldSku is null and the flow below becomes an
            // original purchase.
            boolean isOldSkuReplaceable = isOldSkuReplaceable(subscriptions.getValue(), subPurchases.getValue(), oldSkuToReplace);
            // The old SKU is only passed to the billing flow if it can be replaced.

            String oldSku = isOldSkuReplaceable ? oldSkuToReplace : null;
            // This chain only logs the kind of purchase. The flow after it is the same for all
            // four cases.
            if (skuToBuy.equals(oldSku)) {
                // Re-subscribe or resume subscription if it is pending cancel
                Log.i("Billing", "Re-subscribe.");

            } else if ("deluxe_subscription_annual".equals(skuToBuy) && "deluxe_monthly_3".equals(oldSku)) {
                // Upgrade!
                Log.i("Billing", "Upgrade!");
            } else if ("deluxe_monthly_3".equals(skuToBuy) && "deluxe_subscription_annual".equals(oldSku)) {
                // Downgrade...
                Log.i("Billing", "Downgrade...");
            } else {
                // A regular purchase when the user only subscribes to a single SKU.
                Log.i("Billing", "Regular purchase.");
            }

            // Proceeds the purchase flow, which must be done in an Activity.
            SkuDetails skuDetails = null;
            // Only "everything_iap" is looked up among the in-app SKU details. Every other SKU is
            // looked up among the subscription details.
            if (skuToBuy.equals("everything_iap")) {
                if (inAppSkusWithSkuDetails.getValue() != null) {
                    skuDetails = inAppSkusWithSkuDetails.getValue().get(skuToBuy);
                }
            } else {
                if (subSkusWithSkuDetails.getValue() != null) {
                    skuDetails = subSkusWithSkuDetails.getValue().get(skuToBuy);
                }
            }

            // The details are missing if they have not loaded yet or the SKU is unknown. The
            // purchase then stops with only this log.
            if (skuDetails == null) {
                Log.e("Billing", "Could not find SkuDetails to make purchase.");
                return;
            }
            BillingFlowParams.Builder billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails);
            // getPurchaseForSku is expected to find the purchase because isOldSkuReplaceable
            // already confirmed the old SKU is on the device.
            if (oldSku != null && !oldSku.equals(skuToBuy)) {
                billingFlowParams.setOldSku(oldSku, BillingUtilities.getPurchaseForSku(subPurchases.getValue(), oldSku).getPurchaseToken());
            }
            // postValue delivers the params on the main thread, where the observer starts the
            // billing flow.
            BillingFlowParams params = billingFlowParams.build();

            // Trigger the billingFlow
            buyEvent.postValue(params);
        }
    }

    /**
     * @param oldSku The oldSku. "deluxe_monthly_3", for example.
     * @return Whether can replace the old sku by the new sku which is being purchased.
     * If the oldSku does not exist in Google Play Billing, then the new SKU should be bought as
     * original purchase instead of replacing this old SKU.
     * If the oldSku has not been registered with the server successfully, then the user can only
     * buy the new SKU as original purchase because we should not transfer the entitlement from other
     * users without user consent.
     * If the old subscription is already owned by a different app account, it is not replaced either.
     */
    private boolean isOldSkuReplaceable(List<SubscriptionStatus> subscriptionList, List<Purchase> purchaseList, String oldSku) {
        // No old SKU means an original purchase.
        if (oldSku == null) {
            return false;
        }

        boolean isOldSkuOnServer = BillingUtilities.serverHasSubscription(subscriptionList, oldSku);
        boolean isOldSkuOnDevice = BillingUtilities.deviceHasGooglePlaySubscription(purchaseList, oldSku);
        // The device check comes first, so a SKU that is on the server but not on the device is
        // refused with an error log.
        if (!isOldSkuOnDevice) {
            Log.e("Billing", "You cannot replace a SKU that is NOT already owned: " + oldSku + "This is an error in the application trying to use Google Play Billing.");
            return false;
        }
        if (!isOldSkuOnServer) {
            Log.i("Billing", "Refusing to replace the old SKU because it is not registered with the server. "
                    + "Instead just buy the new SKU as an original purchase. "
                    + "The old SKU might already be owned by a different app account, and we should not transfer the subscription "
                    + "without user permission.");
            return false;
        }
        SubscriptionStatus subscriptionStatus = BillingUtilities.getSubscriptionForSku(subscriptionList, oldSku);
        // A missing server status does not block the replacement. Only an explicit subAlreadyOwned
        // does.
        if (subscriptionStatus != null && subscriptionStatus.subAlreadyOwned) {
            Log.i("Billing", "The old subscription is used by a different app account. However, it was paid for by "
                    + "the same Google account that is on this device.");
            return false;
        }
        return true;
    }

}
