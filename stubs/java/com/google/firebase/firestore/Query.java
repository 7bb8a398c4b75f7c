// Stand-in for the Firebase Firestore client class Query (not the real library).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

public class Query {
    final FirebaseFirestore db;
    final String path;

    Query(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public Query whereEqualTo(String field, Object value) {
        return this;
    }

    public Query whereArrayContains(String field, Object value) {
        return this;
    }

    public Query orderBy(String field) {
        return this;
    }

    public Task<QuerySnapshot> get() {
        return null;
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return null;
    }
}
