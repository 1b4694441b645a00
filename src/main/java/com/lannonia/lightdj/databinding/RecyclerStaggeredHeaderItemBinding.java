/*
 * Wraps a header row made of a FrameLayout root, an inner layout_elevation LinearLayout and a
 * title text view. Both inflate overloads inflate recycler_staggered_header_item and pass the root
 * to bind, which returns a binding only when both children exist and names the first absent id
 * otherwise.
 */
package com.lannonia.lightdj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannonia.lightdj.R;

public final class RecyclerStaggeredHeaderItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout layoutElevation;

  @NonNull
  public final TextView title;

  /**
   * Receives views already resolved by bind; being private, it keeps every instance non-null.
   */
  private RecyclerStaggeredHeaderItemBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout layoutElevation, @NonNull TextView title) {
    this.rootView = rootView;
    this.layoutElevation = layoutElevation;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecyclerStaggeredHeaderItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root gets no container-based layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecyclerStaggeredHeaderItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; for a true attachToParent, parent must be non-null because addView
    // is called on it.
    View root = inflater.inflate(R.layout.recycler_staggered_header_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecyclerStaggeredHeaderItemBinding bind(@NonNull View rootView) {
    // Leaving the block early keeps the id of the first missing view for the error below.
    int id;
    // layout_elevation is checked before title, so a row missing both reports layout_elevation.
    missingId: {
      id = R.id.layout_elevation;
      LinearLayout layoutElevation = ViewBindings.findChildViewById(rootView, id);
      if (layoutElevation == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The FrameLayout cast of the root follows both lookups.
      return new RecyclerStaggeredHeaderItemBinding((FrameLayout) rootView, layoutElevation, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
