/*
 * Callback that receives an AuthCredential when a credential lookup completes.
 */
package com.lannonia.lightdj.firebase;

import com.google.firebase.auth.AuthCredential;

public interface FirebaseAuthCredentialRetriever {
    void onCompletion(AuthCredential credential);
}
