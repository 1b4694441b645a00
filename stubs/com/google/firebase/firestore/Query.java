// Stand-in for Cloud Firestore (com.google.firebase.firestore): not the library's code, written from
// this project's calls. One in-memory store per process; nothing is sent anywhere.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The documents directly in one collection that match every equality filter.
 */
public class Query {
    final FirebaseFirestore firestore;
    final String path;
    private final List<Map.Entry<String, Object>> filters;

    Query(FirebaseFirestore firestore, String path, List<Map.Entry<String, Object>> filters) {
        this.firestore = firestore;
        this.path = path;
        this.filters = filters;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Map.Entry<String, Object>> more = new ArrayList<>(filters);
        more.add(new AbstractMap.SimpleEntry<>(field, FirebaseFirestore.stored(value)));
        return new Query(firestore, path, more);
    }

    public Task<QuerySnapshot> get() {
        String prefix = path + "/";
        List<QueryDocumentSnapshot> found = new ArrayList<>();
        synchronized (firestore.documents) {
            // Results follow write order, while Firestore orders them by document ID.
            for (Map.Entry<String, Map<String, Object>> document : firestore.documents.entrySet()) {
                String key = document.getKey();
                if (key.startsWith(prefix) && key.indexOf('/', prefix.length()) < 0
                        && matches(document.getValue())) {
                    found.add(new QueryDocumentSnapshot(key.substring(prefix.length()),
                            new HashMap<>(document.getValue())));
                }
            }
        }
        return Tasks.forResult(new QuerySnapshot(found));
    }

    private boolean matches(Map<String, Object> data) {
        for (Map.Entry<String, Object> filter : filters) {
            // Long 1 and Double 1.0 are unequal here, though Firestore matches numbers by value.
            if (!data.containsKey(filter.getKey()) || !Objects.equals(data.get(filter.getKey()), filter.getValue())) {
                return false;
            }
        }
        return true;
    }
}
