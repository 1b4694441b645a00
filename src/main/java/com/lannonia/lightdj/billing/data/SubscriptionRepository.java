package com.lannonia.lightdj.billing.data;

import android.app.Application;
import android.provider.Settings;

import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.Purchase;
import com.elvishew.xlog.XLog;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.lannonia.lightdj.billing.BillingClientLifecycle;
import com.lannonia.lightdj.billing.BillingConstants;
import com.lannonia.lightdj.billing.BillingUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subscription state: the cloud registrations ("purchases" documents) of the signed-in user, plus
 * those of this device's purchases that another account holds, marked with the Google Play
 * purchases on the device. FirebaseService writes the registrations; this class reads them, moves
 * them to the signed-in user on transfer, and unregisters this device on sign-out.
 */
public class SubscriptionRepository {

    private static final String TAG = "SubscriptionRepository";

    private final Application application;
    private final BillingClientLifecycle billingClientLifecycle;
    private final MutableLiveData<List<SubscriptionStatus>> registrations = new MutableLiveData<>();
    private final MediatorLiveData<List<SubscriptionStatus>> subscriptions = new MediatorLiveData<>();
    // SKU -> purchase token of the subscriptions bought on this device.
    private final Map<String, String> purchaseTokens = new HashMap<>();
    public final MutableLiveData<Boolean> loading = new MutableLiveData<>(false);

    public SubscriptionRepository(Application application, BillingClientLifecycle billingClientLifecycle) {
        this.application = application;
        this.billingClientLifecycle = billingClientLifecycle;
        subscriptions.addSource(registrations, list -> merge());
        subscriptions.addSource(billingClientLifecycle.subPurchases, purchases -> merge());
    }

    public MediatorLiveData<List<SubscriptionStatus>> getSubscriptions() {
        return subscriptions;
    }

    /**
     * Remembers this device's purchase of the SKU, then reads the registrations again. The
     * application registers the purchase itself (FirebaseService, purchase token as purchase key).
     */
    public void registerSubscription(String sku, String purchaseToken) {
        purchaseTokens.put(sku, purchaseToken);
        fetchSubscriptions();
    }

    /**
     * Reads the registrations again: the signed-in user's, and those of this device's purchase
     * tokens that other accounts hold. Signed out, the list is empty.
     */
    public void fetchSubscriptions() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            registrations.postValue(new ArrayList<>());
            return;
        }
        loading.postValue(true);
        CollectionReference purchases = FirebaseFirestore.getInstance().collection("purchases");
        List<Task<QuerySnapshot>> queries = new ArrayList<>();
        queries.add(purchases.whereEqualTo("userId", user.getUid()).get());
        for (String purchaseToken : purchaseTokens.values()) {
            queries.add(purchases.whereEqualTo("purchaseKey", purchaseToken).get());
        }
        Tasks.whenAllComplete(queries).addOnCompleteListener(done -> {
            List<SubscriptionStatus> list = new ArrayList<>();
            for (Task<QuerySnapshot> query : queries) {
                if (!query.isSuccessful()) {
                    XLog.tag(TAG).e("Reading the registrations failed", query.getException());
                    continue;
                }
                for (QueryDocumentSnapshot document : query.getResult()) {
                    boolean ownedElsewhere = !user.getUid().equals(document.getData().get("userId"));
                    // The user's own registrations all come from the first query.
                    if (query == queries.get(0) || ownedElsewhere) {
                        addRegistration(list, document, ownedElsewhere);
                    }
                }
            }
            registrations.postValue(list);
            loading.postValue(false);
        });
    }

    /**
     * Moves every registration that another account holds for a purchase on this device to the
     * signed-in user, then reads the registrations again.
     */
    public void transferSubscriptions() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        List<SubscriptionStatus> list = subscriptions.getValue();
        if (user == null || list == null) {
            return;
        }
        for (SubscriptionStatus subscription : list) {
            if (BillingUtilities.isTransferRequired(subscription)) {
                XLog.tag(TAG).d("Transferring " + subscription.sku + " to " + user.getUid());
                Map<String, Object> data = new HashMap<>();
                data.put("userId", user.getUid());
                data.put("email", user.getEmail());
                FirebaseFirestore.getInstance().collection("purchases").document(subscription.registrationId)
                        .set(data, SetOptions.merge())
                        .addOnCompleteListener(task -> fetchSubscriptions());
            }
        }
    }

    /**
     * Removes this device from the signed-in user's registered devices (before the sign-out) and
     * forgets the user's registrations.
     */
    public void unregisterInstanceId() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            FirebaseFirestore.getInstance().collection("users").document(user.getUid())
                    // LightDJApplication registers the device under its ANDROID_ID.
                    .collection("registeredDevices")
                    .document(Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID))
                    .delete();
        }
        registrations.postValue(new ArrayList<>());
    }

    private void addRegistration(List<SubscriptionStatus> list, QueryDocumentSnapshot document, boolean ownedElsewhere) {
        Map<String, Object> data = document.getData();
        String sku = (String) data.get("productId");
        String expiresOn = (String) data.get("expiresOn");
        // Revoked registrations and other products (full unlock, other platforms) are not listed.
        if (sku == null || expiresOn == null || Boolean.TRUE.equals(data.get("revoked"))
                || !(BillingConstants.isMonthlySubscription(sku) || BillingConstants.isYearlySubscription(sku))) {
            return;
        }
        SubscriptionStatus status = new SubscriptionStatus();
        status.sku = sku;
        status.registrationId = document.getId();
        status.activeUntilMillisec = Long.decode(expiresOn);
        status.willRenew = !Boolean.FALSE.equals(data.get("autoRenewing"));
        // Google Play paymentState 0 is "payment pending".
        Object paymentState = data.get("paymentState");
        status.paymentPending = paymentState instanceof Number && ((Number) paymentState).intValue() == 0;
        status.subAlreadyOwned = ownedElsewhere;
        list.add(status);
    }

    private void merge() {
        List<SubscriptionStatus> registered = registrations.getValue();
        if (registered == null) {
            return;
        }
        List<Purchase> purchases = billingClientLifecycle.subPurchases.getValue();
        List<SubscriptionStatus> merged = new ArrayList<>();
        for (SubscriptionStatus status : registered) {
            status.isLocalPurchase = BillingUtilities.deviceHasGooglePlaySubscription(purchases, status.sku);
            // Another account's registration only concerns this user if the purchase is on this device.
            if (!status.subAlreadyOwned || status.isLocalPurchase) {
                merged.add(status);
            }
        }
        subscriptions.setValue(merged);
    }
}
