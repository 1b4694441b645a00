/*
 * Connects the subscription status screen's views to a SubscriptionStatusViewModel and a
 * BillingViewModel. Setters and LiveData change callbacks set bits in mDirtyFlags under the
 * instance lock and then ask for a rebind. executeBindings later takes and clears those bits and
 * refreshes, through SubscriptionBindingAdapter, only the views whose inputs changed. Three
 * LiveData fields of the subscription model (subscriptions, basicContent, loading) are observed
 * under local ids 0 to 2. Three click listeners share one callback method that dispatches by id,
 * reading whichever model is set at click time.
 */
package com.lannonia.lightdj.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lannonia.lightdj.R;

/**
 * Bit layout of mDirtyFlags: 0x1 subscriptions value changed, 0x2 basicContent value changed, 0x4
 * loading value changed, 0x8 subscription model replaced, 0x10 billing model replaced, 0x20 full
 * invalidation.
 */
public class FragmentSubscribeStatusBindingImpl extends FragmentSubscribeStatusBinding implements com.lannonia.lightdj.generated.callback.OnClickListener.Listener {

    /**
     * Null because this layout brings in no included binding layouts for mapBindings to resolve.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.home_restore_message, 7);
        sViewsWithIds.put(R.id.home_grace_period_message, 8);
        sViewsWithIds.put(R.id.home_main_card, 9);
        sViewsWithIds.put(R.id.home_transfer_message, 10);
        sViewsWithIds.put(R.id.home_account_hold_message, 11);
        sViewsWithIds.put(R.id.home_account_unlocked_message, 12);
        sViewsWithIds.put(R.id.otherStatusText, 13);
        sViewsWithIds.put(R.id.home_monthly_image, 14);
        sViewsWithIds.put(R.id.home_monthly_text, 15);
        sViewsWithIds.put(R.id.home_paywall_message, 16);
        sViewsWithIds.put(R.id.termsButton, 17);
        sViewsWithIds.put(R.id.disclaimerText, 18);
        sViewsWithIds.put(R.id.privacyButton, 19);
    }
    // views
    @NonNull
    private final android.widget.ScrollView mboundView0;
    /**
     * Container passed to updateHomeViews, which receives the current subscription list.
     */
    @NonNull
    private final android.widget.LinearLayout mboundView1;
    /**
     * Its click goes to transferSubscriptions on the subscription model.
     */
    @NonNull
    private final android.widget.Button mboundView3;
    /**
     * Shown or hidden through loadingProgressBar from the loading LiveData.
     */
    @NonNull
    private final android.widget.ProgressBar mboundView6;
    // listeners
    @Nullable
    private final android.view.View.OnClickListener mCallback2;
    @Nullable
    private final android.view.View.OnClickListener mCallback3;
    @Nullable
    private final android.view.View.OnClickListener mCallback1;
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;

    /**
     * mapBindings walks root and fills a 20-slot array; the private constructor then casts each
     * slot to its view type.
     */
    public FragmentSubscribeStatusBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 20, sIncludes, sViewsWithIds));
    }
    private FragmentSubscribeStatusBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 3 is the number of locally observed fields, matching ids 0 to 2 in onFieldChange.
        super(bindingComponent, root, 3
            , (android.widget.Button) bindings[4]
            , (android.widget.TextView) bindings[18]
            , (android.widget.LinearLayout) bindings[11]
            , (android.widget.LinearLayout) bindings[12]
            , (android.widget.TextView) bindings[8]
            , (androidx.cardview.widget.CardView) bindings[9]
            , (android.widget.ImageView) bindings[14]
            , (android.widget.LinearLayout) bindings[5]
            , (android.widget.TextView) bindings[15]
            , (android.widget.LinearLayout) bindings[16]
            , (android.widget.TextView) bindings[7]
            , (androidx.cardview.widget.CardView) bindings[2]
            , (android.widget.LinearLayout) bindings[10]
            , (android.widget.TextView) bindings[13]
            , (android.widget.Button) bindings[19]
            , (android.widget.Button) bindings[17]
            );
        // Clears the tags that mapBindings used to locate these bound views.
        this.accountHoldButton.setTag(null);
        this.homeMonthlyMessage.setTag(null);
        this.homeSmallCard.setTag(null);
        this.mboundView0 = (android.widget.ScrollView) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.LinearLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView3 = (android.widget.Button) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView6 = (android.widget.ProgressBar) bindings[6];
        this.mboundView6.setTag(null);
        // Tags root with this binding so the binding can be found again from the view.
        setRootTag(root);
        // listeners
        mCallback2 = new com.lannonia.lightdj.generated.callback.OnClickListener(this, 2);
        mCallback3 = new com.lannonia.lightdj.generated.callback.OnClickListener(this, 3);
        mCallback1 = new com.lannonia.lightdj.generated.callback.OnClickListener(this, 1);
        // Schedules the first full bind; the click listeners are attached only by that pass.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns 0x20 instead of OR-ing it, because every mask in executeBindings
                // contains 0x20, so this bit alone selects every block; it also replaces the
                // all-ones start value.
                mDirtyFlags = 0x20L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit counts as pending, including 0x10, which no view reads, until
            // executeBindings clears the flags.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Returns false for an id this layout does not declare, so the caller can tell that the
        // variable was not applied.
        if (com.lannonia.lightdj.BR.subscriptionViewModel == variableId) {
            setSubscriptionViewModel((com.lannonia.lightdj.billing.ui.SubscriptionStatusViewModel) variable);
        }
        else if (com.lannonia.lightdj.BR.billingViewModel == variableId) {
            setBillingViewModel((com.lannonia.lightdj.billing.ui.BillingViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setSubscriptionViewModel(@Nullable com.lannonia.lightdj.billing.ui.SubscriptionStatusViewModel SubscriptionViewModel) {
        this.mSubscriptionViewModel = SubscriptionViewModel;
        synchronized(this) {
            // Bit 0x8 is in every LiveData mask, so a new model makes executeBindings re-read and
            // re-register all three LiveData fields; the click listeners are not rebound.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(com.lannonia.lightdj.BR.subscriptionViewModel);
        super.requestRebind();
    }
    @Override
    public void setBillingViewModel(@Nullable com.lannonia.lightdj.billing.ui.BillingViewModel BillingViewModel) {
        this.mBillingViewModel = BillingViewModel;
        synchronized(this) {
            // No block in executeBindings tests 0x10: the billing model is read only when a click
            // arrives, so this rebind changes no view.
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(com.lannonia.lightdj.BR.billingViewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot passed to updateLiveDataRegistration: 0 subscriptions, 1
        // basicContent, 2 loading; any other id reports no change.
        switch (localFieldId) {
            case 0 :
                return onChangeSubscriptionViewModelSubscriptions((androidx.lifecycle.LiveData<java.util.List<com.lannonia.lightdj.billing.data.SubscriptionStatus>>) object, fieldId);
            case 1 :
                return onChangeSubscriptionViewModelBasicContent((androidx.lifecycle.LiveData<com.lannonia.lightdj.billing.data.ContentResource>) object, fieldId);
            case 2 :
                return onChangeSubscriptionViewModelLoading((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeSubscriptionViewModelSubscriptions(androidx.lifecycle.LiveData<java.util.List<com.lannonia.lightdj.billing.data.SubscriptionStatus>> SubscriptionViewModelSubscriptions, int fieldId) {
        // Only BR._all marks bit 0x1 and returns true; any other field id returns false, so no
        // rebind follows.
        switch (fieldId) {
            case com.lannonia.lightdj.BR._all: {
                synchronized(this) {
                        mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeSubscriptionViewModelBasicContent(androidx.lifecycle.LiveData<com.lannonia.lightdj.billing.data.ContentResource> SubscriptionViewModelBasicContent, int fieldId) {
        // Same rule as above, marking bit 0x2 for basicContent.
        switch (fieldId) {
            case com.lannonia.lightdj.BR._all: {
                synchronized(this) {
                        mDirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeSubscriptionViewModelLoading(androidx.lifecycle.LiveData<java.lang.Boolean> SubscriptionViewModelLoading, int fieldId) {
        // Same rule as above, marking bit 0x4 for loading.
        switch (fieldId) {
            case com.lannonia.lightdj.BR._all: {
                synchronized(this) {
                        mDirtyFlags |= 0x4L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Takes and clears the flags in one locked step, so a change that arrives while views are
        // being updated sets new bits and causes another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.lannonia.lightdj.billing.ui.SubscriptionStatusViewModel subscriptionViewModel = mSubscriptionViewModel;
        com.lannonia.lightdj.billing.ui.BillingViewModel billingViewModel = mBillingViewModel;
        java.util.List<com.lannonia.lightdj.billing.data.SubscriptionStatus> subscriptionViewModelSubscriptionsGetValue = null;
        boolean subscriptionViewModelLoadingUnbox = false;
        com.lannonia.lightdj.billing.data.ContentResource subscriptionViewModelBasicContentValue = null;
        androidx.lifecycle.LiveData<java.util.List<com.lannonia.lightdj.billing.data.SubscriptionStatus>> subscriptionViewModelSubscriptions = null;
        java.lang.Boolean subscriptionViewModelLoadingValue = null;
        androidx.lifecycle.LiveData<com.lannonia.lightdj.billing.data.ContentResource> subscriptionViewModelBasicContent = null;
        androidx.lifecycle.LiveData<java.lang.Boolean> subscriptionViewModelLoading = null;

        // 0x2f groups every bit that needs a LiveData read; with only 0x10 set, this block and
        // every view update below are skipped.
        if ((dirtyFlags & 0x2fL) != 0) {


            // Example: a subscriptions change sets 0x1, and 0x1 & 0x29 is non-zero while 0x1 &
            // 0x2a and 0x1 & 0x2c are zero, so only this read and updateHomeViews run.
            if ((dirtyFlags & 0x29L) != 0) {

                    if (subscriptionViewModel != null) {
                        // read subscriptionViewModel.subscriptions
                        subscriptionViewModelSubscriptions = subscriptionViewModel.subscriptions;
                    }
                    // Observes the LiveData under slot 0, so its later changes call onFieldChange
                    // with id 0; with no model the argument is null and updateHomeViews then gets
                    // a null list.
                    updateLiveDataRegistration(0, subscriptionViewModelSubscriptions);


                    if (subscriptionViewModelSubscriptions != null) {
                        // read subscriptionViewModel.subscriptions.getValue()
                        subscriptionViewModelSubscriptionsGetValue = subscriptionViewModelSubscriptions.getValue();
                    }
            }
            if ((dirtyFlags & 0x2aL) != 0) {

                    if (subscriptionViewModel != null) {
                        // read subscriptionViewModel.basicContent
                        subscriptionViewModelBasicContent = subscriptionViewModel.basicContent;
                    }
                    // Slot 1; with no model, updateBasicContent receives a null ContentResource.
                    updateLiveDataRegistration(1, subscriptionViewModelBasicContent);


                    if (subscriptionViewModelBasicContent != null) {
                        // read subscriptionViewModel.basicContent.getValue()
                        subscriptionViewModelBasicContentValue = subscriptionViewModelBasicContent.getValue();
                    }
            }
            if ((dirtyFlags & 0x2cL) != 0) {

                    if (subscriptionViewModel != null) {
                        // read subscriptionViewModel.loading
                        subscriptionViewModelLoading = subscriptionViewModel.loading;
                    }
                    // Slot 2; the result is read below and unboxed for the progress bar.
                    updateLiveDataRegistration(2, subscriptionViewModelLoading);


                    // A null model, LiveData or value leaves subscriptionViewModelLoadingValue
                    // null, and safeUnbox turns that into false.
                    if (subscriptionViewModelLoading != null) {
                        // read subscriptionViewModel.loading.getValue()
                        subscriptionViewModelLoadingValue = subscriptionViewModelLoading.getValue();
                    }


                    // read subscriptionViewModel.loading.getValue().booleanValue()
                    subscriptionViewModelLoadingUnbox = androidx.databinding.ViewDataBinding.safeUnbox(subscriptionViewModelLoadingValue);
            }
        }
        // The listeners are fixed at construction, so they are attached only on a full
        // invalidation.
        if ((dirtyFlags & 0x20L) != 0) {

            this.accountHoldButton.setOnClickListener(mCallback3);
            this.homeSmallCard.setOnClickListener(mCallback1);
            this.mboundView3.setOnClickListener(mCallback2);
        }
        // Each mask here matches its read block above, so every adapter gets the value just read;
        // for example, flags 0x8 run all three adapters.
        if ((dirtyFlags & 0x2aL) != 0) {

            com.lannonia.lightdj.billing.ui.SubscriptionBindingAdapter.updateBasicContent(this.homeMonthlyMessage, subscriptionViewModelBasicContentValue);
        }
        if ((dirtyFlags & 0x29L) != 0) {

            com.lannonia.lightdj.billing.ui.SubscriptionBindingAdapter.updateHomeViews(this.mboundView1, subscriptionViewModelSubscriptionsGetValue);
        }
        if ((dirtyFlags & 0x2cL) != 0) {

            com.lannonia.lightdj.billing.ui.SubscriptionBindingAdapter.loadingProgressBar(this.mboundView6, subscriptionViewModelLoadingUnbox);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // billingViewModel != null
        boolean billingViewModelJavaLangObjectNull = false;
        // subscriptionViewModel != null
        boolean subscriptionViewModelJavaLangObjectNull = false;
        // subscriptionViewModel
        com.lannonia.lightdj.billing.ui.SubscriptionStatusViewModel subscriptionViewModel = mSubscriptionViewModel;
        // billingViewModel
        com.lannonia.lightdj.billing.ui.BillingViewModel billingViewModel = mBillingViewModel;


        // Both models were copied into locals before the switch; a click whose target model is
        // null does nothing.
        switch(sourceId) {
            case 2: {
                // subscriptionViewModel != null
                subscriptionViewModelJavaLangObjectNull = (subscriptionViewModel) != (null);
                if (subscriptionViewModelJavaLangObjectNull) {


                    subscriptionViewModel.transferSubscriptions();
                }
                break;
            }
            case 3: {
                // billingViewModel != null
                billingViewModelJavaLangObjectNull = (billingViewModel) != (null);
                if (billingViewModelJavaLangObjectNull) {


                    billingViewModel.openAccountHoldSubscription();
                }
                break;
            }
            case 1: {
                // billingViewModel != null
                billingViewModelJavaLangObjectNull = (billingViewModel) != (null);
                if (billingViewModelJavaLangObjectNull) {


                    billingViewModel.openPlayStoreSubscriptions();
                }
                break;
            }
        }
    }
}
