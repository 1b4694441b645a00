/*
 * Finds and holds the views of the palette row layout. bind looks up twelve child views by id and
 * stops at the first one missing: the two ImageViews, the inner layout, the name text and pv1 to
 * pv8. inflate never attaches during inflation and adds the root to the parent itself when asked,
 * so bind always receives the layout's own root. The private constructor is reached only from
 * bind, so each field is set from a view that was found.
 */
package com.lannonia.lightdj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannonia.lightdj.R;

/**
 * Binds the views of R.layout.palette_item, whose root must be a LinearLayout. Also bound as the
 * included paletteItem of recycler_scenemaker_item.
 */
public final class PaletteItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView add;

  @NonNull
  public final ImageView disable;

  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final TextView nameTextView;

  @NonNull
  public final View pv1;

  @NonNull
  public final View pv2;

  @NonNull
  public final View pv3;

  @NonNull
  public final View pv4;

  @NonNull
  public final View pv5;

  @NonNull
  public final View pv6;

  @NonNull
  public final View pv7;

  @NonNull
  public final View pv8;

  private PaletteItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView add,
      @NonNull ImageView disable, @NonNull LinearLayout layout, @NonNull TextView nameTextView,
      @NonNull View pv1, @NonNull View pv2, @NonNull View pv3, @NonNull View pv4,
      @NonNull View pv5, @NonNull View pv6, @NonNull View pv7, @NonNull View pv8) {
    this.rootView = rootView;
    this.add = add;
    this.disable = disable;
    this.layout = layout;
    this.nameTextView = nameTextView;
    this.pv1 = pv1;
    this.pv2 = pv2;
    this.pv3 = pv3;
    this.pv4 = pv4;
    this.pv5 = pv5;
    this.pv6 = pv6;
    this.pv7 = pv7;
    this.pv8 = pv8;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PaletteItemBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root gets no layout params until someone adds it to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PaletteItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and adding the view below keeps the returned root the layout's
    // LinearLayout; inflating with true would return the parent instead.
    View root = inflater.inflate(R.layout.palette_item, parent, false);
    if (attachToParent) {
      // When attachToParent is true, a null parent throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PaletteItemBinding bind(@NonNull View rootView) {
    // Holds the id being looked up; it is read after the block if a lookup fails.
    int id;
    // The first missing id stays in id, so the exception names that view.
    missingId: {
      id = R.id.add;
      // findChildViewById returns null when no child has the id, which sends control past the
      // labeled block.
      ImageView add = ViewBindings.findChildViewById(rootView, id);
      if (add == null) {
        break missingId;
      }

      id = R.id.disable;
      ImageView disable = ViewBindings.findChildViewById(rootView, id);
      if (disable == null) {
        break missingId;
      }

      id = R.id.layout;
      LinearLayout layout = ViewBindings.findChildViewById(rootView, id);
      if (layout == null) {
        break missingId;
      }

      id = R.id.nameTextView;
      TextView nameTextView = ViewBindings.findChildViewById(rootView, id);
      if (nameTextView == null) {
        break missingId;
      }

      id = R.id.pv1;
      View pv1 = ViewBindings.findChildViewById(rootView, id);
      if (pv1 == null) {
        break missingId;
      }

      id = R.id.pv2;
      View pv2 = ViewBindings.findChildViewById(rootView, id);
      if (pv2 == null) {
        break missingId;
      }

      id = R.id.pv3;
      View pv3 = ViewBindings.findChildViewById(rootView, id);
      if (pv3 == null) {
        break missingId;
      }

      id = R.id.pv4;
      View pv4 = ViewBindings.findChildViewById(rootView, id);
      if (pv4 == null) {
        break missingId;
      }

      id = R.id.pv5;
      View pv5 = ViewBindings.findChildViewById(rootView, id);
      if (pv5 == null) {
        break missingId;
      }

      id = R.id.pv6;
      View pv6 = ViewBindings.findChildViewById(rootView, id);
      if (pv6 == null) {
        break missingId;
      }

      id = R.id.pv7;
      View pv7 = ViewBindings.findChildViewById(rootView, id);
      if (pv7 == null) {
        break missingId;
      }

      id = R.id.pv8;
      View pv8 = ViewBindings.findChildViewById(rootView, id);
      if (pv8 == null) {
        break missingId;
      }

      // Reaching this line means all twelve views were found. The cast throws ClassCastException
      // if the root is not a LinearLayout.
      return new PaletteItemBinding((LinearLayout) rootView, add, disable, layout, nameTextView,
          pv1, pv2, pv3, pv4, pv5, pv6, pv7, pv8);
    }
    // getResourceName turns the numeric id back into its full name, such as
    // com.lannonia.lightdj:id/pv3, for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
