// Stand-in for Cloud Firestore (com.google.firebase.firestore): not the library's code, written from
// this project's calls. One in-memory store per process; nothing is sent anywhere.
package com.google.firebase.firestore;

/**
 * Only increments, applied when the write reaches the store.
 */
public class FieldValue {
    private final long increment;

    private FieldValue(long increment) {
        this.increment = increment;
    }

    public static FieldValue increment(long l) {
        return new FieldValue(l);
    }

    /**
     * A field that is missing or not a number is set to the increment itself.
     */
    Object applyTo(Object oldValue) {
        if (oldValue instanceof Double || oldValue instanceof Float) {
            return ((Number) oldValue).doubleValue() + increment;
        }
        if (oldValue instanceof Number) {
            return ((Number) oldValue).longValue() + increment;
        }
        return increment;
    }
}
