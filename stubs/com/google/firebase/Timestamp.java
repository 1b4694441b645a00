// Stand-in for com.google.firebase.Timestamp (shipped with Cloud Firestore): not the library's code,
// written from this project's calls.
package com.google.firebase;

import java.util.Date;

/**
 * A point in time, stored in Firestore fields.
 */
public class Timestamp {
    private final long millis;

    public Timestamp(Date date) {
        this.millis = date.getTime();
    }
}
