// Stand-in for FirebaseUI Auth (com.firebase.ui.auth): not the library's code, written from this
// project's calls. It signs in through the Firebase Auth stand-in, in memory only.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

/**
 * The sign-in intent opens {@link StandInSignInActivity}, which offers e-mail sign-in only, so the
 * provider, theme and layout settings are accepted and not used.
 */
public class AuthUI {

    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    public static class IdpConfig {

        public static class GoogleBuilder {
            public GoogleBuilder setSignInOptions(GoogleSignInOptions options) {
                return this;
            }

            public IdpConfig build() {
                return new IdpConfig();
            }
        }

        public static class FacebookBuilder {
            public FacebookBuilder setPermissions(List<String> permissions) {
                return this;
            }

            public IdpConfig build() {
                return new IdpConfig();
            }
        }

        public static class AppleBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }

        public static class EmailBuilder {
            public EmailBuilder setRequireName(boolean requireName) {
                return this;
            }

            public EmailBuilder setAllowNewAccounts(boolean allowNewAccounts) {
                return this;
            }

            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }

    public static class SignInIntentBuilder {
        public SignInIntentBuilder setTheme(int theme) {
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            return this;
        }

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            return this;
        }

        public SignInIntentBuilder setIsSmartLockEnabled(boolean enableCredentials, boolean enableHints) {
            return this;
        }

        public SignInIntentBuilder setDefaultProvider(IdpConfig provider) {
            return this;
        }

        public SignInIntentBuilder setAuthMethodPickerLayout(AuthMethodPickerLayout layout) {
            return this;
        }

        public SignInIntentBuilder setTosAndPrivacyPolicyUrls(String tosUrl, String privacyPolicyUrl) {
            return this;
        }

        /**
         * No Context is given here, so the screen is reached through its action.
         */
        public Intent build() {
            return new Intent(StandInSignInActivity.ACTION_SIGN_IN);
        }
    }
}
