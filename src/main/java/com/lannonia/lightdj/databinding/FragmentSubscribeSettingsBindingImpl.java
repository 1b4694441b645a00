/*
 * Binds the subscribe-settings screen to the two view models. It shows a progress bar while the
 * subscription model is loading, refreshes the settings views from the subscription list, and
 * routes five button clicks to billing or transfer actions. Setters and LiveData changes set bits
 * in mDirtyFlags and request a rebind. executeBindings then snapshots and clears those bits and
 * runs only the branches whose mask matches. The loading and subscriptions LiveData are observed
 * through local field slots 0 and 1. Each click listener carries a source id that
 * _internalCallbackOnClick switches on, and the current model is read at click time.
 */
package com.lannonia.lightdj.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lannonia.lightdj.R;

public class FragmentSubscribeSettingsBindingImpl extends FragmentSubscribeSettingsBinding implements com.lannonia.lightdj.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Only these two views are found by id. mapBindings fills slots 1 to 7 from views located
        // by their binding tags, and slot 0 is the root, so the array needs 10 slots.
        sViewsWithIds.put(R.id.settings_transfer_message, 8);
        sViewsWithIds.put(R.id.settings_transfer_message_text, 9);
    }
    @NonNull
    private final android.widget.ScrollView mboundView0;
    @NonNull
    private final android.widget.LinearLayout mboundView1;
    @NonNull
    private final android.widget.Button mboundView2;
    @NonNull
    private final android.widget.Button mboundView6;
    @NonNull
    private final android.widget.ProgressBar mboundView7;
    // listeners
    @Nullable
    private final android.view.View.OnClickListener mCallback7;
    @Nullable
    private final android.view.View.OnClickListener mCallback8;
    @Nullable
    private final android.view.View.OnClickListener mCallback5;
    @Nullable
    private final android.view.View.OnClickListener mCallback6;
    @Nullable
    private final android.view.View.OnClickListener mCallback4;

    public FragmentSubscribeSettingsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private FragmentSubscribeSettingsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Two local fields are observed: slot 0 for subscriptionViewModel.loading and slot 1 for
        // subscriptionViewModel.subscriptions. Slots 5, 3 and 4 hold the full-purchase, monthly
        // and yearly buttons.
        super(bindingComponent, root, 2
            , (android.widget.LinearLayout) bindings[8]
            , (android.widget.TextView) bindings[9]
            , (android.widget.Button) bindings[5]
            , (android.widget.Button) bindings[3]
            , (android.widget.Button) bindings[4]
            );
        this.mboundView0 = (android.widget.ScrollView) bindings[0];
        // Each setTag(null) clears the tag that mapBindings used to find that view.
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.LinearLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (android.widget.Button) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView6 = (android.widget.Button) bindings[6];
        this.mboundView6.setTag(null);
        this.mboundView7 = (android.widget.ProgressBar) bindings[7];
        this.mboundView7.setTag(null);
        this.subscriptionOptionFullIapButton.setTag(null);
        this.subscriptionOptionMonthlyButton.setTag(null);
        this.subscriptionOptionYearlyButton.setTag(null);
        setRootTag(root);
        // listeners
        mCallback7 = new com.lannonia.lightdj.generated.callback.OnClickListener(this, 4);
        mCallback8 = new com.lannonia.lightdj.generated.callback.OnClickListener(this, 5);
        mCallback5 = new com.lannonia.lightdj.generated.callback.OnClickListener(this, 2);
        mCallback6 = new com.lannonia.lightdj.generated.callback.OnClickListener(this, 3);
        mCallback4 = new com.lannonia.lightdj.generated.callback.OnClickListener(this, 1);
        // Sets only the 0x10 invalidate-all bit. Every mask in executeBindings includes that bit,
        // so the first pass attaches the listeners, registers both LiveData and runs both
        // adapters.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True while any bit is set, for instance after a setter or an observed LiveData
            // change that has not been bound yet.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 1: billingViewModel, 2: subscriptionViewModel
        if (1 == variableId) {
            setBillingViewModel((com.lannonia.lightdj.billing.ui.BillingViewModel) variable);
        }
        else if (2 == variableId) {
            setSubscriptionViewModel((com.lannonia.lightdj.billing.ui.SubscriptionStatusViewModel) variable);
        }
        else {
            // False signals that this layout has no variable with that id.
            variableSet = false;
        }
            return variableSet;
    }

    public void setBillingViewModel(@Nullable com.lannonia.lightdj.billing.ui.BillingViewModel BillingViewModel) {
        this.mBillingViewModel = BillingViewModel;
        synchronized(this) {
            // Bit 0x4 has no branch of its own in executeBindings. The click handlers read
            // mBillingViewModel when a button is pressed, so a new model takes effect on the next
            // click.
            mDirtyFlags |= 0x4L;
        }
        // Reports the change under property id 1 to any listeners on this binding, then schedules
        // a rebind.
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    public void setSubscriptionViewModel(@Nullable com.lannonia.lightdj.billing.ui.SubscriptionStatusViewModel SubscriptionViewModel) {
        this.mSubscriptionViewModel = SubscriptionViewModel;
        synchronized(this) {
            // Bit 0x8 lies in both the 0x19 and 0x1a masks. Replacing this model therefore
            // re-reads and re-registers both LiveData fields and reruns both adapters, but leaves
            // the click listeners alone.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // localFieldId is the slot passed to updateLiveDataRegistration; any other value
                // requests no rebind.
                return onChangeSubscriptionViewModelLoading((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
            case 1 :
                return onChangeSubscriptionViewModelSubscriptions((androidx.lifecycle.LiveData<java.util.List<com.lannonia.lightdj.billing.data.SubscriptionStatus>>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeSubscriptionViewModelLoading(androidx.lifecycle.LiveData<java.lang.Boolean> SubscriptionViewModelLoading, int fieldId) {
        // 0: any property changed
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeSubscriptionViewModelSubscriptions(androidx.lifecycle.LiveData<java.util.List<com.lannonia.lightdj.billing.data.SubscriptionStatus>> SubscriptionViewModelSubscriptions, int fieldId) {
        // Bit 0x2 selects only the subscriptions branches, so a new list does not touch the
        // progress bar.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copying and clearing under the lock means a change that arrives during this pass sets
        // fresh bits and schedules another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.lannonia.lightdj.billing.ui.BillingViewModel billingViewModel = mBillingViewModel;
        java.util.List<com.lannonia.lightdj.billing.data.SubscriptionStatus> subscriptionViewModelSubscriptionsGetValue = null;
        com.lannonia.lightdj.billing.ui.SubscriptionStatusViewModel subscriptionViewModel = mSubscriptionViewModel;
        androidx.lifecycle.LiveData<java.util.List<com.lannonia.lightdj.billing.data.SubscriptionStatus>> subscriptionViewModelSubscriptions = null;
        boolean subscriptionViewModelLoadingGetValue = false;
        androidx.lifecycle.LiveData<java.lang.Boolean> subscriptionViewModelLoading = null;
        java.lang.Boolean subscriptionViewModelLoadingGetValueJavaLangBooleanNull = null;

        // 0x19 combines loading changed (0x1), a new subscription model (0x8) and invalidate-all
        // (0x10).
        if ((dirtyFlags & 0x19L) != 0) {



                if (subscriptionViewModel != null) {
                    // read subscriptionViewModel.loading
                    subscriptionViewModelLoading = subscriptionViewModel.loading;
                }
                // Registers an observer on the current LiveData in slot 0 and replaces any earlier
                // one; with a null model, null is passed and the slot stops observing.
                updateLiveDataRegistration(0, subscriptionViewModelLoading);


                // A null model, a null LiveData or an unset value all leave the Boolean null.
                // safeUnbox turns that into false, so loadingProgressBar receives false.
                if (subscriptionViewModelLoading != null) {
                    // read subscriptionViewModel.loading.getValue()
                    subscriptionViewModelLoadingGetValueJavaLangBooleanNull = subscriptionViewModelLoading.getValue();
                }


                // read safeUnbox(subscriptionViewModel.loading.getValue())
                subscriptionViewModelLoadingGetValue = androidx.databinding.ViewDataBinding.safeUnbox(subscriptionViewModelLoadingGetValueJavaLangBooleanNull);
        }
        // 0x1a combines subscriptions changed (0x2), a new subscription model (0x8) and
        // invalidate-all (0x10).
        if ((dirtyFlags & 0x1aL) != 0) {



                if (subscriptionViewModel != null) {
                    // read subscriptionViewModel.subscriptions
                    subscriptionViewModelSubscriptions = subscriptionViewModel.subscriptions;
                }
                updateLiveDataRegistration(1, subscriptionViewModelSubscriptions);


                // With no model or no value yet, updateSettingsViews receives a null list.
                if (subscriptionViewModelSubscriptions != null) {
                    // read subscriptionViewModel.subscriptions.getValue()
                    subscriptionViewModelSubscriptionsGetValue = subscriptionViewModelSubscriptions.getValue();
                }
        }
        // Same mask as the read above, so the adapter runs exactly when the list was re-read.
        if ((dirtyFlags & 0x1aL) != 0) {

            // Applied to the LinearLayout in slot 1, not to the transfer-message views held by the
            // superclass.
            com.lannonia.lightdj.billing.ui.SubscriptionBindingAdapter.updateSettingsViews(this.mboundView1, subscriptionViewModelSubscriptionsGetValue);
        }
        // Listeners need attaching only once, because each one reads its model when clicked; 0x10
        // is set by invalidateAll.
        if ((dirtyFlags & 0x10L) != 0) {

            // Example: the yearly button gets mCallback6, source id 3, which the switch maps to
            // buyYearly.
            this.mboundView2.setOnClickListener(mCallback4);
            this.mboundView6.setOnClickListener(mCallback8);
            this.subscriptionOptionFullIapButton.setOnClickListener(mCallback7);
            this.subscriptionOptionMonthlyButton.setOnClickListener(mCallback5);
            this.subscriptionOptionYearlyButton.setOnClickListener(mCallback6);
        }
        if ((dirtyFlags & 0x19L) != 0) {

            // Guarded by the same 0x19 mask as the read above, so the value passed here was
            // computed in this pass.
            com.lannonia.lightdj.billing.ui.SubscriptionBindingAdapter.loadingProgressBar(this.mboundView7, subscriptionViewModelLoadingGetValue);
        }
    }
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // sourceId is the id given when the listener was built, and an unknown id does nothing.
        // Each case copies the model field into a local once, so a setter running meanwhile cannot
        // null it between the check and the call.
        switch(sourceId) {
            case 1: {
                // localize variables for thread safety
                // billingViewModel
                com.lannonia.lightdj.billing.ui.BillingViewModel billingViewModel = mBillingViewModel;
                // billingViewModel != null
                boolean billingViewModelJavaLangObjectNull = false;



                // A null billing model makes the press do nothing.
                billingViewModelJavaLangObjectNull = (billingViewModel) != (null);
                if (billingViewModelJavaLangObjectNull) {


                    // Reached from mboundView2, the button in slot 2, through mCallback4.
                    billingViewModel.openPlayStoreSubscriptions();
                }
                break;
            }
            case 2: {
                // localize variables for thread safety
                // billingViewModel
                com.lannonia.lightdj.billing.ui.BillingViewModel billingViewModel = mBillingViewModel;
                // billingViewModel != null
                boolean billingViewModelJavaLangObjectNull = false;



                billingViewModelJavaLangObjectNull = (billingViewModel) != (null);
                if (billingViewModelJavaLangObjectNull) {


                    // Reached from subscriptionOptionMonthlyButton through mCallback5.
                    billingViewModel.buyMonthly();
                }
                break;
            }
            case 3: {
                // localize variables for thread safety
                // billingViewModel
                com.lannonia.lightdj.billing.ui.BillingViewModel billingViewModel = mBillingViewModel;
                // billingViewModel != null
                boolean billingViewModelJavaLangObjectNull = false;



                billingViewModelJavaLangObjectNull = (billingViewModel) != (null);
                if (billingViewModelJavaLangObjectNull) {


                    // Reached from subscriptionOptionYearlyButton through mCallback6.
                    billingViewModel.buyYearly();
                }
                break;
            }
            case 4: {
                // localize variables for thread safety
                // billingViewModel
                com.lannonia.lightdj.billing.ui.BillingViewModel billingViewModel = mBillingViewModel;
                // billingViewModel != null
                boolean billingViewModelJavaLangObjectNull = false;



                billingViewModelJavaLangObjectNull = (billingViewModel) != (null);
                if (billingViewModelJavaLangObjectNull) {


                    // Reached from subscriptionOptionFullIapButton through mCallback7.
                    billingViewModel.buyFullPurchase();
                }
                break;
            }
            case 5: {
                // localize variables for thread safety
                // subscriptionViewModel
                com.lannonia.lightdj.billing.ui.SubscriptionStatusViewModel subscriptionViewModel = mSubscriptionViewModel;
                // subscriptionViewModel != null
                boolean subscriptionViewModelJavaLangObjectNull = false;



                // A null subscription model makes the press do nothing.
                subscriptionViewModelJavaLangObjectNull = (subscriptionViewModel) != (null);
                if (subscriptionViewModelJavaLangObjectNull) {


                    // Reached from mboundView6, the button in slot 6, through mCallback8.
                    subscriptionViewModel.transferSubscriptions();
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): subscriptionViewModel.loading
        flag 1 (0x2L): subscriptionViewModel.subscriptions
        flag 2 (0x4L): billingViewModel
        flag 3 (0x8L): subscriptionViewModel
        flag 4 (0x10L): invalidate all
    flag mapping end*/
}
