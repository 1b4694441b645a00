/*
 * Account-management screen for the signed-in Firebase user. On creation it sends the user to the
 * sign-up flow if no one is signed in; otherwise it fills the profile views and routes every
 * button through one click dispatcher. Each action opens one or more dialogs, then calls
 * FirebaseAuth or FirebaseService asynchronously and reacts in completion callbacks. These actions
 * are renaming, changing email or password, linking or unlinking a provider, signing out and
 * deleting the account. Methods fetch the current user from FirebaseAuth each time they need it
 * instead of keeping a copy. Account deletion shows a processing overlay that only
 * deleteAccountFinished hides, and paths that find the user gone restart AuthUiActivity in SIGNUP
 * mode.
 */
package com.lannonia.lightdj.firebase;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.elvishew.xlog.XLog;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.lannonia.lightdj.BuildConfig;
import com.lannonia.lightdj.FirebaseService;
import com.lannonia.lightdj.LightDJApplication;
import com.lannonia.lightdj.LightDJSharedPreferences;
import com.lannonia.lightdj.R;
import com.lannonia.lightdj.SetupActivity;
import com.lannonia.lightdj.billing.BillingClientLifecycle;
import com.lannonia.lightdj.databinding.ActivitySignedInBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements View.OnClickListener so that the single onClick below can serve every button
 * registered in setupButtons.
 */
public class SignedInActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "SignedInActivity";

    /**
     * Inflated in onCreate; every view access goes through it, so no other method may run before
     * onCreate has set it.
     */
    private ActivitySignedInBinding mBinding;
    private LightDJSharedPreferences prefs;
    /**
     * The application context, not the activity; it is used to build the password field in
     * changeEmailAddress.
     */
    private Context context;

    /**
     * The extra key must match the one onCreate reads with getParcelableExtra, or the response
     * arrives as null.
     */
    public static Intent createIntent(Context context, IdpResponse idpResponse) {
        return new Intent()
                .setClass(context, SignedInActivity.class)
                .putExtra("extra_idp_response", idpResponse);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The context is assigned first because the preferences singleton is obtained with it on
        // the next line.
        context = getApplicationContext();
        prefs = LightDJSharedPreferences.getInstance(context);

        mBinding = ActivitySignedInBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());

        // The early return matters: populateProfile reads the current user without a null check
        // and relies on this guard having passed.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            // Not signed in, launch the Sign In activity
            XLog.tag(TAG).v("Starting AuthUiActivity");
            startActivity(AuthUiActivity.createIntent(this, AuthMode.SIGNUP, null));
            finish();
            return;
        }

        // Null when the activity was started without the extra; populateProfile reads everything
        // it shows from the current FirebaseUser either way.
        IdpResponse response = getIntent().getParcelableExtra("extra_idp_response");
        populateProfile(response);

        // Token and secret values are not displayed.
        mBinding.idpTokenLayout.setVisibility(View.GONE);
        mBinding.idpSecretLayout.setVisibility(View.GONE);

        // Starts with the main layout showing and the processing overlay hidden; only account
        // deletion turns the overlay on.
        setProcessingViewVisible(false);

        setupButtons();
    }

    /**
     * Both the account-id label and the tap label are registered, so tapping either one copies the
     * account id.
     */
    private void setupButtons() {
        mBinding.setDisplayNameBtn.setOnClickListener(this);
        mBinding.changeEmailBtn.setOnClickListener(this);
        mBinding.changePasswordBtn.setOnClickListener(this);
        mBinding.emailOptInBtn.setOnClickListener(this);
        mBinding.linkAppleBtn.setOnClickListener(this);
        mBinding.linkGoogleBtn.setOnClickListener(this);
        mBinding.linkFacebookBtn.setOnClickListener(this);
        mBinding.signOut.setOnClickListener(this);
        mBinding.deleteAccount.setOnClickListener(this);
        mBinding.idLabel.setOnClickListener(this);
        mBinding.tapLabel.setOnClickListener(this);
    }

    /**
     * Views are compared against the bound views in order and the first match wins; a click on an
     * unlisted view falls through and does nothing, and so does the email opt-in button.
     */
    @Override
    public void onClick(View view) {
        if( view.equals(mBinding.setDisplayNameBtn) ) setDisplayName();
        else if( view.equals(mBinding.changeEmailBtn) ) changeEmailAddress();
        else if( view.equals(mBinding.changePasswordBtn) ) changePassword();
        else if( view.equals(mBinding.emailOptInBtn) ) { /* place holder for email optin action */ }
        else if( view.equals(mBinding.linkGoogleBtn) ) performLinkAction(AuthProviderEnum.AUTH_GOOGLE);
        else if( view.equals(mBinding.linkFacebookBtn) ) performLinkAction(AuthProviderEnum.AUTH_FACEBOOK);
        else if( view.equals(mBinding.linkAppleBtn) ) performLinkAction(AuthProviderEnum.AUTH_APPLE);
        else if( view.equals(mBinding.signOut) ) signOut();
        else if( view.equals(mBinding.deleteAccount) ) deleteAccountClicked();
        else if( view.equals(mBinding.idLabel)) copyIdTapped();
        else if( view.equals(mBinding.tapLabel)) copyIdTapped();
    }

    /**
     * Sign-out runs asynchronously through AuthUI. On success the sign-up flow is started and this
     * activity finished, so Back cannot return to a signed-out profile; on failure the screen
     * stays and a snackbar reports it.
     */
    public void signOut() {
        AuthUI.getInstance()
                .signOut(this)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            XLog.tag(TAG).v("Starting AuthUiActivity");
                            startActivity(AuthUiActivity.createIntent(SignedInActivity.this, AuthMode.SIGNUP, null));
                            finish();
                        } else {
                            XLog.tag(TAG).w("signOut:failure",task.getException());
                            showSnackbar(R.string.sign_out_failed);
                        }
                    }
                });
    }

    /**
     * The dialog is prefilled with the current name, and OK runs the checks in order: empty,
     * unchanged, contains "LightDJ", contains "Light DJ". The contains checks are case-sensitive,
     * so "My LightDJ Mix" is refused while "lightdj" gets through to the update.
     */
    public void setDisplayName() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        // With no current user no dialog is shown at all.
        if( user != null) {
            String currentDisplayName = user.getDisplayName();

            AlertDialog.Builder builder = new AlertDialog.Builder(SignedInActivity.this, R.style.AlertDialogStyle);
            builder.setTitle("Set Display Name:");

            final EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setText(currentDisplayName);
            builder.setView(input);

            builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    String userInput = input.getText().toString();
                    // Only an exactly empty string is refused here; a name made of spaces goes on
                    // to the later checks.
                    if( userInput.equals("")) {
                        FirebaseService.showMessagePrompt(SignedInActivity.this, "Display name can't be empty");
                    } else if (userInput.equals(currentDisplayName)) {
                        // Display name unchanged, no action needed.
                        XLog.tag(TAG).v("No name change needed");
                    } else if( userInput.contains("LightDJ")) {
                        FirebaseService.showMessagePrompt(SignedInActivity.this, "Display name can't include protected word: \"LightDJ\"");
                    } else if( userInput.contains("Light DJ")) {
                        FirebaseService.showMessagePrompt(SignedInActivity.this, "Display name can't include protected word: \"Light DJ\"");
                    } else {

                        // Initiate profile update
                        UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                                .setDisplayName(userInput)
                                .build();

                        // The profile update is asynchronous. Only after it succeeds is the new
                        // name pushed to the user's content objects, and the on-screen label and
                        // toast wait for that second step to finish.
                        user.updateProfile(profileUpdates)
                                .addOnCompleteListener(task -> {
                                    if (task.isSuccessful()) {

                                        // User profile updated.
                                        String displayName = user.getDisplayName();
                                        // The uid is the key FirebaseService uses to find the
                                        // content owned by this account; the email argument is
                                        // passed as null, so only the name travels.
                                        String accountId = user.getUid();

                                        // Update the display name in FirebaseService content objects tied to user's account:
                                        FirebaseService.getInstance().reassignAccountOwnership(accountId, displayName, null, new FirebaseCommandFinishedHandler() {
                                            @Override
                                            public void onFinished() {
                                                XLog.tag(TAG).d("Reassigned content with new display name: "+userInput);
                                                // The label reads the name back from the user object
                                                // and uses the same fallback text as
                                                // populateProfile, keeping both paths consistent.
                                                mBinding.userDisplayName.setText(TextUtils.isEmpty(user.getDisplayName()) ? "No display name" : user.getDisplayName());
                                                Toast.makeText(getApplicationContext(), "Display name updated.", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    } else {
                                        // Update failed
                                        String message = "Error updating display name: "+ task.getException().getLocalizedMessage();
                                        // The localized message from the failed task is shown in a
                                        // dialog and also logged.
                                        FirebaseService.showMessagePrompt(SignedInActivity.this, message);
                                        XLog.tag(TAG).d(message);
                                    }
                                });
                    }
                }
            });
            // Cancel only dismisses the dialog; the profile is left untouched.
            builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
    }

    /**
     * Works in two steps. The old password is checked by reauthenticating with an email
     * credential, and only on success does a second dialog ask for the new password. Firebase may
     * refuse a password change without a recent sign-in, which is why reauthentication comes
     * first.
     */
    public void changePassword() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SignedInActivity.this, R.style.AlertDialogStyle);
        builder.setTitle("Enter Old Password:");

        final EditText input = new EditText(this);
        // The password variation masks the typed characters.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(input);

        builder.setPositiveButton("OK", (dialog, which) -> {

            String oldPassword = input.getText().toString();
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

            // If there is no user or no email, OK closes the dialog and nothing happens. The
            // button is only visible when the email/password provider is present (see
            // populateProfile).
            if (user != null) {
                String email = user.getEmail();
                if( email != null ) {
                    // The credential pairs the account's email with the typed password; any
                    // failure, network errors included, is reported as a wrong password.
                    user.reauthenticate(EmailAuthProvider.getCredential(email, oldPassword))
                            .addOnCompleteListener(task -> {
                                if (task.isSuccessful()) {

                                    // Enter the new password:
                                    AlertDialog.Builder builder1 = new AlertDialog.Builder(SignedInActivity.this, R.style.AlertDialogStyle);
                                    builder1.setTitle("Enter New Password:");

                                    final EditText input1 = new EditText(this);
                                    input1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                    builder1.setView(input1);

                                    builder1.setPositiveButton("OK", (dialog1, which1) -> {
                                        String newPassword = input1.getText().toString();

                                        // The new password is sent without local checks; if
                                        // Firebase rejects it, a generic error toast is shown.
                                        user.updatePassword(newPassword).addOnCompleteListener(n -> {
                                            if (n.isSuccessful()) {
                                                Log.v(TAG, "Password updated");
                                                Toast.makeText(getApplicationContext(), "Password updated.", Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(getApplicationContext(), "Error: Could not update password.", Toast.LENGTH_SHORT).show();
                                                XLog.tag(TAG).d("Error: Could not update password.");
                                            }
                                        });
                                    });
                                    builder1.setNegativeButton("Cancel", (dialog1, which1) -> dialog1.cancel());
                                    builder1.show();

                                } else {
                                    Toast.makeText(getApplicationContext(), "Error: Password not correct.", Toast.LENGTH_SHORT).show();
                                    XLog.tag(TAG).d("Error: Password not correct.");
                                }
                            });
                }
            }
        });

        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
        builder.show();
    }

    // Prompt for password, re-auth, then pass to initiateEmailChange for entering the new email address:
    public void changeEmailAddress() {

        // A user with a valid email must re-enter their password first. Otherwise the
        // reauthentication is skipped and the new-address dialog opens directly; for example, an
        // Apple private-relay address does not count as valid.
        if (currentUserHasValidEmail()) {
            // Existing email address, reauth with password first
            AlertDialog.Builder builder = new AlertDialog.Builder(SignedInActivity.this, R.style.AlertDialogStyle);
            builder.setTitle("Enter Password To Change Email Address:");

            // Built with the application context held in the field rather than the activity,
            // unlike the other dialog inputs.
            final EditText input = new EditText(context);
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            builder.setView(input);

            builder.setPositiveButton("OK", (dialog, which) -> {

                String oldPassword = input.getText().toString();
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

                if (user != null) {
                    String email = user.getEmail();

                    if( email != null ) {
                        user.reauthenticate(EmailAuthProvider.getCredential(email, oldPassword))
                                .addOnCompleteListener(task -> {
                                    // The user object that just reauthenticated is the one passed
                                    // on, with newEmailAddress false, so a successful change leads
                                    // to ownership reassignment rather than a sync.
                                    if (task.isSuccessful()) {
                                        // User re-authenticated, now initiate email change:
                                        initiateEmailChange(user, false);
                                    } else {
                                        Toast.makeText(getApplicationContext(), "Error: Password not correct.", Toast.LENGTH_SHORT).show();
                                        XLog.tag(TAG).d("Error: Password not correct.");
                                    }
                                });
                    }
                }
            });

            builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
            builder.show();

        } else {
            // Previously no valid email address registered, no need to reauth with password
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            // No password prompt on this path; the current user goes straight to the address entry
            // with newEmailAddress false.
            initiateEmailChange(user, false);
        }
    }

    // Prompt for the new email address and submit the change:
    private void initiateEmailChange(FirebaseUser user, boolean newEmailAddress) {

        // Enter the new email address:
        AlertDialog.Builder builder1 = new AlertDialog.Builder(SignedInActivity.this, R.style.AlertDialogStyle);
        // newEmailAddress chooses what happens after a successful update: true syncs user data
        // from the cloud, false reassigns content ownership to the new address.
        builder1.setTitle("Enter New Email Address:");

        final EditText input1 = new EditText(this);
        input1.setInputType(InputType.TYPE_CLASS_TEXT);
        builder1.setView(input1);

        builder1.setPositiveButton("OK", (dialog1, which1) -> {
            String newEmail = input1.getText().toString();

            // The typed text is sent unchecked; format errors or a rejected change come back as a
            // failed task whose localized message is shown in a toast.
            user.updateEmail(newEmail).addOnCompleteListener(o -> {
                if (o.isSuccessful()) {
                    if(newEmailAddress) {
                        // Sync user data
                        syncUserData();
                    } else {
                        // Reassign content object ownership to the new email address
                        String uid = user.getUid();
                        // The display name is passed as null and the new email set, mirroring
                        // setDisplayName, so each call carries only the field that changed.
                        FirebaseService.getInstance().reassignAccountOwnership(uid, null, newEmail, new FirebaseCommandFinishedHandler() {
                            @Override
                            public void onFinished() {
                                Toast.makeText(getApplicationContext(), "Email address updated.", Toast.LENGTH_SHORT).show();
                                XLog.tag(TAG).d("Email address updated.");
                            }
                        });
                    }
                } else {
                    String message = "Error: " + o.getException().getLocalizedMessage();
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    XLog.tag(TAG).d(message);
                }
            });
        });
        builder1.setNegativeButton("Cancel", (dialog1, which1) -> dialog1.cancel());
        builder1.show();
    }

    /**
     * Acts as a toggle. An already linked provider is offered for unlinking, unless it is the only
     * way into an account without a valid email; an unlinked provider starts AuthUiActivity in
     * LINK mode. Example: a user signed in only with Google and holding a relay address who taps
     * the Google button gets the can't-unlink alert.
     */
    public void performLinkAction(AuthProviderEnum authProviderEnum) {
        UserInfo linkedProviderData = userIncludesProvider(authProviderEnum);

        if( linkedProviderData != null ) {
            // Unlink action requested.
            if(isLastLinkWithoutEmail()) {
                // Unlinking here would leave the account with no provider and no usable email, so
                // an explanation is shown instead.
                showCantRemoveLastLinkWithoutEmailAlert();
            } else {
                String unlinkTitle = getUnlinkTitle(authProviderEnum);
                String unlinkMessage = getUnlinkMessage(authProviderEnum, linkedProviderData);

                new MaterialAlertDialogBuilder(SignedInActivity.this)
                        .setTitle(unlinkTitle)
                        .setMessage(unlinkMessage)
                        .setPositiveButton(
                                getString(R.string.yes),
                                (dialog, which) -> {
                                    // The handler shows whatever message the unlink finishes with,
                                    // success or error alike, in a dialog.
                                    final FirebaseCompletionHandler handler = new FirebaseCompletionHandler() {
                                        @Override
                                        public void onCompletion(String message) {
                                            FirebaseService.showMessagePrompt(SignedInActivity.this, message);
                                        }
                                    };
                                    performUnlink(linkedProviderData, handler);
                                })
                        .setNegativeButton(getString(R.string.btn_cancel), null)
                        .show();
            }
        } else {
            // Link action requested.
            XLog.tag(TAG).v("Starting AuthUiActivity");

            // Track the requesting user.
            AuthConstants.PENDING_PREVIOUS_USER = FirebaseAuth.getInstance().getCurrentUser();

            // The requesting user is stored in AuthConstants.PENDING_PREVIOUS_USER just before the
            // linking activity starts. This activity is not finished, so it stays on the back
            // stack beneath the linking flow.
            startActivity(AuthUiActivity.createIntent(SignedInActivity.this, AuthMode.LINK, authProviderEnum));
        }
    }

    /**
     * Returns the first provider entry whose id matches the requested provider, or null. Other ids
     * such as "password" never match, and a missing user also gives null.
     */
    @Nullable
    private UserInfo userIncludesProvider(AuthProviderEnum authProviderEnum) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            for( UserInfo userInfo : user.getProviderData() ) {
                switch(userInfo.getProviderId()) {
                    case "google.com":
                        if( authProviderEnum == AuthProviderEnum.AUTH_GOOGLE ) return userInfo;
                        break;
                    case "apple.com":
                        if( authProviderEnum == AuthProviderEnum.AUTH_APPLE ) return userInfo;
                        break;
                    case "facebook.com":
                        if( authProviderEnum == AuthProviderEnum.AUTH_FACEBOOK ) return userInfo;
                        break;
                }
            }
        }
        return null;
    }

    private boolean userHasValidEmail(String email) {
        return email != null &&
                !email.isEmpty() &&
                !email.endsWith("@privaterelay.appleid.com") &&  // Sign in with Apple
                !email.contains("No email") && !email.contains("No Email Registered"); // placeholders
    }

    private boolean currentUserHasValidEmail() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) return userHasValidEmail(user.getEmail());
        else return false;
    }

    /**
     * True only when a user exists, has no valid email and has exactly one Google, Apple or
     * Facebook link. Example: relay email plus Apple alone gives a count of 1 and returns true;
     * adding Google makes 2 and returns false. Password and other providers are not counted.
     */
    private boolean isLastLinkWithoutEmail() {

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if( user != null ) { // Check user email first:
            String email = user.getEmail();
            if( userHasValidEmail(email) ) return false;
        } else {
            // With no user this returns false, so the guard never blocks on a missing user.
            return false;
        }

        // User has no valid email, so check for multiple linked credentials:
        int linkCount = 0;
        for( UserInfo userInfo : user.getProviderData() ) {
            switch(userInfo.getProviderId()) {
                case "google.com":
                case "apple.com":
                case "facebook.com":
                    linkCount += 1;
                    break;
            }
        }

        return (linkCount == 1); // Only one linked account, no email...
    }

    public void showCantRemoveLastLinkWithoutEmailAlert() {
        String title = "Can't Unlink Last Account";
        String message = "Link with another account or register an email address to remove this link.";
        FirebaseService.showMessagePrompt(this, title, message);
    }

    /**
     * Forwards the service's completion message to the caller's handler unchanged.
     */
    private void performUnlink(UserInfo userInfo, FirebaseCompletionHandler handler) {
        FirebaseService.getInstance().unlinkAccount(userInfo, new FirebaseCompletionHandler() {
            @Override
            public void onCompletion(String message) {
                handler.onCompletion(message);
            }
        });
    }

    /**
     * Provider names are hard-coded here; the default only applies to enum values other than these
     * three.
     */
    public String getUnlinkTitle(AuthProviderEnum authProviderEnum) {
        switch(authProviderEnum) {
            case AUTH_FACEBOOK: return "Unlink Facebook Account?";
            case AUTH_GOOGLE: return "Unlink Google Account?";
            case AUTH_APPLE: return "Unlink Apple Account?";
            default: return "Error: Title";
        }
    }

    /**
     * For Google and Facebook, each getValueOrDefault call takes the next field as its default, so
     * the chain runs email, display name, phone number and finally provider id.
     */
    public String getUnlinkMessage(AuthProviderEnum authProviderEnum, UserInfo userInfo) {
        switch(authProviderEnum) {
            case AUTH_FACEBOOK:
                return "You will no longer be able to login using Facebook account:"+
                        FirebaseService.getValueOrDefault(userInfo.getEmail(),
                        FirebaseService.getValueOrDefault(userInfo.getDisplayName(),
                        FirebaseService.getValueOrDefault(userInfo.getPhoneNumber(), userInfo.getProviderId())));
            case AUTH_GOOGLE: return "You will no longer be able to login using Google account:"+
                    FirebaseService.getValueOrDefault(userInfo.getEmail(),
                    FirebaseService.getValueOrDefault(userInfo.getDisplayName(),
                    FirebaseService.getValueOrDefault(userInfo.getPhoneNumber(), userInfo.getProviderId())));
            // The Apple text names no account identifier.
            case AUTH_APPLE: return "You will no longer be able to login using your Apple credentials.";
            default: return "Error: Message";
        }
    }

    /**
     * Shows the overlay, then runs two asynchronous lookups in sequence: content first, then
     * tracks inside its callback, so both lists are available when the message is built. Example:
     * 3 content objects and 0 tracks gives "This account is currently associated with 3 Light DJ
     * content objects (...). If you continue...". No, Back and Yes all lead to
     * deleteAccountFinished eventually, which hides the overlay.
     */
    public void deleteAccountClicked() {
        /*
            Check for associated content before deleting the account, so the user can be told
            what account data will be deleted from Firebase Firestore; local data is retained.
         */
        setProcessingViewVisible(true);

        // Check for any content objects created by this user:
        FirebaseService.getInstance().getAllUserContent(true, new FirebaseCompletionListHandler() {
            @Override
            public void onCompletion(List<String> contentList) {

                // Now check for any tracks published by this user:
                FirebaseService.getInstance().retrieveUserTracks(true, new FirebaseCompletionListHandler() {
                    @Override
                    public void onCompletion(List<String> tracksList) {

                        // 500 is only the starting capacity; the builder grows if the text is
                        // longer.
                        StringBuilder message = new StringBuilder(500);
                        // The leading spaces supply the gap after "associated with" when these
                        // pieces are appended.
                        String tracks = " "+tracksList.size()+" shared Light DJ Studio tracks";
                        String content = " "+contentList.size()+" Light DJ content objects (sheets, playlists, custom effects)";

                        if( contentList.size() > 0 && tracksList.size() > 0 ) {
                            // Both content and tracks exist for this user account:
                            message.append("This account is currently associated with");
                            message.append(tracks);
                            message.append(" ");
                            message.append("&");
                            message.append(" ");
                            message.append(content);
                            message.append(". ");
                            message.append("If you continue this data will be permanently deleted (local copies will remain).");
                        } else if ( contentList.size() == 0 && tracksList.size() > 0 ) {
                            // Tracks only, no content for this user account:
                            message.append("This account is currently associated with");
                            message.append(tracks);
                            message.append(". ");
                            message.append("If you continue this data will be permanently deleted (local copies will remain).");
                        } else if ( contentList.size() > 0 && tracksList.size() == 0) {
                            // Content only, no tracks for this user account:
                            message.append("This account is currently associated with");
                            message.append(content);
                            message.append(". ");
                            message.append("If you continue this data will be permanently deleted (local copies will remain).");
                        } else {
                            message.append("Are you sure you want to delete this account?");
                        }

                        // Yes passes both lists on for deletion; No and cancelling both call
                        // deleteAccountFinished, which hides the overlay and leaves the account
                        // intact.
                        new MaterialAlertDialogBuilder(SignedInActivity.this)
                                .setTitle("Delete Account?")
                                .setMessage(message.toString())
                                .setPositiveButton(
                                        getString(R.string.yes),
                                        (dialog, which) -> performDeleteAccount(contentList, tracksList)
                                )
                                .setNegativeButton(getString(R.string.no),(dialog, which) -> deleteAccountFinished())
                                .setOnCancelListener(dialog -> deleteAccountFinished())
                                .show();
                    }
                });
            }
        });
    }

    /**
     * The lists gathered earlier are passed to the service so it can delete exactly what the
     * warning listed. The overlay stays up until the result dialog is dismissed by OK or cancel.
     */
    private void performDeleteAccount(List<String> contentList, List<String> tracksList){

        FirebaseService.getInstance().performFullDeleteAccount(true, contentList, tracksList, new FirebaseCompletionHandler() {
            @Override
            public void onCompletion(String message) {
                new MaterialAlertDialogBuilder(SignedInActivity.this)
                        .setMessage(message)
                        .setPositiveButton(
                                getString(R.string.btn_ok),
                                (dialog1, which1) -> deleteAccountFinished())
                        .setOnCancelListener(dialog1 -> deleteAccountFinished())
                        .show();
            }
        });
    }

    /**
     * Hides the overlay in every case, but only leaves the screen when no user remains signed in;
     * after a declined or failed deletion the profile screen stays.
     */
    private void deleteAccountFinished() {
        setProcessingViewVisible(false);

        // If the account is gone, go to the SignIn screen
        if(FirebaseAuth.getInstance().getCurrentUser() == null) {
            XLog.tag(TAG).v("Starting AuthUiActivity");
            startActivity(AuthUiActivity.createIntent(SignedInActivity.this, AuthMode.SIGNUP, null));
            finish();
        }
    }

    /**
     * The overlay and the main layout are always toggled in opposite directions; INVISIBLE keeps
     * their layout space, so the screen does not jump.
     */
    private void setProcessingViewVisible(boolean visible) {
        if( visible) {
            mBinding.processingLayout.setVisibility(View.VISIBLE);
            mBinding.signedInLayout.setVisibility(View.INVISIBLE);
        } else {
            mBinding.processingLayout.setVisibility(View.INVISIBLE);
            mBinding.signedInLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reloads the user's data from the cloud and, in DEMO builds, also asks the billing singleton
     * to query purchases when it exists. It then shows the signed-in-and-synced message. With no
     * user nothing changes.
     */
    private void syncUserData() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        LightDJApplication application = LightDJApplication.getInstance();

        if( user != null) {
            application.getUserDataFromCloud();
            if(BuildConfig.DEMO) {
                XLog.tag(TAG).v("Attempting to query purchases");
                BillingClientLifecycle bcl = BillingClientLifecycle.getInstance(application);
                if(null != bcl) {
                    bcl.queryPurchases();
                    XLog.tag(TAG).v("Did query purchase data");
                }
            }
            mBinding.signedInMsgTextView.setText(R.string.singed_in_and_synced);
        }
    }

    /**
     * Relies on the onCreate guard, since the user is dereferenced without a null check. Provider
     * labels are collected only to decide whether the change-password button shows, because the
     * provider list view and link buttons are hidden. The method ends with a data sync.
     */
    private void populateProfile(IdpResponse response) {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        if(firebaseUser.getPhotoUrl() != null) {
            Uri photoUrl = firebaseUser.getPhotoUrl();
            Glide.with(this).load(photoUrl).into(mBinding.userProfilePicture);
        }

        // User Account ID
        String accountIdNumber = firebaseUser.getUid();

        //  Email address:
        String userEmail = firebaseUser.getEmail();
        if (!TextUtils.isEmpty(userEmail)) mBinding.userEmail.setText(userEmail);
        else mBinding.userEmail.setText("No email");

        // Create label with account id
        String label = getString(R.string.account_id)+ " " + accountIdNumber;
        mBinding.idLabel.setText(label);

        mBinding.userPhoneNumber.setVisibility(View.GONE);

        String displayName = firebaseUser.getDisplayName();
        if (!TextUtils.isEmpty(displayName)) mBinding.userDisplayName.setText(displayName);
        else mBinding.userDisplayName.setText("No display name");

        // Unused
        mBinding.userIsNew.setVisibility(View.GONE);

        List<String> providers = new ArrayList<>();
        // An account with no provider entries is labelled anonymous.
        if (firebaseUser.getProviderData().isEmpty()) {
            providers.add(getString(R.string.providers_anonymous));
        } else {
            // Add the providers used for this account
            for (UserInfo providerInfo : firebaseUser.getProviderData()) {
                switch (providerInfo.getProviderId()) {
                    // The "firebase" entry is skipped; unknown ids are added as their raw id
                    // string.
                    case "firebase":
                        break;
                    case "password":
                        providers.add(getString(R.string.providers_email));
                        break;
                    case "facebook.com":
                        providers.add(getString(R.string.providers_facebook));
                        break;
                    case "google.com":
                        providers.add(getString(R.string.providers_google));
                        break;
                    case "apple.com":
                        providers.add("apple.com");
                        break;
                    case "twitter.com":
                        providers.add(getString(R.string.providers_twitter));
                        break;
                    case "phone":
                        providers.add(getString(R.string.providers_phone));
                        break;
                    case "emailLink":
                        providers.add(getString(R.string.providers_email_link));
                        break;
                    default:
                        providers.add(providerInfo.getProviderId());
                }
            }
        }

        // Both are hidden unconditionally, so linking is reachable only through the click
        // handlers' own buttons.
        mBinding.linkButtonsLayout.setVisibility(View.GONE);
        mBinding.userEnabledProviders.setVisibility(View.GONE);

        // Matches the email/password provider by its label string, the same resource used when the
        // list was built above.
        if( providers.contains(getString(R.string.providers_email))) mBinding.changePasswordBtn.setVisibility(View.VISIBLE);
        else mBinding.changePasswordBtn.setVisibility(View.GONE);

        // Without a valid email, for example with a relay address, the button reads as setting an
        // address rather than changing one.
        if (currentUserHasValidEmail()) {
            mBinding.changeEmailBtn.setText(R.string.change_email_address);
        } else {
            mBinding.changeEmailBtn.setText(R.string.set_email_address);
        }

        // Update dynamic data (user data from the cloud, purchases)
        syncUserData();
    }

    /**
     * Anchored to the root view with long duration; sign-out failure is its only caller.
     */
    private void showSnackbar(@StringRes int errorMessageRes) {
        Snackbar.make(mBinding.getRoot(), errorMessageRes, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Copies the uid, not the label text, under the clip label "Account ID" and confirms with a
     * toast.
     */
    public void copyIdTapped(){

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        String copiedText = user.getUid();

        ClipboardManager clipboardManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("Account ID", copiedText);

        clipboardManager.setPrimaryClip(clipData);

        Toast.makeText(getApplicationContext(),"Copied!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts SetupActivity with CLEAR_TOP and SINGLE_TOP. If an instance is already in the task,
     * the activities above it, this one included, are cleared, and that instance receives the
     * intent instead of a new one being created.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, SetupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
}
