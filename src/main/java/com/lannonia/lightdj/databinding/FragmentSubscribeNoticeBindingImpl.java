/*
 * Binds the subscribe-notice layout's views to a FragmentSubscribeNoticeBinding without pushing
 * any data into them. The public constructor has mapBindings collect the root and six id-mapped
 * views into a seven-slot array, and the private constructor hands those views to the superclass.
 * The two view-model setters only store references, and executeBindings only clears the dirty
 * bits, so setting either model changes no view content.
 */
package com.lannonia.lightdj.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lannonia.lightdj.R;

public class FragmentSubscribeNoticeBindingImpl extends FragmentSubscribeNoticeBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Each id maps to a slot in the bindings array, and slot 0 is kept for the root, which is
        // why mapBindings is asked for 7 slots for these six views.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.screen_main, 1);
        sViewsWithIds.put(R.id.free_or_premium, 2);
        sViewsWithIds.put(R.id.lifetimeText, 3);
        sViewsWithIds.put(R.id.thanksText, 4);
        sViewsWithIds.put(R.id.button_purchase, 5);
        sViewsWithIds.put(R.id.button_learn, 6);
    }
    @NonNull
    private final android.widget.ScrollView mboundView0;

    public FragmentSubscribeNoticeBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private FragmentSubscribeNoticeBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero local fields are observed, so onFieldChange never receives LiveData. The views go
        // in the superclass constructor's parameter order, not slot order; for example, slot 6
        // (button_learn) comes first.
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[6]
            , (android.widget.Button) bindings[5]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.TextView) bindings[3]
            , (android.widget.LinearLayout) bindings[1]
            , (android.widget.TextView) bindings[4]
            );
        this.mboundView0 = (android.widget.ScrollView) bindings[0];
        // Clears the tag that mapBindings used to find the root ScrollView.
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Overwrites the all-ones starting value of mDirtyFlags with 0x4 and schedules a first
        // binding pass.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any nonzero bit, including the 0x4 from invalidateAll, counts as pending until
            // executeBindings zeroes the flags.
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
            // Returning false tells the caller that this layout declares no variable with that id.
            variableSet = false;
        }
            return variableSet;
    }

    public void setBillingViewModel(@Nullable com.lannonia.lightdj.billing.ui.BillingViewModel BillingViewModel) {
        // Stores the model only: no dirty bit is set and no rebind is requested, and
        // executeBindings never reads it.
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
            // Nothing is bound here; zeroing the flags is what makes hasPendingBindings return
            // false afterwards.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
