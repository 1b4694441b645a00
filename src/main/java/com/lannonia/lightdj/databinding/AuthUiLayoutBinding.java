/*
 * Wraps an inflated layout whose root is a CoordinatorLayout. That root is exposed both through
 * getRoot and through the public root field, which refer to the same object. Inflate delegates to
 * bind, which only rejects a null root and casts it; there are no child lookups, so no
 * missing-view error can arise.
 */
package com.lannonia.lightdj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.lannonia.lightdj.R;

public final class AuthUiLayoutBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final CoordinatorLayout root;

  private AuthUiLayoutBinding(@NonNull CoordinatorLayout rootView,
      @NonNull CoordinatorLayout root) {
    this.rootView = rootView;
    this.root = root;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AuthUiLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AuthUiLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent supplies matching layout params, while attaching is left to the
    // check below.
    View root = inflater.inflate(R.layout.auth_ui_layout, parent, false);
    // A true attachToParent needs a non-null parent, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AuthUiLayoutBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other type throws ClassCastException here.
    CoordinatorLayout root = (CoordinatorLayout) rootView;

    return new AuthUiLayoutBinding((CoordinatorLayout) rootView, root);
  }
}
