/*
 * Binds the ten child views of the scene maker's advanced settings layout to typed public fields
 * so callers can reach them without repeated lookups. Both inflate methods inflate that layout and
 * hand the root to bind. bind looks up each child by id, fails fast with a NullPointerException
 * naming the first one absent, and otherwise passes them all with the root to the private
 * constructor. Instances come only through bind, so every field of a returned binding is non-null
 * and never reassigned.
 */
package com.lannonia.lightdj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannonia.lightdj.R;

public final class ActivitySceneMakerAdvancedSettingsBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; bind fills it by casting the view it receives to
   * RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton durationDownButton;

  @NonNull
  public final TextView durationTextView;

  @NonNull
  public final ImageButton durationUpButton;

  @NonNull
  public final ImageButton fineTuningDownButton;

  @NonNull
  public final TextView fineTuningTextView;

  @NonNull
  public final ImageButton fineTuningUpButton;

  @NonNull
  public final RelativeLayout relativeLayout6;

  /**
   * The only AndroidX widget here, so its lookup in bind is typed to SwitchCompat rather than to a
   * platform widget class.
   */
  @NonNull
  public final SwitchCompat smAlwaysPausedSwitch;

  @NonNull
  public final TextView textView23;

  @NonNull
  public final TextView textView24;

  /**
   * Private so that instances come only from bind, which has already checked that every argument
   * is non-null.
   */
  private ActivitySceneMakerAdvancedSettingsBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton durationDownButton, @NonNull TextView durationTextView,
      @NonNull ImageButton durationUpButton, @NonNull ImageButton fineTuningDownButton,
      @NonNull TextView fineTuningTextView, @NonNull ImageButton fineTuningUpButton,
      @NonNull RelativeLayout relativeLayout6, @NonNull SwitchCompat smAlwaysPausedSwitch,
      @NonNull TextView textView23, @NonNull TextView textView24) {
    this.rootView = rootView;
    this.durationDownButton = durationDownButton;
    this.durationTextView = durationTextView;
    this.durationUpButton = durationUpButton;
    this.fineTuningDownButton = fineTuningDownButton;
    this.fineTuningTextView = fineTuningTextView;
    this.fineTuningUpButton = fineTuningUpButton;
    this.relativeLayout6 = relativeLayout6;
    this.smAlwaysPausedSwitch = smAlwaysPausedSwitch;
    this.textView23 = textView23;
    this.textView24 = textView24;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Returns the view bind received, so a caller shows this root rather than inflating the layout
    // a second time.
    return rootView;
  }

  @NonNull
  public static ActivitySceneMakerAdvancedSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySceneMakerAdvancedSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached and adds the view by hand below, while a given parent still
    // supplies the root's layout params. A true attachToParent with a null parent makes addView
    // throw a NullPointerException.
    View root = inflater.inflate(R.layout.activity_scene_maker_advanced_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySceneMakerAdvancedSettingsBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block with its id left in "id".
    int id;
    // Each lookup sets id before searching, so a break names exactly the view that failed and
    // skips the rest; for example, if durationTextView is missing, durationUpButton and the later
    // views are never searched.
    missingId: {
      id = R.id.durationDownButton;
      ImageButton durationDownButton = ViewBindings.findChildViewById(rootView, id);
      if (durationDownButton == null) {
        break missingId;
      }

      id = R.id.durationTextView;
      TextView durationTextView = ViewBindings.findChildViewById(rootView, id);
      if (durationTextView == null) {
        break missingId;
      }

      id = R.id.durationUpButton;
      ImageButton durationUpButton = ViewBindings.findChildViewById(rootView, id);
      if (durationUpButton == null) {
        break missingId;
      }

      id = R.id.fineTuningDownButton;
      ImageButton fineTuningDownButton = ViewBindings.findChildViewById(rootView, id);
      if (fineTuningDownButton == null) {
        break missingId;
      }

      id = R.id.fineTuningTextView;
      TextView fineTuningTextView = ViewBindings.findChildViewById(rootView, id);
      if (fineTuningTextView == null) {
        break missingId;
      }

      id = R.id.fineTuningUpButton;
      ImageButton fineTuningUpButton = ViewBindings.findChildViewById(rootView, id);
      if (fineTuningUpButton == null) {
        break missingId;
      }

      id = R.id.relativeLayout6;
      RelativeLayout relativeLayout6 = ViewBindings.findChildViewById(rootView, id);
      if (relativeLayout6 == null) {
        break missingId;
      }

      id = R.id.smAlwaysPausedSwitch;
      SwitchCompat smAlwaysPausedSwitch = ViewBindings.findChildViewById(rootView, id);
      if (smAlwaysPausedSwitch == null) {
        break missingId;
      }

      id = R.id.textView23;
      TextView textView23 = ViewBindings.findChildViewById(rootView, id);
      if (textView23 == null) {
        break missingId;
      }

      id = R.id.textView24;
      TextView textView24 = ViewBindings.findChildViewById(rootView, id);
      if (textView24 == null) {
        break missingId;
      }

      // Reached only when all ten lookups succeeded; the cast throws a ClassCastException if
      // rootView is not a RelativeLayout.
      return new ActivitySceneMakerAdvancedSettingsBinding((RelativeLayout) rootView,
          durationDownButton, durationTextView, durationUpButton, fineTuningDownButton,
          fineTuningTextView, fineTuningUpButton, relativeLayout6, smAlwaysPausedSwitch, textView23,
          textView24);
    }
    // getResourceName returns the full "package:type/entry" form, e.g.
    // "com.lannonia.lightdj:id/textView24", so the message names the view exactly.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning a partly filled binding keeps the rule that no public field is
    // null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
