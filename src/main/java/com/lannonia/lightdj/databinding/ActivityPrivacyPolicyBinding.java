/*
 * Binds the privacy policy screen: accept and decline buttons, an ImageView, and a TextView with a
 * ScrollView, all under a RelativeLayout root. inflate loads the layout and passes its root to
 * bind, which finds the five children by id in order and either builds the binding or throws a
 * NullPointerException naming the first id it could not find.
 */
package com.lannonia.lightdj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannonia.lightdj.R;

public final class ActivityPrivacyPolicyBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button acceptButton;

  @NonNull
  public final Button declineButton;

  @NonNull
  public final ImageView imageView2;

  @NonNull
  public final ScrollView ppScrollView;

  /**
   * ppTextView and ppScrollView are looked up separately by id, so this class does not show
   * whether the text view sits inside the scroll view.
   */
  @NonNull
  public final TextView ppTextView;

  private ActivityPrivacyPolicyBinding(@NonNull RelativeLayout rootView,
      @NonNull Button acceptButton, @NonNull Button declineButton, @NonNull ImageView imageView2,
      @NonNull ScrollView ppScrollView, @NonNull TextView ppTextView) {
    this.rootView = rootView;
    this.acceptButton = acceptButton;
    this.declineButton = declineButton;
    this.imageView2 = imageView2;
    this.ppScrollView = ppScrollView;
    this.ppTextView = ppTextView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPrivacyPolicyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPrivacyPolicyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the return value the inflated root rather than the parent; attaching, if asked
    // for, happens by hand and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_privacy_policy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPrivacyPolicyBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still set to the view that was missing; for example, if
    // only imageView2 is absent, both buttons are found and the message names imageView2's id.
    missingId: {
      id = R.id.acceptButton;
      Button acceptButton = ViewBindings.findChildViewById(rootView, id);
      if (acceptButton == null) {
        break missingId;
      }

      id = R.id.declineButton;
      Button declineButton = ViewBindings.findChildViewById(rootView, id);
      if (declineButton == null) {
        break missingId;
      }

      id = R.id.imageView2;
      ImageView imageView2 = ViewBindings.findChildViewById(rootView, id);
      if (imageView2 == null) {
        break missingId;
      }

      id = R.id.ppScrollView;
      ScrollView ppScrollView = ViewBindings.findChildViewById(rootView, id);
      if (ppScrollView == null) {
        break missingId;
      }

      id = R.id.ppTextView;
      TextView ppTextView = ViewBindings.findChildViewById(rootView, id);
      if (ppTextView == null) {
        break missingId;
      }

      // Reached only when all five views exist; the cast throws ClassCastException if the root is
      // not a RelativeLayout.
      return new ActivityPrivacyPolicyBinding((RelativeLayout) rootView, acceptButton, declineButton,
          imageView2, ppScrollView, ppTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
