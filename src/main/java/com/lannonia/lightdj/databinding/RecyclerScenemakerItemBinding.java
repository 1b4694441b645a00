/*
 * Wraps one scene-maker list row: effect name and icon, primary and secondary colour buttons, add
 * and delete buttons, a beat counter, a warning icon and an embedded palette. Both inflate
 * overloads inflate recycler_scenemaker_item and pass its root to bind. bind finds each child by
 * id, treats the root RelativeLayout itself as the front view, and wraps the palette subtree in
 * its own PaletteItemBinding, so callers reach those nested views through paletteItem. A binding
 * is returned only when every looked-up child exists.
 */
package com.lannonia.lightdj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannonia.lightdj.ElegantNumberButton;
import com.lannonia.lightdj.R;

/**
 * All references are final and set by the private constructor; frontView and the root refer to the
 * same object.
 */
public final class RecyclerScenemakerItemBinding implements ViewBinding {
  /**
   * Returned by getRoot; unlike the other rows, this root is a RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton addImageBtn;

  @NonNull
  public final ElegantNumberButton beatCounter;

  @NonNull
  public final ImageButton deleteImageBtn;

  @NonNull
  public final ImageView effectIconImageView;

  @NonNull
  public final TextView effectNameView;

  @NonNull
  public final ImageButton effectPrimColorBtn;

  @NonNull
  public final ImageButton effectSecColorBtn;

  @NonNull
  public final RelativeLayout frontView;

  /**
   * A nested binding rather than a view, created by PaletteItemBinding.bind on the paletteItem
   * subtree during bind.
   */
  @NonNull
  public final PaletteItemBinding paletteItem;

  @NonNull
  public final ImageView warningView;

  private RecyclerScenemakerItemBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton addImageBtn, @NonNull ElegantNumberButton beatCounter,
      @NonNull ImageButton deleteImageBtn, @NonNull ImageView effectIconImageView,
      @NonNull TextView effectNameView, @NonNull ImageButton effectPrimColorBtn,
      @NonNull ImageButton effectSecColorBtn, @NonNull RelativeLayout frontView,
      @NonNull PaletteItemBinding paletteItem, @NonNull ImageView warningView) {
    this.rootView = rootView;
    this.addImageBtn = addImageBtn;
    this.beatCounter = beatCounter;
    this.deleteImageBtn = deleteImageBtn;
    this.effectIconImageView = effectIconImageView;
    this.effectNameView = effectNameView;
    this.effectPrimColorBtn = effectPrimColorBtn;
    this.effectSecColorBtn = effectSecColorBtn;
    this.frontView = frontView;
    this.paletteItem = paletteItem;
    this.warningView = warningView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Uses a null parent and no attachment, so no container-based layout parameters are built for
   * the root.
   */
  @NonNull
  public static RecyclerScenemakerItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecyclerScenemakerItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is never left to the inflater; a true attachToParent with a null parent fails at
    // addView.
    View root = inflater.inflate(R.layout.recycler_scenemaker_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks addImageBtn, beatCounter, deleteImageBtn, effectIconImageView, effectNameView,
   * effectPrimColorBtn and effectSecColorBtn, then paletteItem, then warningView. If beatCounter
   * and warningView are both missing, the error names beatCounter.
   */
  @NonNull
  public static RecyclerScenemakerItemBinding bind(@NonNull View rootView) {
    // Leaving the block early keeps the id of the first missing view for the error below.
    int id;
    missingId: {
      id = R.id.addImageBtn;
      ImageButton addImageBtn = ViewBindings.findChildViewById(rootView, id);
      if (addImageBtn == null) {
        break missingId;
      }

      id = R.id.beatCounter;
      // Assigned from the generic lookup, so the view with this id must be an ElegantNumberButton
      // or the assignment throws ClassCastException.
      ElegantNumberButton beatCounter = ViewBindings.findChildViewById(rootView, id);
      if (beatCounter == null) {
        break missingId;
      }

      id = R.id.deleteImageBtn;
      ImageButton deleteImageBtn = ViewBindings.findChildViewById(rootView, id);
      if (deleteImageBtn == null) {
        break missingId;
      }

      id = R.id.effectIconImageView;
      ImageView effectIconImageView = ViewBindings.findChildViewById(rootView, id);
      if (effectIconImageView == null) {
        break missingId;
      }

      id = R.id.effectNameView;
      TextView effectNameView = ViewBindings.findChildViewById(rootView, id);
      if (effectNameView == null) {
        break missingId;
      }

      id = R.id.effectPrimColorBtn;
      ImageButton effectPrimColorBtn = ViewBindings.findChildViewById(rootView, id);
      if (effectPrimColorBtn == null) {
        break missingId;
      }

      id = R.id.effectSecColorBtn;
      ImageButton effectSecColorBtn = ViewBindings.findChildViewById(rootView, id);
      if (effectSecColorBtn == null) {
        break missingId;
      }

      // No id is looked up for the front view: the root itself fills that role, so a
      // non-RelativeLayout root fails here, before paletteItem and warningView are checked.
      RelativeLayout frontView = (RelativeLayout) rootView;

      id = R.id.paletteItem;
      View paletteItem = ViewBindings.findChildViewById(rootView, id);
      if (paletteItem == null) {
        break missingId;
      }
      // The palette subtree is bound before warningView is looked up, so its own views are
      // resolved first.
      PaletteItemBinding binding_paletteItem = PaletteItemBinding.bind(paletteItem);

      id = R.id.warningView;
      ImageView warningView = ViewBindings.findChildViewById(rootView, id);
      if (warningView == null) {
        break missingId;
      }

      return new RecyclerScenemakerItemBinding((RelativeLayout) rootView, addImageBtn, beatCounter,
          deleteImageBtn, effectIconImageView, effectNameView, effectPrimColorBtn,
          effectSecColorBtn, frontView, binding_paletteItem, warningView);
    }
    // The message carries the full resource name, for example one ending in id/warningView when
    // only that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
