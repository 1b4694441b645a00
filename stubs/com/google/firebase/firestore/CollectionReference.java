// Stand-in for Cloud Firestore (com.google.firebase.firestore): not the library's code, written from
// this project's calls. One in-memory store per process; nothing is sent anywhere.
package com.google.firebase.firestore;

import java.util.Collections;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path, Collections.emptyList());
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, path + "/" + documentPath);
    }
}
