// Stand-in for Cloud Firestore (com.google.firebase.firestore): not the library's code, written from
// this project's calls. One in-memory store per process; nothing is sent anywhere.
package com.google.firebase.firestore;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Documents are kept by path ("users/abc", "users/abc/registeredDevices/xyz"), each as a copy of
 * the map it was written with.
 */
public class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    final Map<String, Map<String, Object>> documents = new LinkedHashMap<>();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    /**
     * For tests: empties the store.
     */
    public static void reset() {
        synchronized (INSTANCE.documents) {
            INSTANCE.documents.clear();
        }
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /**
     * Whole numbers are stored as Long, as Firestore stores 64-bit integers.
     */
    static Object stored(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        return value;
    }

    /**
     * Writes the changes into the document, applying FieldValue operations to the old values.
     */
    static void write(Map<String, Object> document, Map<String, Object> changes) {
        for (Map.Entry<String, Object> change : changes.entrySet()) {
            Object value = change.getValue();
            if (value instanceof FieldValue) {
                value = ((FieldValue) value).applyTo(document.get(change.getKey()));
            }
            document.put(change.getKey(), stored(value));
        }
    }
}
