/*
 * Binds activity_lifxtroubleshooting, a LinearLayout root containing one ImageView. inflate builds
 * the view tree and passes its root to bind, which finds that child by id and returns a binding
 * holding both, or throws a NullPointerException naming the id.
 */
package com.lannonia.lightdj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannonia.lightdj.R;

public final class ActivityLifxtroubleshootingBinding implements ViewBinding {
  /**
   * Returned by getRoot as a LinearLayout, the same object bind was given.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imageView;

  private ActivityLifxtroubleshootingBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView imageView) {
    this.rootView = rootView;
    this.imageView = imageView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLifxtroubleshootingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLifxtroubleshootingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the root bind expects, not parent.
    View root = inflater.inflate(R.layout.activity_lifxtroubleshooting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLifxtroubleshootingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The block has a single check, so the exception can only name imageView.
      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if the root is not a LinearLayout.
      return new ActivityLifxtroubleshootingBinding((LinearLayout) rootView, imageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
