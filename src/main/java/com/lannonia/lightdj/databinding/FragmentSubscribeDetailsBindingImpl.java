/*
 * Concrete binding for the subscribe details layout. The public constructor maps the views under
 * root into a two-slot array, with slot 1 holding the purchase button, and hands that button to
 * the base type. invalidateAll sets a non-zero dirty value and requests a rebind, and
 * executeBindings sets it back to 0. The view model setters only store their values, so setting a
 * model changes no view.
 */
package com.lannonia.lightdj.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lannonia.lightdj.R;

/**
 * Binding for the subscribe details layout. No expressions are bound, so a rebind only clears the
 * dirty flags.
 */
public class FragmentSubscribeDetailsBindingImpl extends FragmentSubscribeDetailsBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Slot 0 is the root ScrollView, found by its tag.
        sViewsWithIds.put(R.id.button_purchase, 1);
    }
    @NonNull
    private final android.widget.ScrollView mboundView0;

    public FragmentSubscribeDetailsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 2 is the slot count: slot 0 holds the root and slot 1 holds button_purchase, as
        // sViewsWithIds maps it.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private FragmentSubscribeDetailsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // No local fields are observed, which matches onFieldChange returning false for every
        // change.
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[1]
            );
        this.mboundView0 = (android.widget.ScrollView) bindings[0];
        this.mboundView0.setTag(null);
        // After the root's own tag is cleared, setRootTag tags the root with this binding, which
        // lets a later bind of the same view find it.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Any non-zero value keeps hasPendingBindings true until executeBindings runs.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Unknown ids leave variableSet false, so the caller can tell that nothing was bound.
        if (com.lannonia.lightdj.BR.billingViewModel == variableId) {
            setBillingViewModel((com.lannonia.lightdj.billing.ui.BillingViewModel) variable);
        }
        else if (com.lannonia.lightdj.BR.subscriptionViewModel == variableId) {
            setSubscriptionViewModel((com.lannonia.lightdj.billing.ui.SubscriptionStatusViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Only stores the model: no dirty flag is set and no rebind is requested.
     */
    public void setBillingViewModel(@Nullable com.lannonia.lightdj.billing.ui.BillingViewModel BillingViewModel) {
        this.mBillingViewModel = BillingViewModel;
    }
    public void setSubscriptionViewModel(@Nullable com.lannonia.lightdj.billing.ui.SubscriptionStatusViewModel SubscriptionViewModel) {
        this.mSubscriptionViewModel = SubscriptionViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
