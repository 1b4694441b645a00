/*
 * Gives typed access to the views of the activity_signed_in layout, so callers need not look each
 * one up by id. Both inflate methods inflate that layout and pass its root to bind. bind finds
 * each required child by id in a fixed order. It then either builds an instance holding all of
 * them or throws, naming the first id it could not find. Every view field is final and set once by
 * the private constructor, so an instance stays tied to the one view tree it was built from.
 */
package com.lannonia.lightdj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannonia.lightdj.R;

/**
 * Implements ViewBinding so that generic code can reach the root through getRoot without knowing
 * this layout's fields.
 */
public final class ActivitySignedInBinding implements ViewBinding {
  /**
   * bind casts the view it is given to ScrollView, so the layout's root must be a ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView accountLinksLabel;

  @NonNull
  public final Button changeEmailBtn;

  @NonNull
  public final Button changePasswordBtn;

  @NonNull
  public final Button deleteAccount;

  @NonNull
  public final Button emailOptInBtn;

  @NonNull
  public final ProgressBar firebaseProcessingBar;

  @NonNull
  public final TextView idLabel;

  @NonNull
  public final TextView idpSecret;

  @NonNull
  public final LinearLayout idpSecretLayout;

  @NonNull
  public final TextView idpToken;

  @NonNull
  public final LinearLayout idpTokenLayout;

  @NonNull
  public final ImageView imageView14;

  @NonNull
  public final Button linkAppleBtn;

  @NonNull
  public final LinearLayout linkButtonsLayout;

  @NonNull
  public final Button linkFacebookBtn;

  @NonNull
  public final Button linkGoogleBtn;

  @NonNull
  public final LinearLayout processingLayout;

  @NonNull
  public final TextView processingTextView;

  @NonNull
  public final Button setDisplayNameBtn;

  @NonNull
  public final Button signOut;

  @NonNull
  public final LinearLayout signedInLayout;

  @NonNull
  public final TextView signedInMsgTextView;

  @NonNull
  public final TextView tapLabel;

  @NonNull
  public final TextView userDisplayName;

  @NonNull
  public final TextView userEmail;

  @NonNull
  public final TextView userEnabledProviders;

  @NonNull
  public final TextView userIsNew;

  @NonNull
  public final TextView userPhoneNumber;

  @NonNull
  public final ImageView userProfilePicture;

  private ActivitySignedInBinding(@NonNull ScrollView rootView, @NonNull TextView accountLinksLabel,
      @NonNull Button changeEmailBtn, @NonNull Button changePasswordBtn,
      @NonNull Button deleteAccount, @NonNull Button emailOptInBtn,
      @NonNull ProgressBar firebaseProcessingBar, @NonNull TextView idLabel,
      @NonNull TextView idpSecret, @NonNull LinearLayout idpSecretLayout,
      @NonNull TextView idpToken, @NonNull LinearLayout idpTokenLayout,
      @NonNull ImageView imageView14, @NonNull Button linkAppleBtn,
      @NonNull LinearLayout linkButtonsLayout, @NonNull Button linkFacebookBtn,
      @NonNull Button linkGoogleBtn, @NonNull LinearLayout processingLayout,
      @NonNull TextView processingTextView, @NonNull Button setDisplayNameBtn,
      @NonNull Button signOut, @NonNull LinearLayout signedInLayout,
      @NonNull TextView signedInMsgTextView, @NonNull TextView tapLabel,
      @NonNull TextView userDisplayName, @NonNull TextView userEmail,
      @NonNull TextView userEnabledProviders, @NonNull TextView userIsNew,
      @NonNull TextView userPhoneNumber, @NonNull ImageView userProfilePicture) {
    this.rootView = rootView;
    this.accountLinksLabel = accountLinksLabel;
    this.changeEmailBtn = changeEmailBtn;
    this.changePasswordBtn = changePasswordBtn;
    this.deleteAccount = deleteAccount;
    this.emailOptInBtn = emailOptInBtn;
    this.firebaseProcessingBar = firebaseProcessingBar;
    this.idLabel = idLabel;
    this.idpSecret = idpSecret;
    this.idpSecretLayout = idpSecretLayout;
    this.idpToken = idpToken;
    this.idpTokenLayout = idpTokenLayout;
    this.imageView14 = imageView14;
    this.linkAppleBtn = linkAppleBtn;
    this.linkButtonsLayout = linkButtonsLayout;
    this.linkFacebookBtn = linkFacebookBtn;
    this.linkGoogleBtn = linkGoogleBtn;
    this.processingLayout = processingLayout;
    this.processingTextView = processingTextView;
    this.setDisplayNameBtn = setDisplayNameBtn;
    this.signOut = signOut;
    this.signedInLayout = signedInLayout;
    this.signedInMsgTextView = signedInMsgTextView;
    this.tapLabel = tapLabel;
    this.userDisplayName = userDisplayName;
    this.userEmail = userEmail;
    this.userEnabledProviders = userEnabledProviders;
    this.userIsNew = userIsNew;
    this.userPhoneNumber = userPhoneNumber;
    this.userProfilePicture = userProfilePicture;
  }

  /**
   * Returns the same ScrollView on every call; the narrowed return type spares callers a cast from
   * View.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Shorthand for the three-argument form with no parent and no attaching; without a parent the
   * inflater has no container from which to derive layout params for the root.
   */
  @NonNull
  public static ActivitySignedInBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because it is dereferenced directly with
   * no check.
   */
  @NonNull
  public static ActivitySignedInBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false even when attaching is requested, because LayoutInflater returns the
    // parent rather than the inflated view when asked to attach, and bind needs the inflated root;
    // parent here only supplies layout params.
    View root = inflater.inflate(R.layout.activity_signed_in, parent, false);
    if (attachToParent) {
      // The view is added as the last child and before bind runs, so if bind then throws, the
      // inflated tree is still attached to parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view tree that already contains this layout, not only one made by inflate. The
   * lookups run in field order and stop at the first absent id. A view that is found under an
   * expected id but has another type fails with a ClassCastException at its assignment, not with
   * the NullPointerException at the end.
   */
  @NonNull
  public static ActivitySignedInBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that could not be found.
    int id;
    // The return at the end of the labeled block means control only falls out of it through a
    // break, so every failed lookup shares one error path.
    missingId: {
      // id is reassigned before each lookup so that, on a break, it names exactly the view that
      // failed.
      id = R.id.accountLinksLabel;
      TextView accountLinksLabel = ViewBindings.findChildViewById(rootView, id);
      if (accountLinksLabel == null) {
        break missingId;
      }

      id = R.id.changeEmailBtn;
      Button changeEmailBtn = ViewBindings.findChildViewById(rootView, id);
      if (changeEmailBtn == null) {
        break missingId;
      }

      id = R.id.changePasswordBtn;
      Button changePasswordBtn = ViewBindings.findChildViewById(rootView, id);
      if (changePasswordBtn == null) {
        break missingId;
      }

      // The ids use snake_case while the field is camelCase, as with delete_account and
      // deleteAccount; the R.id name must match the layout's id or this line will not compile.
      id = R.id.delete_account;
      Button deleteAccount = ViewBindings.findChildViewById(rootView, id);
      if (deleteAccount == null) {
        break missingId;
      }

      id = R.id.emailOptInBtn;
      Button emailOptInBtn = ViewBindings.findChildViewById(rootView, id);
      if (emailOptInBtn == null) {
        break missingId;
      }

      id = R.id.firebaseProcessingBar;
      ProgressBar firebaseProcessingBar = ViewBindings.findChildViewById(rootView, id);
      if (firebaseProcessingBar == null) {
        break missingId;
      }

      id = R.id.idLabel;
      TextView idLabel = ViewBindings.findChildViewById(rootView, id);
      if (idLabel == null) {
        break missingId;
      }

      // Worked case: if only idp_secret is missing, the seven lookups above succeed and this one
      // returns null. id stays R.id.idp_secret, and the exception reads "Missing required view
      // with ID: com.lannonia.lightdj:id/idp_secret". The views after it are never searched.
      id = R.id.idp_secret;
      TextView idpSecret = ViewBindings.findChildViewById(rootView, id);
      if (idpSecret == null) {
        break missingId;
      }

      id = R.id.idp_secret_layout;
      LinearLayout idpSecretLayout = ViewBindings.findChildViewById(rootView, id);
      if (idpSecretLayout == null) {
        break missingId;
      }

      id = R.id.idp_token;
      TextView idpToken = ViewBindings.findChildViewById(rootView, id);
      if (idpToken == null) {
        break missingId;
      }

      id = R.id.idp_token_layout;
      LinearLayout idpTokenLayout = ViewBindings.findChildViewById(rootView, id);
      if (idpTokenLayout == null) {
        break missingId;
      }

      id = R.id.imageView14;
      ImageView imageView14 = ViewBindings.findChildViewById(rootView, id);
      if (imageView14 == null) {
        break missingId;
      }

      id = R.id.linkAppleBtn;
      Button linkAppleBtn = ViewBindings.findChildViewById(rootView, id);
      if (linkAppleBtn == null) {
        break missingId;
      }

      id = R.id.linkButtonsLayout;
      LinearLayout linkButtonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (linkButtonsLayout == null) {
        break missingId;
      }

      id = R.id.linkFacebookBtn;
      Button linkFacebookBtn = ViewBindings.findChildViewById(rootView, id);
      if (linkFacebookBtn == null) {
        break missingId;
      }

      id = R.id.linkGoogleBtn;
      Button linkGoogleBtn = ViewBindings.findChildViewById(rootView, id);
      if (linkGoogleBtn == null) {
        break missingId;
      }

      id = R.id.processingLayout;
      LinearLayout processingLayout = ViewBindings.findChildViewById(rootView, id);
      if (processingLayout == null) {
        break missingId;
      }

      id = R.id.processingTextView;
      TextView processingTextView = ViewBindings.findChildViewById(rootView, id);
      if (processingTextView == null) {
        break missingId;
      }

      id = R.id.setDisplayNameBtn;
      Button setDisplayNameBtn = ViewBindings.findChildViewById(rootView, id);
      if (setDisplayNameBtn == null) {
        break missingId;
      }

      id = R.id.sign_out;
      Button signOut = ViewBindings.findChildViewById(rootView, id);
      if (signOut == null) {
        break missingId;
      }

      id = R.id.signedInLayout;
      LinearLayout signedInLayout = ViewBindings.findChildViewById(rootView, id);
      if (signedInLayout == null) {
        break missingId;
      }

      id = R.id.signedInMsgTextView;
      TextView signedInMsgTextView = ViewBindings.findChildViewById(rootView, id);
      if (signedInMsgTextView == null) {
        break missingId;
      }

      id = R.id.tapLabel;
      TextView tapLabel = ViewBindings.findChildViewById(rootView, id);
      if (tapLabel == null) {
        break missingId;
      }

      id = R.id.user_display_name;
      TextView userDisplayName = ViewBindings.findChildViewById(rootView, id);
      if (userDisplayName == null) {
        break missingId;
      }

      id = R.id.user_email;
      TextView userEmail = ViewBindings.findChildViewById(rootView, id);
      if (userEmail == null) {
        break missingId;
      }

      id = R.id.user_enabled_providers;
      TextView userEnabledProviders = ViewBindings.findChildViewById(rootView, id);
      if (userEnabledProviders == null) {
        break missingId;
      }

      id = R.id.user_is_new;
      TextView userIsNew = ViewBindings.findChildViewById(rootView, id);
      if (userIsNew == null) {
        break missingId;
      }

      id = R.id.user_phone_number;
      TextView userPhoneNumber = ViewBindings.findChildViewById(rootView, id);
      if (userPhoneNumber == null) {
        break missingId;
      }

      // This is the final lookup; control reaches the constructor only when all 29 children have
      // been found.
      id = R.id.user_profile_picture;
      ImageView userProfilePicture = ViewBindings.findChildViewById(rootView, id);
      if (userProfilePicture == null) {
        break missingId;
      }

      // The cast needs the passed root to be a ScrollView; any other type throws
      // ClassCastException here, even though every lookup has already succeeded.
      return new ActivitySignedInBinding((ScrollView) rootView, accountLinksLabel, changeEmailBtn,
          changePasswordBtn, deleteAccount, emailOptInBtn, firebaseProcessingBar, idLabel, idpSecret,
          idpSecretLayout, idpToken, idpTokenLayout, imageView14, linkAppleBtn, linkButtonsLayout,
          linkFacebookBtn, linkGoogleBtn, processingLayout, processingTextView, setDisplayNameBtn,
          signOut, signedInLayout, signedInMsgTextView, tapLabel, userDisplayName, userEmail,
          userEnabledProviders, userIsNew, userPhoneNumber, userProfilePicture);
    }
    // getResourceName gives the full name, for example "com.lannonia.lightdj:id/sign_out". This
    // is easier to trace than the raw integer id.
    String missingId = rootView.getResources().getResourceName(id);
    // Each break is preceded by an assignment from R.id, so id is always a real resource id that
    // getResourceName can resolve.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
