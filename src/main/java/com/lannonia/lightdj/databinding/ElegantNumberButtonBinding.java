/*
 * Binds a counter widget laid out in a LinearLayout, with add and subtract buttons and a middle
 * number_counter Button. Inflate hands the view tree to bind. Bind finds the add button, takes the
 * root itself as the layout field, then finds the counter and subtract buttons, throwing on the
 * first one missing. The layout field and getRoot return the same LinearLayout.
 */
package com.lannonia.lightdj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannonia.lightdj.R;

public final class ElegantNumberButtonBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button addBtn;

  /**
   * The same object as the root, not a child found by ID.
   */
  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final Button numberCounter;

  @NonNull
  public final Button subtractBtn;

  private ElegantNumberButtonBinding(@NonNull LinearLayout rootView, @NonNull Button addBtn,
      @NonNull LinearLayout layout, @NonNull Button numberCounter, @NonNull Button subtractBtn) {
    this.rootView = rootView;
    this.addBtn = addBtn;
    this.layout = layout;
    this.numberCounter = numberCounter;
    this.subtractBtn = subtractBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ElegantNumberButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ElegantNumberButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent gives fitting layout params; attaching happens only in the
    // check below.
    View root = inflater.inflate(R.layout.elegant_number_button, parent, false);
    // A true attachToParent requires a non-null parent, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ElegantNumberButtonBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its ID left in id.
    int id;
    missingId: {
      id = R.id.add_btn;
      Button addBtn = ViewBindings.findChildViewById(rootView, id);
      if (addBtn == null) {
        break missingId;
      }

      // The root is taken by cast, not by lookup, because findChildViewById searches only below
      // the root. This cast runs between lookups, so a root of another type throws
      // ClassCastException after add_btn is found but before the other two buttons are checked.
      LinearLayout layout = (LinearLayout) rootView;

      id = R.id.number_counter;
      Button numberCounter = ViewBindings.findChildViewById(rootView, id);
      if (numberCounter == null) {
        break missingId;
      }

      id = R.id.subtract_btn;
      Button subtractBtn = ViewBindings.findChildViewById(rootView, id);
      if (subtractBtn == null) {
        break missingId;
      }

      // The root is cast a second time for the private rootView field, which holds the same object
      // as layout.
      return new ElegantNumberButtonBinding((LinearLayout) rootView, addBtn, layout,
          numberCounter, subtractBtn);
    }
    // The ID left by the failing break is turned into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
