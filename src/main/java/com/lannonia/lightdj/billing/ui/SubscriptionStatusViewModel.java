package com.lannonia.lightdj.billing.ui;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import com.elvishew.xlog.XLog;
import com.lannonia.lightdj.LightDJApplication;
import com.lannonia.lightdj.billing.BillingUtilities;
import com.lannonia.lightdj.billing.data.ContentResource;
import com.lannonia.lightdj.billing.data.SubscriptionRepository;
import com.lannonia.lightdj.billing.data.SubscriptionStatus;

import java.util.List;

/**
 * Subscription state for the subscription screens, read from the application's repository.
 * The registrations are read once when the view model is created and again on each request.
 */
public class SubscriptionStatusViewModel extends AndroidViewModel {

    private static final String TAG = "SubscriptionStatusVM";

    private final SubscriptionRepository repository;

    public LiveData<List<SubscriptionStatus>> subscriptions;
    // Set while a subscription runs or is in its grace period; null otherwise.
    public MediatorLiveData<ContentResource> basicContent = new MediatorLiveData<>();
    public LiveData<Boolean> loading;

    public SubscriptionStatusViewModel(Application application) {
        super(application);
        repository = ((LightDJApplication) application).getRepository();
        subscriptions = repository.getSubscriptions();
        loading = repository.loading;
        basicContent.addSource(subscriptions, list -> {
            ContentResource content = null;
            for (SubscriptionStatus status : list) {
                if (BillingUtilities.isSubscriptionActive(status) || BillingUtilities.isSubscriptionRestore(status)
                        || BillingUtilities.isGracePeriod(status)) {
                    content = new ContentResource(status.sku);
                }
            }
            basicContent.setValue(content);
        });
        repository.fetchSubscriptions();
    }

    public void manualRefresh() {
        repository.fetchSubscriptions();
    }

    /**
     * Called for each subscription purchase on the device. The application registers it in the
     * cloud through FirebaseService; the repository follows its registration.
     */
    public void registerSubscription(String sku, String purchaseToken) {
        XLog.tag(TAG).d("Subscription purchase: " + sku);
        repository.registerSubscription(sku, purchaseToken);
    }

    public void transferSubscriptions() {
        repository.transferSubscriptions();
    }

    public void unregisterInstanceId() {
        repository.unregisterInstanceId();
    }

    public void userChanged() {
        repository.fetchSubscriptions();
    }
}
