/*
 * Wraps the inflated sign-in method picker layout and exposes each of its views as a final field.
 * The layout is a ConstraintLayout holding the provider buttons, a logo, header texts and their
 * side frames. Callers either inflate the layout through one of the two inflate overloads or hand
 * an already-inflated tree to bind. Both paths end in bind, which looks up each view by ID, throws
 * at the first required view that is missing, and otherwise builds the binding through the private
 * constructor. Only the guideline may be absent, so it is the only field that can be null.
 */
package com.lannonia.lightdj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.lannonia.lightdj.R;

/**
 * Holds no state beyond the view references captured at bind time, and every field points into the
 * same view tree that getRoot returns.
 */
public final class AuthMethodPickerCustomLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton appleSigninButton;

  @NonNull
  public final TextView customEmailSigninClickableText;

  @NonNull
  public final MaterialButton customFacebookSigninButton;

  @NonNull
  public final MaterialButton customGoogleSigninButton;

  @NonNull
  public final ImageView customLogo;

  @NonNull
  public final TextView customSubheader;

  @NonNull
  public final TextView customTosPp;

  /**
   * Null when the inflated tree has no view with the guideline ID, so callers must check it before
   * use.
   */
  @Nullable
  public final Guideline guideline;

  @NonNull
  public final TextView headerEmail;

  @NonNull
  public final FrameLayout headerEmailWingLeft;

  @NonNull
  public final FrameLayout headerEmailWingRight;

  @NonNull
  public final TextView headerIdpChoice;

  @NonNull
  public final FrameLayout headerIdpWingLeft;

  @NonNull
  public final FrameLayout headerIdpWingRight;

  /**
   * Private, so every instance comes from bind, which has already rejected a null value for every
   * argument except the guideline.
   */
  private AuthMethodPickerCustomLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton appleSigninButton,
      @NonNull TextView customEmailSigninClickableText,
      @NonNull MaterialButton customFacebookSigninButton,
      @NonNull MaterialButton customGoogleSigninButton, @NonNull ImageView customLogo,
      @NonNull TextView customSubheader, @NonNull TextView customTosPp,
      @Nullable Guideline guideline, @NonNull TextView headerEmail,
      @NonNull FrameLayout headerEmailWingLeft, @NonNull FrameLayout headerEmailWingRight,
      @NonNull TextView headerIdpChoice, @NonNull FrameLayout headerIdpWingLeft,
      @NonNull FrameLayout headerIdpWingRight) {
    this.rootView = rootView;
    this.appleSigninButton = appleSigninButton;
    this.customEmailSigninClickableText = customEmailSigninClickableText;
    this.customFacebookSigninButton = customFacebookSigninButton;
    this.customGoogleSigninButton = customGoogleSigninButton;
    this.customLogo = customLogo;
    this.customSubheader = customSubheader;
    this.customTosPp = customTosPp;
    this.guideline = guideline;
    this.headerEmail = headerEmail;
    this.headerEmailWingLeft = headerEmailWingLeft;
    this.headerEmailWingRight = headerEmailWingRight;
    this.headerIdpChoice = headerIdpChoice;
    this.headerIdpWingLeft = headerIdpWingLeft;
    this.headerIdpWingRight = headerIdpWingRight;
  }

  /**
   * Returns the same object that bind received, cast to ConstraintLayout.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AuthMethodPickerCustomLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root gets no layout params from a parent and is attached
    // nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AuthMethodPickerCustomLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params that suit it. The false
    // flag stops it from attaching; with true, inflate would return the parent instead of this
    // layout's root, and bind would search the wrong view.
    View root = inflater.inflate(R.layout.auth_method_picker_custom_layout, parent, false);
    // A true attachToParent needs a non-null parent; with a null parent, addView below throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AuthMethodPickerCustomLayoutBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its ID left in id.
    int id;
    // Lookups run in a fixed order starting with the Apple button. When several views are missing,
    // only the first one in this order is named in the exception.
    missingId: {
      id = R.id.apple_signin_button;
      // findChildViewById searches only below rootView, never rootView itself. It returns null
      // when rootView is not a ViewGroup, so such a root fails here with this ID reported.
      MaterialButton appleSigninButton = ViewBindings.findChildViewById(rootView, id);
      if (appleSigninButton == null) {
        break missingId;
      }

      id = R.id.custom_email_signin_clickable_text;
      TextView customEmailSigninClickableText = ViewBindings.findChildViewById(rootView, id);
      if (customEmailSigninClickableText == null) {
        break missingId;
      }

      id = R.id.custom_facebook_signin_button;
      MaterialButton customFacebookSigninButton = ViewBindings.findChildViewById(rootView, id);
      if (customFacebookSigninButton == null) {
        break missingId;
      }

      id = R.id.custom_google_signin_button;
      MaterialButton customGoogleSigninButton = ViewBindings.findChildViewById(rootView, id);
      if (customGoogleSigninButton == null) {
        break missingId;
      }

      id = R.id.custom_logo;
      ImageView customLogo = ViewBindings.findChildViewById(rootView, id);
      if (customLogo == null) {
        break missingId;
      }

      id = R.id.custom_subheader;
      TextView customSubheader = ViewBindings.findChildViewById(rootView, id);
      if (customSubheader == null) {
        break missingId;
      }

      id = R.id.custom_tos_pp;
      TextView customTosPp = ViewBindings.findChildViewById(rootView, id);
      if (customTosPp == null) {
        break missingId;
      }

      // Optional view; may be absent in some layout variants.
      Guideline guideline = ViewBindings.findChildViewById(rootView, R.id.guideline);

      id = R.id.header_email;
      TextView headerEmail = ViewBindings.findChildViewById(rootView, id);
      if (headerEmail == null) {
        break missingId;
      }

      id = R.id.header_email_wing_left;
      FrameLayout headerEmailWingLeft = ViewBindings.findChildViewById(rootView, id);
      if (headerEmailWingLeft == null) {
        break missingId;
      }

      id = R.id.header_email_wing_right;
      FrameLayout headerEmailWingRight = ViewBindings.findChildViewById(rootView, id);
      if (headerEmailWingRight == null) {
        break missingId;
      }

      id = R.id.header_idp_choice;
      TextView headerIdpChoice = ViewBindings.findChildViewById(rootView, id);
      if (headerIdpChoice == null) {
        break missingId;
      }

      id = R.id.header_idp_wing_left;
      FrameLayout headerIdpWingLeft = ViewBindings.findChildViewById(rootView, id);
      if (headerIdpWingLeft == null) {
        break missingId;
      }

      id = R.id.header_idp_wing_right;
      FrameLayout headerIdpWingRight = ViewBindings.findChildViewById(rootView, id);
      if (headerIdpWingRight == null) {
        break missingId;
      }

      // The cast runs only after every required view is found, so a root that is not a
      // ConstraintLayout throws ClassCastException rather than the missing-view error.
      return new AuthMethodPickerCustomLayoutBinding((ConstraintLayout) rootView, appleSigninButton,
          customEmailSigninClickableText, customFacebookSigninButton, customGoogleSigninButton,
          customLogo, customSubheader, customTosPp, guideline, headerEmail, headerEmailWingLeft,
          headerEmailWingRight, headerIdpChoice, headerIdpWingLeft, headerIdpWingRight);
    }
    // Reached only through a break, with id holding the resource ID of the failed lookup.
    // getResourceName turns that ID into a package:type/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Unchecked, so callers need no throws clause. For example, a tree lacking custom_logo fails
    // after the four lookups before it have succeeded.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
