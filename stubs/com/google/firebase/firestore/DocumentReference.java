// Stand-in for Cloud Firestore (com.google.firebase.firestore): not the library's code, written from
// this project's calls. One in-memory store per process; nothing is sent anywhere.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    /**
     * Replaces the document with the given map.
     */
    public Task<Void> set(Object data) {
        Map<String, Object> document = new HashMap<>();
        FirebaseFirestore.write(document, asMap(data));
        synchronized (firestore.documents) {
            firestore.documents.put(path, document);
        }
        return Tasks.forResult(null);
    }

    /**
     * SetOptions.merge() is the only option: the given fields are written over the old document.
     */
    public Task<Void> set(Object data, SetOptions options) {
        synchronized (firestore.documents) {
            Map<String, Object> document = firestore.documents.get(path);
            if (document == null) {
                document = new HashMap<>();
                firestore.documents.put(path, document);
            }
            FirebaseFirestore.write(document, asMap(data));
        }
        return Tasks.forResult(null);
    }

    /**
     * Fails, as Firestore does, when the document does not exist.
     */
    public Task<Void> update(Map<String, Object> data) {
        synchronized (firestore.documents) {
            Map<String, Object> document = firestore.documents.get(path);
            if (document == null) {
                return Tasks.forException(new FirebaseException("NOT_FOUND: No document to update: " + path));
            }
            FirebaseFirestore.write(document, data);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> data = new HashMap<>();
        data.put(field, value);
        // An odd trailing argument is dropped, where Firestore throws. A dotted name is stored as
        // one literal key, not as a nested field path.
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) {
            data.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        }
        return update(data);
    }

    public Task<Void> delete() {
        synchronized (firestore.documents) {
            firestore.documents.remove(path);
        }
        return Tasks.forResult(null);
    }

    public Task<DocumentSnapshot> get() {
        Map<String, Object> copy;
        synchronized (firestore.documents) {
            Map<String, Object> document = firestore.documents.get(path);
            copy = document == null ? null : new HashMap<>(document);
        }
        return Tasks.forResult(new DocumentSnapshot(path.substring(path.lastIndexOf('/') + 1), copy));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object data) {
        // Only maps work here: a plain Java object, which Firestore turns into fields, throws
        // ClassCastException.
        return (Map<String, Object>) data;
    }
}
