/*
 * Binds the 23 child views of the scene maker's controls layout, covering the tempo, tap-beat,
 * brightness and blackout widgets plus their containers, to typed public fields. Callers get an
 * instance from either inflate method, which inflates the layout and delegates to bind, or from
 * bind on a view already inflated from this layout. bind looks up each view by id in a fixed order
 * and stops at the first missing one with a NullPointerException naming it. Otherwise it builds
 * the binding through the private constructor, so all fields of a returned binding are non-null
 * and never reassigned.
 */
package com.lannonia.lightdj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannonia.lightdj.R;

public final class ActivitySceneMakerControlsBinding implements ViewBinding {
  /**
   * Private so callers read it through getRoot, the accessor the ViewBinding interface requires;
   * bind fills it by casting the view it receives.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button blackoutButton;

  @NonNull
  public final TextView bpmTextView;

  @NonNull
  public final RelativeLayout brightnessLayout;

  @NonNull
  public final ImageButton doubleTimeButton;

  @NonNull
  public final ImageButton halfTimeButton;

  @NonNull
  public final TextView masterBrightnessLabel;

  @NonNull
  public final RelativeLayout relativeLayout;

  @NonNull
  public final RelativeLayout relativeLayout3;

  @NonNull
  public final RelativeLayout relativeLayout5;

  @NonNull
  public final SeekBar smBrtSlider;

  /**
   * The five stars are separate fields rather than an array, so code that treats them as a group
   * has to list star1 through star5 itself, and bind checks each one on its own.
   */
  @NonNull
  public final ImageView star1;

  @NonNull
  public final ImageView star2;

  @NonNull
  public final ImageView star3;

  @NonNull
  public final ImageView star4;

  @NonNull
  public final ImageView star5;

  @NonNull
  public final ImageButton tapBeatsButton;

  @NonNull
  public final RelativeLayout tapBeatsLayout;

  @NonNull
  public final TextView tempoControlsLabel;

  @NonNull
  public final RelativeLayout tempoControlsLayout;

  @NonNull
  public final ImageButton tempoDownButton;

  /**
   * The only LinearLayout among the containers; every other container field is a RelativeLayout,
   * so changing its type in the layout means changing this field, its local in bind and the
   * constructor parameter together.
   */
  @NonNull
  public final LinearLayout tempoLayout;

  @NonNull
  public final ImageButton tempoUpButton;

  @NonNull
  public final TextView textView28;

  /**
   * Takes every view already resolved by bind; it does no checks of its own and relies on bind
   * never passing null.
   */
  private ActivitySceneMakerControlsBinding(@NonNull RelativeLayout rootView,
      @NonNull Button blackoutButton, @NonNull TextView bpmTextView,
      @NonNull RelativeLayout brightnessLayout, @NonNull ImageButton doubleTimeButton,
      @NonNull ImageButton halfTimeButton, @NonNull TextView masterBrightnessLabel,
      @NonNull RelativeLayout relativeLayout, @NonNull RelativeLayout relativeLayout3,
      @NonNull RelativeLayout relativeLayout5, @NonNull SeekBar smBrtSlider,
      @NonNull ImageView star1, @NonNull ImageView star2, @NonNull ImageView star3,
      @NonNull ImageView star4, @NonNull ImageView star5, @NonNull ImageButton tapBeatsButton,
      @NonNull RelativeLayout tapBeatsLayout, @NonNull TextView tempoControlsLabel,
      @NonNull RelativeLayout tempoControlsLayout, @NonNull ImageButton tempoDownButton,
      @NonNull LinearLayout tempoLayout, @NonNull ImageButton tempoUpButton,
      @NonNull TextView textView28) {
    this.rootView = rootView;
    this.blackoutButton = blackoutButton;
    this.bpmTextView = bpmTextView;
    this.brightnessLayout = brightnessLayout;
    this.doubleTimeButton = doubleTimeButton;
    this.halfTimeButton = halfTimeButton;
    this.masterBrightnessLabel = masterBrightnessLabel;
    this.relativeLayout = relativeLayout;
    this.relativeLayout3 = relativeLayout3;
    this.relativeLayout5 = relativeLayout5;
    this.smBrtSlider = smBrtSlider;
    this.star1 = star1;
    this.star2 = star2;
    this.star3 = star3;
    this.star4 = star4;
    this.star5 = star5;
    this.tapBeatsButton = tapBeatsButton;
    this.tapBeatsLayout = tapBeatsLayout;
    this.tempoControlsLabel = tempoControlsLabel;
    this.tempoControlsLayout = tempoControlsLayout;
    this.tempoDownButton = tempoDownButton;
    this.tempoLayout = tempoLayout;
    this.tempoUpButton = tempoUpButton;
    this.textView28 = textView28;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Returns the view that was handed to bind, so a caller showing this binding uses this root
    // rather than inflating the layout a second time.
    return rootView;
  }

  @NonNull
  public static ActivitySceneMakerControlsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is inflated without a container's layout params and is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySceneMakerControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached and then adds the view by hand, so one code path serves both
    // cases while a given parent still shapes the root's layout params. A true attachToParent with
    // a null parent makes addView throw a NullPointerException.
    View root = inflater.inflate(R.layout.activity_scene_maker_controls, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // The same checks apply to freshly inflated views as to views passed to bind directly.
    return bind(root);
  }

  @NonNull
  public static ActivitySceneMakerControlsBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block with its id left in "id".
    int id;
    missingId: {
      // Lookups run in alphabetical order of field names, which is also the order of the
      // constructor arguments. When several views are missing, only the first in this order is
      // named in the error, for example blackoutButton before bpmTextView.
      id = R.id.blackoutButton;
      Button blackoutButton = ViewBindings.findChildViewById(rootView, id);
      if (blackoutButton == null) {
        break missingId;
      }

      id = R.id.bpmTextView;
      TextView bpmTextView = ViewBindings.findChildViewById(rootView, id);
      if (bpmTextView == null) {
        break missingId;
      }

      id = R.id.brightnessLayout;
      RelativeLayout brightnessLayout = ViewBindings.findChildViewById(rootView, id);
      if (brightnessLayout == null) {
        break missingId;
      }

      id = R.id.doubleTimeButton;
      ImageButton doubleTimeButton = ViewBindings.findChildViewById(rootView, id);
      if (doubleTimeButton == null) {
        break missingId;
      }

      id = R.id.halfTimeButton;
      ImageButton halfTimeButton = ViewBindings.findChildViewById(rootView, id);
      if (halfTimeButton == null) {
        break missingId;
      }

      id = R.id.masterBrightnessLabel;
      TextView masterBrightnessLabel = ViewBindings.findChildViewById(rootView, id);
      if (masterBrightnessLabel == null) {
        break missingId;
      }

      id = R.id.relativeLayout;
      RelativeLayout relativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (relativeLayout == null) {
        break missingId;
      }

      id = R.id.relativeLayout3;
      RelativeLayout relativeLayout3 = ViewBindings.findChildViewById(rootView, id);
      if (relativeLayout3 == null) {
        break missingId;
      }

      id = R.id.relativeLayout5;
      RelativeLayout relativeLayout5 = ViewBindings.findChildViewById(rootView, id);
      if (relativeLayout5 == null) {
        break missingId;
      }

      id = R.id.smBrtSlider;
      SeekBar smBrtSlider = ViewBindings.findChildViewById(rootView, id);
      if (smBrtSlider == null) {
        break missingId;
      }

      id = R.id.star1;
      ImageView star1 = ViewBindings.findChildViewById(rootView, id);
      if (star1 == null) {
        break missingId;
      }

      id = R.id.star2;
      ImageView star2 = ViewBindings.findChildViewById(rootView, id);
      if (star2 == null) {
        break missingId;
      }

      id = R.id.star3;
      ImageView star3 = ViewBindings.findChildViewById(rootView, id);
      if (star3 == null) {
        break missingId;
      }

      id = R.id.star4;
      ImageView star4 = ViewBindings.findChildViewById(rootView, id);
      if (star4 == null) {
        break missingId;
      }

      id = R.id.star5;
      ImageView star5 = ViewBindings.findChildViewById(rootView, id);
      if (star5 == null) {
        break missingId;
      }

      id = R.id.tapBeatsButton;
      ImageButton tapBeatsButton = ViewBindings.findChildViewById(rootView, id);
      if (tapBeatsButton == null) {
        break missingId;
      }

      id = R.id.tapBeatsLayout;
      RelativeLayout tapBeatsLayout = ViewBindings.findChildViewById(rootView, id);
      if (tapBeatsLayout == null) {
        break missingId;
      }

      id = R.id.tempoControlsLabel;
      TextView tempoControlsLabel = ViewBindings.findChildViewById(rootView, id);
      if (tempoControlsLabel == null) {
        break missingId;
      }

      id = R.id.tempoControlsLayout;
      RelativeLayout tempoControlsLayout = ViewBindings.findChildViewById(rootView, id);
      if (tempoControlsLayout == null) {
        break missingId;
      }

      id = R.id.tempoDownButton;
      ImageButton tempoDownButton = ViewBindings.findChildViewById(rootView, id);
      if (tempoDownButton == null) {
        break missingId;
      }

      id = R.id.tempoLayout;
      // The lookup's result type comes from the local variable, so a view with this id that is not
      // a LinearLayout fails here with a ClassCastException, not with the missing-view error.
      LinearLayout tempoLayout = ViewBindings.findChildViewById(rootView, id);
      if (tempoLayout == null) {
        break missingId;
      }

      id = R.id.tempoUpButton;
      ImageButton tempoUpButton = ViewBindings.findChildViewById(rootView, id);
      if (tempoUpButton == null) {
        break missingId;
      }

      id = R.id.textView28;
      TextView textView28 = ViewBindings.findChildViewById(rootView, id);
      if (textView28 == null) {
        break missingId;
      }

      // Reached only once all 23 lookups succeeded. The cast requires the layout's root to be a
      // RelativeLayout, and any other root type raises a ClassCastException here even though every
      // child was found.
      return new ActivitySceneMakerControlsBinding((RelativeLayout) rootView, blackoutButton,
          bpmTextView, brightnessLayout, doubleTimeButton, halfTimeButton, masterBrightnessLabel,
          relativeLayout, relativeLayout3, relativeLayout5, smBrtSlider, star1, star2, star3, star4,
          star5, tapBeatsButton, tapBeatsLayout, tempoControlsLabel, tempoControlsLayout,
          tempoDownButton, tempoLayout, tempoUpButton, textView28);
    }
    // Resolves the failing id to a readable name such as "com.lannonia.lightdj:id/tempoLayout"
    // for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing rather than returning a partly filled binding keeps the guarantee that no public
    // field is null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
