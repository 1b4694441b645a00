// Stand-in for Firebase Analytics (com.google.firebase.analytics): not the library's code, written
// from this project's calls. Events stay in memory; nothing is sent anywhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.LinkedList;

/**
 * Keeps the last logged events (name and a copy of the parameters).
 */
public final class FirebaseAnalytics {

    private static final int MAX_EVENTS = 100;
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private final LinkedList<Pair<String, Bundle>> events = new LinkedList<>();

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        synchronized (events) {
            events.add(new Pair<>(name, params == null ? null : new Bundle(params)));
            if (events.size() > MAX_EVENTS) {
                events.removeFirst();
            }
        }
    }
}
