/*
 * Types the binding of the fragment_subscribe_details layout. It holds the purchase button found
 * in that layout and the two view models, and leaves storing the models to the subclass through
 * the abstract setters. Every static inflate and bind overload ends in ViewDataBinding's
 * inflateInternal or bind with this layout id. DataBindingUtil's default component is used when
 * none is passed.
 */
package com.lannonia.lightdj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lannonia.lightdj.R;
import com.lannonia.lightdj.billing.ui.BillingViewModel;
import com.lannonia.lightdj.billing.ui.SubscriptionStatusViewModel;

/**
 * Base type for the subscribe details layout binding. It exposes the view that has an id and holds
 * the two view models that the implementing class stores.
 */
public abstract class FragmentSubscribeDetailsBinding extends ViewDataBinding {
  @NonNull
  public final Button buttonPurchase;

  /**
   * Only the subclass setters store these fields; the getters return whatever was last set, or
   * null.
   */
  @Bindable
  protected SubscriptionStatusViewModel mSubscriptionViewModel;

  @Bindable
  protected BillingViewModel mBillingViewModel;

  /**
   * The subclass passes the view it found, so buttonPurchase is assigned once here and is marked
   * non-null.
   */
  protected FragmentSubscribeDetailsBinding(Object _bindingComponent, View _root,
      int _localFieldCount, Button buttonPurchase) {
    super(_bindingComponent, _root, _localFieldCount);
    this.buttonPurchase = buttonPurchase;
  }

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

  /**
   * With a non-null root and attachToRoot true, the inflated layout is added to root; with false,
   * root only supplies layout params.
   */
  @NonNull
  public static FragmentSubscribeDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentSubscribeDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentSubscribeDetailsBinding>inflateInternal(inflater, R.layout.fragment_subscribe_details, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent, so the root gets no layout params until it is added to a container.
   */
  @NonNull
  public static FragmentSubscribeDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentSubscribeDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentSubscribeDetailsBinding>inflateInternal(inflater, R.layout.fragment_subscribe_details, null, false, component);
  }

  /**
   * The cast assumes the view comes from this layout, so the binding found for it is of this type.
   */
  @NonNull
  public static FragmentSubscribeDetailsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentSubscribeDetailsBinding bind(@NonNull View view,
      @Nullable Object component) {
    return (FragmentSubscribeDetailsBinding)bind(component, view, R.layout.fragment_subscribe_details);
  }
}
