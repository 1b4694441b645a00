// Stand-in for Firebase Auth (com.google.firebase.auth): not the library's code, written from this
// project's calls. Accounts live in memory only; nothing is sent anywhere.
package com.google.firebase.auth;

/**
 * An e-mail/password credential, made by {@link EmailAuthProvider#getCredential}.
 */
public class AuthCredential {
    final String email;
    final String password;

    AuthCredential(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
