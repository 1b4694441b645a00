/*
 * Callback with no arguments, for signalling that a command has finished.
 */
package com.lannonia.lightdj.firebase;

public interface FirebaseCommandFinishedHandler {
    void onFinished();
}
