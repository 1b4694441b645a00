/*
 * Binds the activity_about layout: a RelativeLayout root holding two ImageViews and five
 * TextViews. inflate builds the view tree and hands its root to bind, which searches for the seven
 * children one id at a time in field order. bind constructs the binding only when all are present;
 * otherwise it throws a NullPointerException naming the first absent id. getRoot later returns the
 * same RelativeLayout that bind received.
 */
package com.lannonia.lightdj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannonia.lightdj.R;

public final class ActivityAboutBinding implements ViewBinding {
  /**
   * Private and read only through getRoot, whose return type narrows ViewBinding's View to
   * RelativeLayout so callers need no cast.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView imageView2;

  @NonNull
  public final ImageView imageView4;

  @NonNull
  public final TextView lifxNotConnecting;

  @NonNull
  public final TextView textView13;

  @NonNull
  public final TextView textView7;

  @NonNull
  public final TextView textView8;

  @NonNull
  public final TextView versionLabel;

  /**
   * Private, so bind is the only way in, and the arguments arrive already null-checked.
   */
  private ActivityAboutBinding(@NonNull RelativeLayout rootView, @NonNull ImageView imageView2,
      @NonNull ImageView imageView4, @NonNull TextView lifxNotConnecting,
      @NonNull TextView textView13, @NonNull TextView textView7, @NonNull TextView textView8,
      @NonNull TextView versionLabel) {
    this.rootView = rootView;
    this.imageView2 = imageView2;
    this.imageView4 = imageView4;
    this.lifxNotConnecting = lifxNotConnecting;
    this.textView13 = textView13;
    this.textView7 = textView7;
    this.textView8 = textView8;
    this.versionLabel = versionLabel;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container, so the root's own layout_ attributes are
    // not applied and the view is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_about, parent, false);
    // attachToParent of true with a null parent fails here with NullPointerException, since
    // addView is called on parent directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAboutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.imageView2;
      // findChildViewById searches the views beneath rootView; a view with this id that is not an
      // ImageView fails with ClassCastException on this assignment rather than yielding null.
      ImageView imageView2 = ViewBindings.findChildViewById(rootView, id);
      if (imageView2 == null) {
        break missingId;
      }

      id = R.id.imageView4;
      ImageView imageView4 = ViewBindings.findChildViewById(rootView, id);
      if (imageView4 == null) {
        break missingId;
      }

      id = R.id.lifxNotConnecting;
      TextView lifxNotConnecting = ViewBindings.findChildViewById(rootView, id);
      if (lifxNotConnecting == null) {
        break missingId;
      }

      id = R.id.textView13;
      TextView textView13 = ViewBindings.findChildViewById(rootView, id);
      if (textView13 == null) {
        break missingId;
      }

      id = R.id.textView7;
      TextView textView7 = ViewBindings.findChildViewById(rootView, id);
      if (textView7 == null) {
        break missingId;
      }

      id = R.id.textView8;
      TextView textView8 = ViewBindings.findChildViewById(rootView, id);
      if (textView8 == null) {
        break missingId;
      }

      id = R.id.versionLabel;
      TextView versionLabel = ViewBindings.findChildViewById(rootView, id);
      if (versionLabel == null) {
        break missingId;
      }

      return new ActivityAboutBinding((RelativeLayout) rootView, imageView2, imageView4,
          lifxNotConnecting, textView13, textView7, textView8, versionLabel);
    }
    // getResourceName turns the numeric id into a readable name in package:id/entry form, e.g.
    // com.lannonia.lightdj:id/versionLabel.
    String missingId = rootView.getResources().getResourceName(id);
    // Reached only through a break, so id is always the one whose lookup returned null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
