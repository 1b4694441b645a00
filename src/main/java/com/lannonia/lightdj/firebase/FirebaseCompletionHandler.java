/*
 * Callback that delivers one string value when an operation completes.
 */
package com.lannonia.lightdj.firebase;

public interface FirebaseCompletionHandler {
    void onCompletion(String value);
}
