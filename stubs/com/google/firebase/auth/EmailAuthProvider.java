// Stand-in for Firebase Auth (com.google.firebase.auth): not the library's code, written from this
// project's calls. Accounts live in memory only; nothing is sent anywhere.
package com.google.firebase.auth;

public class EmailAuthProvider {
    private EmailAuthProvider() {
    }

    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential(email, password);
    }
}
