/*
 * Binds the onboarding_screen3 layout: three buttons (hueButton, lifxButton, nanoleafButton) and
 * selectSystemImageView, all looked up under a ConstraintLayout root. inflate builds the tree and
 * passes it to bind, which throws NullPointerException naming the first missing id, so a built
 * instance never holds a null field.
 */
package com.lannonia.lightdj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannonia.lightdj.R;

public final class OnboardingScreen3Binding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button hueButton;

  @NonNull
  public final Button lifxButton;

  @NonNull
  public final Button nanoleafButton;

  /**
   * Refers to the same object as rootView, because bind assigns the root to it instead of
   * searching for it.
   */
  @NonNull
  public final ConstraintLayout relativeLayout4;

  @NonNull
  public final ImageView selectSystemImageView;

  private OnboardingScreen3Binding(@NonNull ConstraintLayout rootView, @NonNull Button hueButton,
      @NonNull Button lifxButton, @NonNull Button nanoleafButton,
      @NonNull ConstraintLayout relativeLayout4, @NonNull ImageView selectSystemImageView) {
    this.rootView = rootView;
    this.hueButton = hueButton;
    this.lifxButton = lifxButton;
    this.nanoleafButton = nanoleafButton;
    this.relativeLayout4 = relativeLayout4;
    this.selectSystemImageView = selectSystemImageView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OnboardingScreen3Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OnboardingScreen3Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and adds the view only when attachToParent is true; a null parent in that
    // case fails at addView.
    View root = inflater.inflate(R.layout.onboarding_screen3, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OnboardingScreen3Binding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in field order and stop at the first absent view, so if both lifxButton and
    // nanoleafButton are missing, the message names lifxButton.
    missingId: {
      id = R.id.hueButton;
      Button hueButton = ViewBindings.findChildViewById(rootView, id);
      if (hueButton == null) {
        break missingId;
      }

      id = R.id.lifxButton;
      Button lifxButton = ViewBindings.findChildViewById(rootView, id);
      if (lifxButton == null) {
        break missingId;
      }

      id = R.id.nanoleafButton;
      Button nanoleafButton = ViewBindings.findChildViewById(rootView, id);
      if (nanoleafButton == null) {
        break missingId;
      }

      // No lookup is needed because the root itself is this view; id keeps nanoleafButton's value,
      // and no break can follow before the next assignment.
      ConstraintLayout relativeLayout4 = (ConstraintLayout) rootView;

      id = R.id.selectSystemImageView;
      ImageView selectSystemImageView = ViewBindings.findChildViewById(rootView, id);
      if (selectSystemImageView == null) {
        break missingId;
      }

      return new OnboardingScreen3Binding((ConstraintLayout) rootView, hueButton, lifxButton,
          nanoleafButton, relativeLayout4, selectSystemImageView);
    }
    // The stored int id is turned into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
