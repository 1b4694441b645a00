/*
 * Declares handles to the sixteen views of the subscribe-status layout, the two bindable view
 * models, and static factories that inflate or bind fragment_subscribe_status. A subclass finds
 * the views, passes them to the protected constructor in its fixed parameter order, and implements
 * the two abstract setters. The getters just return whatever those setters stored, which is null
 * before the first call. The factory overloads without a component argument supply
 * DataBindingUtil's default component before reaching ViewDataBinding's inflateInternal or bind.
 */
package com.lannonia.lightdj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lannonia.lightdj.R;
import com.lannonia.lightdj.billing.ui.BillingViewModel;
import com.lannonia.lightdj.billing.ui.SubscriptionStatusViewModel;

public abstract class FragmentSubscribeStatusBinding extends ViewDataBinding {
  @NonNull
  public final Button accountHoldButton;

  @NonNull
  public final TextView disclaimerText;

  @NonNull
  public final LinearLayout homeAccountHoldMessage;

  @NonNull
  public final LinearLayout homeAccountUnlockedMessage;

  @NonNull
  public final TextView homeGracePeriodMessage;

  @NonNull
  public final CardView homeMainCard;

  @NonNull
  public final ImageView homeMonthlyImage;

  @NonNull
  public final LinearLayout homeMonthlyMessage;

  @NonNull
  public final TextView homeMonthlyText;

  @NonNull
  public final LinearLayout homePaywallMessage;

  @NonNull
  public final TextView homeRestoreMessage;

  @NonNull
  public final CardView homeSmallCard;

  @NonNull
  public final LinearLayout homeTransferMessage;

  @NonNull
  public final TextView otherStatusText;

  @NonNull
  public final Button privacyButton;

  @NonNull
  public final Button termsButton;

  @Bindable
  protected SubscriptionStatusViewModel mSubscriptionViewModel;

  @Bindable
  protected BillingViewModel mBillingViewModel;

  /**
   * Parameters follow the alphabetical order of the field names, so a subclass passing views by
   * position must keep that order. _localFieldCount sizes ViewDataBinding's table of observed
   * fields.
   */
  protected FragmentSubscribeStatusBinding(Object _bindingComponent, View _root,
      int _localFieldCount, Button accountHoldButton, TextView disclaimerText,
      LinearLayout homeAccountHoldMessage, LinearLayout homeAccountUnlockedMessage,
      TextView homeGracePeriodMessage, CardView homeMainCard, ImageView homeMonthlyImage,
      LinearLayout homeMonthlyMessage, TextView homeMonthlyText, LinearLayout homePaywallMessage,
      TextView homeRestoreMessage, CardView homeSmallCard, LinearLayout homeTransferMessage,
      TextView otherStatusText, Button privacyButton, Button termsButton) {
    super(_bindingComponent, _root, _localFieldCount);
    this.accountHoldButton = accountHoldButton;
    this.disclaimerText = disclaimerText;
    this.homeAccountHoldMessage = homeAccountHoldMessage;
    this.homeAccountUnlockedMessage = homeAccountUnlockedMessage;
    this.homeGracePeriodMessage = homeGracePeriodMessage;
    this.homeMainCard = homeMainCard;
    this.homeMonthlyImage = homeMonthlyImage;
    this.homeMonthlyMessage = homeMonthlyMessage;
    this.homeMonthlyText = homeMonthlyText;
    this.homePaywallMessage = homePaywallMessage;
    this.homeRestoreMessage = homeRestoreMessage;
    this.homeSmallCard = homeSmallCard;
    this.homeTransferMessage = homeTransferMessage;
    this.otherStatusText = otherStatusText;
    this.privacyButton = privacyButton;
    this.termsButton = termsButton;
  }

  /**
   * Abstract so the subclass decides which bindings a new model marks dirty.
   */
  public abstract void setSubscriptionViewModel(
      @Nullable SubscriptionStatusViewModel subscriptionViewModel);

  @Nullable
  public SubscriptionStatusViewModel getSubscriptionViewModel() {
    // Returns null until setSubscriptionViewModel has stored a model.
    return mSubscriptionViewModel;
  }

  public abstract void setBillingViewModel(@Nullable BillingViewModel billingViewModel);

  @Nullable
  public BillingViewModel getBillingViewModel() {
    // Returns null until setBillingViewModel has stored a model.
    return mBillingViewModel;
  }

  @NonNull
  public static FragmentSubscribeStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the component set as default through DataBindingUtil, which is null if none was set.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentSubscribeStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates fragment_subscribe_status; the binding's root is added to root only when
    // attachToRoot is true.
    return ViewDataBinding.<FragmentSubscribeStatusBinding>inflateInternal(inflater, R.layout.fragment_subscribe_status, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentSubscribeStatusBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentSubscribeStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes a null parent and attachToRoot false, so the root comes back unattached.
    return ViewDataBinding.<FragmentSubscribeStatusBinding>inflateInternal(inflater, R.layout.fragment_subscribe_status, null, false, component);
  }

  @NonNull
  public static FragmentSubscribeStatusBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentSubscribeStatusBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast relies on view being the root of a fragment_subscribe_status layout.
    return (FragmentSubscribeStatusBinding)bind(component, view, R.layout.fragment_subscribe_status);
  }
}
