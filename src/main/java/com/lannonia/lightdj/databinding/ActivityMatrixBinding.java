/*
 * Binds activity_matrix, a RelativeLayout root that is exposed also as activityMatrix and holds a
 * MatrixView, a SegmentedButtonGroup, three ImageButtons and a LinearLayout. inflate creates the
 * tree, and bind casts the root, then searches for the six children in order, throwing with the
 * first missing id. The typed lookups mean each id must be bound to a view of its field's class,
 * or the assignment throws ClassCastException.
 */
package com.lannonia.lightdj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import co.ceryle.segmentedbutton.SegmentedButtonGroup;

import com.lannonia.lightdj.MatrixView;
import com.lannonia.lightdj.R;

public final class ActivityMatrixBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Same object as rootView; bind takes both from the root cast.
   */
  @NonNull
  public final RelativeLayout activityMatrix;

  @NonNull
  public final ImageButton lockButton;

  @NonNull
  public final MatrixView matrixView;

  @NonNull
  public final SegmentedButtonGroup mtxEffectSeg;

  @NonNull
  public final ImageButton paletteButton;

  @NonNull
  public final LinearLayout paletteLayout;

  @NonNull
  public final ImageButton shuffleButton;

  /**
   * Private; bind is its only caller and passes views already checked for null.
   */
  private ActivityMatrixBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout activityMatrix, @NonNull ImageButton lockButton,
      @NonNull MatrixView matrixView, @NonNull SegmentedButtonGroup mtxEffectSeg,
      @NonNull ImageButton paletteButton, @NonNull LinearLayout paletteLayout,
      @NonNull ImageButton shuffleButton) {
    this.rootView = rootView;
    this.activityMatrix = activityMatrix;
    this.lockButton = lockButton;
    this.matrixView = matrixView;
    this.mtxEffectSeg = mtxEffectSeg;
    this.paletteButton = paletteButton;
    this.paletteLayout = paletteLayout;
    this.shuffleButton = shuffleButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMatrixBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMatrixBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the layout's own root comes back and parent only supplies
    // layout parameters.
    View root = inflater.inflate(R.layout.activity_matrix, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMatrixBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    RelativeLayout activityMatrix = (RelativeLayout) rootView;

    // activityMatrix was taken above by casting the root, since findChildViewById searches only
    // beneath rootView; the six remaining views are looked up in the order below.
    int id;
    missingId: {
      id = R.id.lockButton;
      ImageButton lockButton = ViewBindings.findChildViewById(rootView, id);
      if (lockButton == null) {
        break missingId;
      }

      id = R.id.matrixView;
      // MatrixView is a class in this app's own package, so the view inflated with this id must be
      // a MatrixView or one of its subclasses.
      MatrixView matrixView = ViewBindings.findChildViewById(rootView, id);
      if (matrixView == null) {
        break missingId;
      }

      id = R.id.mtxEffectSeg;
      SegmentedButtonGroup mtxEffectSeg = ViewBindings.findChildViewById(rootView, id);
      if (mtxEffectSeg == null) {
        break missingId;
      }

      id = R.id.paletteButton;
      ImageButton paletteButton = ViewBindings.findChildViewById(rootView, id);
      if (paletteButton == null) {
        break missingId;
      }

      id = R.id.paletteLayout;
      LinearLayout paletteLayout = ViewBindings.findChildViewById(rootView, id);
      if (paletteLayout == null) {
        break missingId;
      }

      id = R.id.shuffleButton;
      ImageButton shuffleButton = ViewBindings.findChildViewById(rootView, id);
      if (shuffleButton == null) {
        break missingId;
      }

      return new ActivityMatrixBinding((RelativeLayout) rootView, activityMatrix, lockButton,
          matrixView, mtxEffectSeg, paletteButton, paletteLayout, shuffleButton);
    }
    // Reached only through a break, so id names the first child whose lookup came back null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
