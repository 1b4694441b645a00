// Stand-in for FirebaseUI Auth (com.firebase.ui.auth): not the library's code, written from this
// project's calls. It signs in through the Firebase Auth stand-in, in memory only.
package com.firebase.ui.auth;

/**
 * The stand-in sign-in screen builds its own views, so the picker layout is accepted and not used.
 */
public class AuthMethodPickerLayout {

    public static class Builder {
        public Builder(int mainLayout) {
        }

        public Builder setGoogleButtonId(int id) {
            return this;
        }

        public Builder setFacebookButtonId(int id) {
            return this;
        }

        public Builder setAppleButtonId(int id) {
            return this;
        }

        public Builder setEmailButtonId(int id) {
            return this;
        }

        public Builder setTosAndPrivacyPolicyId(int id) {
            return this;
        }

        public AuthMethodPickerLayout build() {
            return new AuthMethodPickerLayout();
        }
    }
}
