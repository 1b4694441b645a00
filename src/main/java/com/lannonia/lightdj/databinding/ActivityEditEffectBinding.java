/*
 * Binds activity_edit_effect, a LinearLayout root with thirteen required children: for each of two
 * colors an edit LinearLayout with off and random Buttons, three ImageViews, the oldGloryLayout
 * LinearLayout, two swatch ImageButtons and a TextView. inflate creates the tree, and bind
 * resolves each child in the order the fields are declared, stopping at the first missing one and
 * throwing with its resource name. Only a complete set reaches the private constructor, so every
 * public field of a returned binding is non-null and never reassigned.
 */
package com.lannonia.lightdj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannonia.lightdj.R;

public final class ActivityEditEffectBinding implements ViewBinding {
  /**
   * Returned by getRoot with its type narrowed to LinearLayout; it is the same view bind was
   * given, cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout color1EditLayout;

  @NonNull
  public final Button color1OffButton;

  @NonNull
  public final Button color1RandomButton;

  @NonNull
  public final LinearLayout color2EditLayout;

  @NonNull
  public final Button color2OffButton;

  @NonNull
  public final Button color2RandomButton;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final ImageView imageView13;

  @NonNull
  public final ImageView imageView2;

  @NonNull
  public final LinearLayout oldGloryLayout;

  @NonNull
  public final ImageButton swatch1Button;

  @NonNull
  public final ImageButton swatch2Button;

  @NonNull
  public final TextView textView5;

  /**
   * Arguments come in the same order as bind's lookups and are stored without checks, relying on
   * bind to have rejected every null.
   */
  private ActivityEditEffectBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout color1EditLayout, @NonNull Button color1OffButton,
      @NonNull Button color1RandomButton, @NonNull LinearLayout color2EditLayout,
      @NonNull Button color2OffButton, @NonNull Button color2RandomButton,
      @NonNull ImageView imageView, @NonNull ImageView imageView13, @NonNull ImageView imageView2,
      @NonNull LinearLayout oldGloryLayout, @NonNull ImageButton swatch1Button,
      @NonNull ImageButton swatch2Button, @NonNull TextView textView5) {
    this.rootView = rootView;
    this.color1EditLayout = color1EditLayout;
    this.color1OffButton = color1OffButton;
    this.color1RandomButton = color1RandomButton;
    this.color2EditLayout = color2EditLayout;
    this.color2OffButton = color2OffButton;
    this.color2RandomButton = color2RandomButton;
    this.imageView = imageView;
    this.imageView13 = imageView13;
    this.imageView2 = imageView2;
    this.oldGloryLayout = oldGloryLayout;
    this.swatch1Button = swatch1Button;
    this.swatch2Button = swatch2Button;
    this.textView5 = textView5;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEditEffectBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the view detached and, lacking a parent, without the layout parameters from the
    // root's layout_ attributes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEditEffectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflated root, not parent, is what bind receives.
    View root = inflater.inflate(R.layout.activity_edit_effect, parent, false);
    if (attachToParent) {
      // With attachToParent true, parent must be non-null or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEditEffectBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run top to bottom and the first to return null decides the reported id, even if
    // later views are missing too; e.g. with swatch2Button and textView5 both absent, control
    // breaks at swatch2Button, id holds R.id.swatch2Button and textView5 is never searched.
    missingId: {
      id = R.id.color1EditLayout;
      LinearLayout color1EditLayout = ViewBindings.findChildViewById(rootView, id);
      if (color1EditLayout == null) {
        break missingId;
      }

      id = R.id.color1OffButton;
      Button color1OffButton = ViewBindings.findChildViewById(rootView, id);
      if (color1OffButton == null) {
        break missingId;
      }

      id = R.id.color1RandomButton;
      Button color1RandomButton = ViewBindings.findChildViewById(rootView, id);
      if (color1RandomButton == null) {
        break missingId;
      }

      id = R.id.color2EditLayout;
      LinearLayout color2EditLayout = ViewBindings.findChildViewById(rootView, id);
      if (color2EditLayout == null) {
        break missingId;
      }

      id = R.id.color2OffButton;
      Button color2OffButton = ViewBindings.findChildViewById(rootView, id);
      if (color2OffButton == null) {
        break missingId;
      }

      id = R.id.color2RandomButton;
      Button color2RandomButton = ViewBindings.findChildViewById(rootView, id);
      if (color2RandomButton == null) {
        break missingId;
      }

      id = R.id.imageView;
      // imageView, imageView13 and imageView2 are checked in this listed order, which fixes which
      // one is reported when several are missing.
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.imageView13;
      ImageView imageView13 = ViewBindings.findChildViewById(rootView, id);
      if (imageView13 == null) {
        break missingId;
      }

      id = R.id.imageView2;
      ImageView imageView2 = ViewBindings.findChildViewById(rootView, id);
      if (imageView2 == null) {
        break missingId;
      }

      id = R.id.oldGloryLayout;
      LinearLayout oldGloryLayout = ViewBindings.findChildViewById(rootView, id);
      if (oldGloryLayout == null) {
        break missingId;
      }

      id = R.id.swatch1Button;
      ImageButton swatch1Button = ViewBindings.findChildViewById(rootView, id);
      if (swatch1Button == null) {
        break missingId;
      }

      id = R.id.swatch2Button;
      ImageButton swatch2Button = ViewBindings.findChildViewById(rootView, id);
      if (swatch2Button == null) {
        break missingId;
      }

      id = R.id.textView5;
      TextView textView5 = ViewBindings.findChildViewById(rootView, id);
      if (textView5 == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a LinearLayout.
      return new ActivityEditEffectBinding((LinearLayout) rootView, color1EditLayout, color1OffButton,
          color1RandomButton, color2EditLayout, color2OffButton, color2RandomButton, imageView,
          imageView13, imageView2, oldGloryLayout, swatch1Button, swatch2Button, textView5);
    }
    // Reached only through a break, so id is always the lookup that came back null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
