// Stand-in for Firebase Auth (com.google.firebase.auth): not the library's code, written from this
// project's calls. Accounts live in memory only; nothing is sent anywhere.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * An in-memory e-mail/password account.
 */
public class FirebaseUser {

    private final String uid = UUID.randomUUID().toString().replace("-", "");
    private volatile String email;
    private volatile String displayName;
    private volatile String password;
    private volatile boolean passwordLinked = true;

    FirebaseUser(String email, String displayName, String password) {
        this.email = email;
        this.displayName = displayName;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    /** The stand-in sign-in screen takes no photo. */
    public Uri getPhotoUrl() {
        return null;
    }

    public List<? extends UserInfo> getProviderData() {
        if (!passwordLinked) {
            return Collections.emptyList();
        }
        return Collections.singletonList(new UserInfo() {
            @Override
            public String getProviderId() {
                return "password";
            }

            @Override
            public String getEmail() {
                return email;
            }

            @Override
            public String getDisplayName() {
                return displayName;
            }

            @Override
            public String getPhoneNumber() {
                return null;
            }
        });
    }

    public Task<Void> delete() {
        // Always succeeds, even long after sign-in, whereas the real call can first demand a
        // recent login.
        FirebaseAuth.getInstance().remove(this);
        return Tasks.forResult(null);
    }

    public Task<AuthResult> unlink(String providerId) {
        if (!passwordLinked || !"password".equals(providerId)) {
            return Tasks.forException(new FirebaseAuthException("ERROR_NO_SUCH_PROVIDER",
                    "User was not linked to an account with the given provider."));
        }
        passwordLinked = false;
        return Tasks.forResult(new AuthResult() { });
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        if (!credential.email.equalsIgnoreCase(email)) {
            return Tasks.forException(new FirebaseAuthException("ERROR_USER_MISMATCH",
                    "The supplied credentials do not correspond to the previously signed in user."));
        }
        if (!hasPassword(credential.password)) {
            return Tasks.forException(wrongPassword());
        }
        return Tasks.forResult(null);
    }

    /**
     * Any password is accepted at once, whereas the real call can fail with a weak-password or
     * recent-login error.
     */
    public Task<Void> updatePassword(String newPassword) {
        password = newPassword;
        return Tasks.forResult(null);
    }

    public Task<Void> updateEmail(String newEmail) {
        if (newEmail == null || !newEmail.contains("@")) {
            return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_EMAIL",
                    "The email address is badly formatted."));
        }
        FirebaseUser owner = FirebaseAuth.getInstance().findAccount(newEmail);
        if (owner != null && owner != this) {
            return Tasks.forException(new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE",
                    "The email address is already in use by another account."));
        }
        email = newEmail;
        return Tasks.forResult(null);
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        // A request built without setDisplayName clears the name here, while the real request
        // leaves fields that were not set unchanged.
        displayName = request.displayName;
        return Tasks.forResult(null);
    }

    boolean hasPassword(String candidate) {
        return passwordLinked && password.equals(candidate);
    }

    static FirebaseAuthException wrongPassword() {
        return new FirebaseAuthException("ERROR_WRONG_PASSWORD",
                "The password is invalid or the user does not have a password.");
    }
}
