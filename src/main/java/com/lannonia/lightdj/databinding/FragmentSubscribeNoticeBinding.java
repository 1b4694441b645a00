/*
 * Types the binding of the fragment_subscribe_notice layout. It holds the six views that carry ids
 * there: two buttons, an image, two text views and the main LinearLayout. It also holds the
 * subscription and billing view models, which the implementing class stores through the abstract
 * setters and the getters read back from the protected fields. Every static inflate and bind
 * overload ends in ViewDataBinding's inflateInternal or bind with this layout id.
 * DataBindingUtil's default component is used when none is passed.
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
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lannonia.lightdj.R;
import com.lannonia.lightdj.billing.ui.BillingViewModel;
import com.lannonia.lightdj.billing.ui.SubscriptionStatusViewModel;

/**
 * Base type for the subscribe notice layout binding. It exposes the views that have ids and holds
 * the two view models that the implementing class stores.
 */
public abstract class FragmentSubscribeNoticeBinding extends ViewDataBinding {
  @NonNull
  public final Button buttonLearn;

  @NonNull
  public final Button buttonPurchase;

  @NonNull
  public final ImageView freeOrPremium;

  @NonNull
  public final TextView lifetimeText;

  @NonNull
  public final LinearLayout screenMain;

  @NonNull
  public final TextView thanksText;

  /**
   * Written only through the implementing class's setter; getSubscriptionViewModel returns it, or
   * null if none was set.
   */
  @Bindable
  protected SubscriptionStatusViewModel mSubscriptionViewModel;

  @Bindable
  protected BillingViewModel mBillingViewModel;

  /**
   * The implementing class passes the views in this parameter order; each final field is assigned
   * exactly once here.
   */
  protected FragmentSubscribeNoticeBinding(Object _bindingComponent, View _root,
      int _localFieldCount, Button buttonLearn, Button buttonPurchase, ImageView freeOrPremium,
      TextView lifetimeText, LinearLayout screenMain, TextView thanksText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.buttonLearn = buttonLearn;
    this.buttonPurchase = buttonPurchase;
    this.freeOrPremium = freeOrPremium;
    this.lifetimeText = lifetimeText;
    this.screenMain = screenMain;
    this.thanksText = thanksText;
  }

  /**
   * Abstract so that the implementing class decides how a new model is stored and whether views
   * are rebound.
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

  /**
   * With a non-null root and attachToRoot true, the inflated layout is added to root; with false,
   * root only supplies layout params.
   */
  @NonNull
  public static FragmentSubscribeNoticeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentSubscribeNoticeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentSubscribeNoticeBinding>inflateInternal(inflater, R.layout.fragment_subscribe_notice, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent and no attaching, so the caller must add the root to a container
   * itself.
   */
  @NonNull
  public static FragmentSubscribeNoticeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentSubscribeNoticeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentSubscribeNoticeBinding>inflateInternal(inflater, R.layout.fragment_subscribe_notice, null, false, component);
  }

  /**
   * The cast assumes the view comes from this layout, so the binding found for it is of this type.
   */
  @NonNull
  public static FragmentSubscribeNoticeBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentSubscribeNoticeBinding bind(@NonNull View view,
      @Nullable Object component) {
    return (FragmentSubscribeNoticeBinding)bind(component, view, R.layout.fragment_subscribe_notice);
  }
}
