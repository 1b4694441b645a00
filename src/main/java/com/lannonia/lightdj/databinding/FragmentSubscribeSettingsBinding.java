/*
 * Declares the view handles and the two bindable view models for the subscribe-settings layout,
 * plus static factories that inflate or bind that layout. Every inflate and bind overload ends in
 * ViewDataBinding's inflateInternal or bind with R.layout.fragment_subscribe_settings. The
 * overloads without a component argument pass DataBindingUtil's default component. A subclass
 * locates the views and passes them to the constructor, which sets the view fields once. That
 * subclass also implements the two abstract setters, which decide how a new model triggers
 * rebinding.
 */
package com.lannonia.lightdj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lannonia.lightdj.R;
import com.lannonia.lightdj.billing.ui.BillingViewModel;
import com.lannonia.lightdj.billing.ui.SubscriptionStatusViewModel;

public abstract class FragmentSubscribeSettingsBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout settingsTransferMessage;

  @NonNull
  public final TextView settingsTransferMessageText;

  @NonNull
  public final Button subscriptionOptionFullIapButton;

  @NonNull
  public final Button subscriptionOptionMonthlyButton;

  @NonNull
  public final Button subscriptionOptionYearlyButton;

  @Bindable
  protected SubscriptionStatusViewModel mSubscriptionViewModel;

  @Bindable
  protected BillingViewModel mBillingViewModel;

  /**
   * _localFieldCount is handed to ViewDataBinding to size its table of observed fields. The views
   * must already be found, because they land in final fields.
   */
  protected FragmentSubscribeSettingsBinding(Object _bindingComponent, View _root,
      int _localFieldCount, LinearLayout settingsTransferMessage,
      TextView settingsTransferMessageText, Button subscriptionOptionFullIapButton,
      Button subscriptionOptionMonthlyButton, Button subscriptionOptionYearlyButton) {
    super(_bindingComponent, _root, _localFieldCount);
    this.settingsTransferMessage = settingsTransferMessage;
    this.settingsTransferMessageText = settingsTransferMessageText;
    this.subscriptionOptionFullIapButton = subscriptionOptionFullIapButton;
    this.subscriptionOptionMonthlyButton = subscriptionOptionMonthlyButton;
    this.subscriptionOptionYearlyButton = subscriptionOptionYearlyButton;
  }

  /**
   * Abstract so the subclass can mark which bindings depend on the model and request a rebind.
   */
  public abstract void setSubscriptionViewModel(
      @Nullable SubscriptionStatusViewModel subscriptionViewModel);

  @Nullable
  public SubscriptionStatusViewModel getSubscriptionViewModel() {
    return mSubscriptionViewModel;
  }

  public abstract void setBillingViewModel(@Nullable BillingViewModel billingViewModel);

  @Nullable
  public BillingViewModel getBillingViewModel() {
    return mBillingViewModel;
  }

  @NonNull
  public static FragmentSubscribeSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot false, root only supplies layout parameters and the inflated view is not
    // added to it.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentSubscribeSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentSubscribeSettingsBinding>inflateInternal(inflater, R.layout.fragment_subscribe_settings, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentSubscribeSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent container, so the returned root gets no layout parameters from one.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentSubscribeSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes a null parent and attachToRoot false, so the binding's root comes back unattached.
    return ViewDataBinding.<FragmentSubscribeSettingsBinding>inflateInternal(inflater, R.layout.fragment_subscribe_settings, null, false, component);
  }

  @NonNull
  public static FragmentSubscribeSettingsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentSubscribeSettingsBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast relies on view being the root of a fragment_subscribe_settings layout.
    return (FragmentSubscribeSettingsBinding)bind(component, view, R.layout.fragment_subscribe_settings);
  }
}
