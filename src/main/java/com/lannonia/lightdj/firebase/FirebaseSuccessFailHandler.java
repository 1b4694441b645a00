/*
 * Callback pair telling whether an operation succeeded or failed, without any data.
 */
package com.lannonia.lightdj.firebase;

public interface FirebaseSuccessFailHandler {
    void onSuccess();
    void onFailure();
}
