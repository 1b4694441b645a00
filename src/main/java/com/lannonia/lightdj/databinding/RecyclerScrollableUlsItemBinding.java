/*
 * Wraps a list row with an image, a dismiss icon, a framed image container and a title block of
 * title and subtitle. Both inflate overloads inflate recycler_scrollable_uls_item and pass its
 * root to bind, which is also usable on an existing row view. bind resolves the six children by id
 * in order and returns a binding only when all are present; otherwise it throws with the first
 * absent id. getRoot returns the RelativeLayout root.
 */
package com.lannonia.lightdj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannonia.lightdj.R;

/**
 * Immutable holder: the private constructor sets every reference once, and only bind calls it.
 */
public final class RecyclerScrollableUlsItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView dismissIcon;

  @NonNull
  public final ImageView image;

  @NonNull
  public final FrameLayout imageUtilContainer;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  /**
   * A LinearLayout here, whereas title_container is a RelativeLayout in the nanoleaf and playlist
   * rows; each binding casts to the type in its own layout.
   */
  @NonNull
  public final LinearLayout titleContainer;

  private RecyclerScrollableUlsItemBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView dismissIcon, @NonNull ImageView image,
      @NonNull FrameLayout imageUtilContainer, @NonNull TextView subtitle, @NonNull TextView title,
      @NonNull LinearLayout titleContainer) {
    this.rootView = rootView;
    this.dismissIcon = dismissIcon;
    this.image = image;
    this.imageUtilContainer = imageUtilContainer;
    this.subtitle = subtitle;
    this.title = title;
    this.titleContainer = titleContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecyclerScrollableUlsItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so no layout parameters are generated for the root from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecyclerScrollableUlsItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters during inflation; addView is called separately,
    // so attachToParent set to true requires a non-null parent.
    View root = inflater.inflate(R.layout.recycler_scrollable_uls_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecyclerScrollableUlsItemBinding bind(@NonNull View rootView) {
    // Leaving the block early keeps the id of the first missing view for the error below.
    int id;
    // Order: dismiss_icon, image, image_util_container, subtitle, title, title_container. A row
    // missing image and title reports image.
    missingId: {
      id = R.id.dismiss_icon;
      ImageView dismissIcon = ViewBindings.findChildViewById(rootView, id);
      if (dismissIcon == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.image_util_container;
      FrameLayout imageUtilContainer = ViewBindings.findChildViewById(rootView, id);
      if (imageUtilContainer == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.title_container;
      LinearLayout titleContainer = ViewBindings.findChildViewById(rootView, id);
      if (titleContainer == null) {
        break missingId;
      }

      // The RelativeLayout cast of the root runs only once all six children have been found.
      return new RecyclerScrollableUlsItemBinding((RelativeLayout) rootView, dismissIcon, image,
          imageUtilContainer, subtitle, title, titleContainer);
    }
    // The message carries the full resource name, for example one ending in id/dismiss_icon.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
