/*
 * Wraps one nanoleaf list row so that callers reach its nine child views through typed final
 * fields instead of repeated lookups. Either inflate overload inflates the recycler_nanoleaf_item
 * layout and hands the root to bind, and bind can also be called directly on a row view that
 * already exists. bind resolves every child by id in a fixed order and builds the object only once
 * all of them are found, so a returned binding never holds a null view. The root must be a
 * FrameLayout, and getRoot returns it for the caller to place in a list or parent.
 */
package com.lannonia.lightdj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannonia.lightdj.R;

/**
 * Instances are immutable: every reference is fixed once, in the private constructor, and only
 * bind calls that constructor.
 */
public final class RecyclerNanoleafItemBinding implements ViewBinding {
  /**
   * Kept private and reached through getRoot, which the ViewBinding interface requires; each
   * public field below is a descendant found inside this view.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RelativeLayout frontView;

  @NonNull
  public final ImageView leftImage;

  @NonNull
  public final CheckBox nanoleafEnabledBox;

  @NonNull
  public final RelativeLayout rearLeftView;

  @NonNull
  public final RelativeLayout rearRightView;

  @NonNull
  public final ImageView rightImage;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  @NonNull
  public final RelativeLayout titleContainer;

  private RecyclerNanoleafItemBinding(@NonNull FrameLayout rootView,
      @NonNull RelativeLayout frontView, @NonNull ImageView leftImage,
      @NonNull CheckBox nanoleafEnabledBox, @NonNull RelativeLayout rearLeftView,
      @NonNull RelativeLayout rearRightView, @NonNull ImageView rightImage,
      @NonNull TextView subtitle, @NonNull TextView title, @NonNull RelativeLayout titleContainer) {
    this.rootView = rootView;
    this.frontView = frontView;
    this.leftImage = leftImage;
    this.nanoleafEnabledBox = nanoleafEnabledBox;
    this.rearLeftView = rearLeftView;
    this.rearRightView = rearRightView;
    this.rightImage = rightImage;
    this.subtitle = subtitle;
    this.title = title;
    this.titleContainer = titleContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater has no container to build layout parameters for the row root
   * from, so the root's own layout attributes are not applied; use the three-argument form when
   * the parent is known.
   */
  @NonNull
  public static RecyclerNanoleafItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecyclerNanoleafItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, while passing parent still lets it build layout
    // parameters for the root. Attachment happens separately just below, so attachToParent set to
    // true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.recycler_nanoleaf_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up ids in this order: front_view, left_image, nanoleafEnabledBox, rear_left_view,
   * rear_right_view, right_image, subtitle, title, title_container. If both subtitle and title are
   * missing, the error names subtitle, because it is checked first.
   */
  @NonNull
  public static RecyclerNanoleafItemBinding bind(@NonNull View rootView) {
    // Leaving the block early keeps the id of the first missing view for the error below.
    int id;
    missingId: {
      id = R.id.front_view;
      RelativeLayout frontView = ViewBindings.findChildViewById(rootView, id);
      if (frontView == null) {
        break missingId;
      }

      id = R.id.left_image;
      ImageView leftImage = ViewBindings.findChildViewById(rootView, id);
      if (leftImage == null) {
        break missingId;
      }

      id = R.id.nanoleafEnabledBox;
      CheckBox nanoleafEnabledBox = ViewBindings.findChildViewById(rootView, id);
      if (nanoleafEnabledBox == null) {
        break missingId;
      }

      id = R.id.rear_left_view;
      RelativeLayout rearLeftView = ViewBindings.findChildViewById(rootView, id);
      if (rearLeftView == null) {
        break missingId;
      }

      id = R.id.rear_right_view;
      RelativeLayout rearRightView = ViewBindings.findChildViewById(rootView, id);
      if (rearRightView == null) {
        break missingId;
      }

      id = R.id.right_image;
      ImageView rightImage = ViewBindings.findChildViewById(rootView, id);
      if (rightImage == null) {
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
      RelativeLayout titleContainer = ViewBindings.findChildViewById(rootView, id);
      if (titleContainer == null) {
        break missingId;
      }

      // The root is cast only after every child has been found, so a non-FrameLayout root that has
      // all its children fails here with ClassCastException rather than with the missing-view
      // error.
      return new RecyclerNanoleafItemBinding((FrameLayout) rootView, frontView, leftImage,
          nanoleafEnabledBox, rearLeftView, rearRightView, rightImage, subtitle, title,
          titleContainer);
    }
    // getResourceName returns the full resource name, so a missing first child gives a message
    // ending in id/front_view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
