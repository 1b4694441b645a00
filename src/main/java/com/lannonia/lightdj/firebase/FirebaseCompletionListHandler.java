/*
 * Callback that delivers a list of strings when an operation completes.
 */
package com.lannonia.lightdj.firebase;

import java.util.List;

public interface FirebaseCompletionListHandler {
    void onCompletion(List<String> list);
}
