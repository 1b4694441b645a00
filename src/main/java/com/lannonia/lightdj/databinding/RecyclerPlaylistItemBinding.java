/*
 * Wraps one playlist list row, exposing its twelve child views, which include rename and delete
 * buttons and a row handle, as typed final fields. Both inflate overloads inflate
 * recycler_playlist_item and pass the root to bind, which can also wrap a row view that already
 * exists. bind looks up the children one by one and returns a binding only when all of them are
 * present. Otherwise it throws, naming the first absent id. The root must be a FrameLayout,
 * returned by getRoot.
 */
package com.lannonia.lightdj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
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
 * Holds only view references, set once in the private constructor; bind is the only place that
 * creates an instance.
 */
public final class RecyclerPlaylistItemBinding implements ViewBinding {
  /**
   * Private and exposed through getRoot for the ViewBinding interface; the public fields are
   * descendants of this view.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout buttonsLayout;

  @NonNull
  public final ImageButton deleteButton;

  @NonNull
  public final RelativeLayout frontView;

  @NonNull
  public final ImageView leftImage;

  @NonNull
  public final RelativeLayout rearLeftView;

  @NonNull
  public final RelativeLayout rearRightView;

  @NonNull
  public final ImageButton renameButton;

  /**
   * Typed as ImageButton in this row, unlike the ImageView of the same name in the nanoleaf row,
   * so the right_image view in this layout must be an ImageButton.
   */
  @NonNull
  public final ImageButton rightImage;

  @NonNull
  public final ImageView rowHandle;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  @NonNull
  public final RelativeLayout titleContainer;

  private RecyclerPlaylistItemBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout buttonsLayout, @NonNull ImageButton deleteButton,
      @NonNull RelativeLayout frontView, @NonNull ImageView leftImage,
      @NonNull RelativeLayout rearLeftView, @NonNull RelativeLayout rearRightView,
      @NonNull ImageButton renameButton, @NonNull ImageButton rightImage,
      @NonNull ImageView rowHandle, @NonNull TextView subtitle, @NonNull TextView title,
      @NonNull RelativeLayout titleContainer) {
    this.rootView = rootView;
    this.buttonsLayout = buttonsLayout;
    this.deleteButton = deleteButton;
    this.frontView = frontView;
    this.leftImage = leftImage;
    this.rearLeftView = rearLeftView;
    this.rearRightView = rearRightView;
    this.renameButton = renameButton;
    this.rightImage = rightImage;
    this.rowHandle = rowHandle;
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
   * Passes a null parent and no attachment, so the inflated root gets no layout parameters derived
   * from a container.
   */
  @NonNull
  public static RecyclerPlaylistItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecyclerPlaylistItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches by itself; the parent only supplies layout parameters. A true
    // attachToParent needs a non-null parent, because addView is called on it directly.
    View root = inflater.inflate(R.layout.recycler_playlist_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Order of checks: buttonsLayout, deleteButton, front_view, left_image, rear_left_view,
   * rear_right_view, renameButton, right_image, row_handle, subtitle, title, title_container. With
   * deleteButton and row_handle both missing, the message names deleteButton.
   */
  @NonNull
  public static RecyclerPlaylistItemBinding bind(@NonNull View rootView) {
    // Leaving the block early keeps the id of the first missing view for the error below.
    int id;
    missingId: {
      id = R.id.buttonsLayout;
      LinearLayout buttonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonsLayout == null) {
        break missingId;
      }

      id = R.id.deleteButton;
      ImageButton deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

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

      id = R.id.renameButton;
      ImageButton renameButton = ViewBindings.findChildViewById(rootView, id);
      if (renameButton == null) {
        break missingId;
      }

      id = R.id.right_image;
      // The generic lookup result is cast on assignment, so a view with this id that is not an
      // ImageButton raises ClassCastException instead of the missing-view error.
      ImageButton rightImage = ViewBindings.findChildViewById(rootView, id);
      if (rightImage == null) {
        break missingId;
      }

      id = R.id.row_handle;
      ImageView rowHandle = ViewBindings.findChildViewById(rootView, id);
      if (rowHandle == null) {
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

      // The FrameLayout cast of the root comes last, after all twelve lookups succeed.
      return new RecyclerPlaylistItemBinding((FrameLayout) rootView, buttonsLayout, deleteButton,
          frontView, leftImage, rearLeftView, rearRightView, renameButton, rightImage, rowHandle,
          subtitle, title, titleContainer);
    }
    // The full resource name goes into the message, for example one ending in id/buttonsLayout
    // when the first lookup fails.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
