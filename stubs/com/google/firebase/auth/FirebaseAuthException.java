// Stand-in for Firebase Auth (com.google.firebase.auth): not the library's code, written from this
// project's calls. Accounts live in memory only; nothing is sent anywhere.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {
    private final String errorCode;

    public FirebaseAuthException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
