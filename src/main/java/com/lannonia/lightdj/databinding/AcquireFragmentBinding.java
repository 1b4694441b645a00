/*
 * Holds typed references to the views of the acquire_fragment layout, whose root must be a
 * FrameLayout containing an error TextView, a RecyclerView named list and a Toolbar. Both inflate
 * methods build the view tree and pass its root to bind. bind looks up each child by id in a fixed
 * order and calls the private constructor only when all three are found, so every instance holds
 * non-null views.
 */
package com.lannonia.lightdj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannonia.lightdj.R;

public final class AcquireFragmentBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView errorTextview;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so an instance exists only after bind has found all three children.
   */
  private AcquireFragmentBinding(@NonNull FrameLayout rootView, @NonNull TextView errorTextview,
      @NonNull RecyclerView list, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.errorTextview = errorTextview;
    this.list = list;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AcquireFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AcquireFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the call returns the layout's own root; parent only
    // supplies layout parameters, and attaching is done below with addView.
    View root = inflater.inflate(R.layout.acquire_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AcquireFragmentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.error_textview;
      TextView errorTextview = ViewBindings.findChildViewById(rootView, id);
      // A miss breaks out with id still holding the id just tried, so the exception names the
      // first absent view; e.g. if list is missing, control leaves with id equal to R.id.list and
      // toolbar is never searched.
      if (errorTextview == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new AcquireFragmentBinding((FrameLayout) rootView, errorTextview, list, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
