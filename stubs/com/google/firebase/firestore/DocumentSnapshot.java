// Stand-in for Cloud Firestore (com.google.firebase.firestore): not the library's code, written from
// this project's calls. One in-memory store per process; nothing is sent anywhere.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public boolean exists() {
        return data != null;
    }

    /**
     * A copy of the stored fields, or null if the document does not exist.
     */
    public Map<String, Object> getData() {
        return data;
    }
}
