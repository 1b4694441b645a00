// Stand-in for Cloud Firestore (com.google.firebase.firestore): not the library's code, written from
// this project's calls. One in-memory store per process; nothing is sent anywhere.
package com.google.firebase.firestore;

public final class SetOptions {
    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {
    }

    public static SetOptions merge() {
        return MERGE;
    }
}
