/*
 * Binds the palette selection screen's layout, whose root is a RelativeLayout holding one
 * RecyclerView; inflate loads the layout and passes its root to bind, which finds the RecyclerView
 * by id and builds the binding, or throws a NullPointerException naming the id if it is absent.
 */
package com.lannonia.lightdj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannonia.lightdj.R;

public final class ActivityPaletteSelectBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * The list view; this class only locates it and sets no adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView rvNumbers;

  private ActivityPaletteSelectBinding(@NonNull RelativeLayout rootView,
      @NonNull RecyclerView rvNumbers) {
    this.rootView = rootView;
    this.rvNumbers = rvNumbers;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPaletteSelectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPaletteSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns the new root instead of the parent;
    // attaching is done by hand below.
    View root = inflater.inflate(R.layout.activity_palette_select, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPaletteSelectBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // With a single lookup the block either returns the binding or breaks with id set to
    // R.id.rvNumbers for the error message.
    missingId: {
      id = R.id.rvNumbers;
      RecyclerView rvNumbers = ViewBindings.findChildViewById(rootView, id);
      if (rvNumbers == null) {
        break missingId;
      }

      return new ActivityPaletteSelectBinding((RelativeLayout) rootView, rvNumbers);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
