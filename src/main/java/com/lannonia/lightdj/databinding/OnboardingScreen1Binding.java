/*
 * Binds the onboarding_screen1 layout, whose RelativeLayout root must contain an ImageView with id
 * imageView5. inflate builds the tree and passes it to bind, which throws NullPointerException
 * naming the id if that view is absent.
 */
package com.lannonia.lightdj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannonia.lightdj.R;

public final class OnboardingScreen1Binding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView imageView5;

  private OnboardingScreen1Binding(@NonNull RelativeLayout rootView,
      @NonNull ImageView imageView5) {
    this.rootView = rootView;
    this.imageView5 = imageView5;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OnboardingScreen1Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OnboardingScreen1Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached, then adds the view to parent only when asked; attachToParent true with a
    // null parent fails at addView.
    View root = inflater.inflate(R.layout.onboarding_screen1, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OnboardingScreen1Binding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // With a single lookup, reaching the code after this block always means imageView5 was not
    // found; a root that is not a RelativeLayout fails the cast on the return.
    missingId: {
      id = R.id.imageView5;
      ImageView imageView5 = ViewBindings.findChildViewById(rootView, id);
      if (imageView5 == null) {
        break missingId;
      }

      return new OnboardingScreen1Binding((RelativeLayout) rootView, imageView5);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
