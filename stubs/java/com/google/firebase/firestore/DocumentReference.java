// Stand-in for the Firebase Firestore client class DocumentReference (not the real library).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore db;
    private final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(db, path + "/" + name);
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<DocumentSnapshot> get() {
        return null;
    }

    public Task<Void> set(Object data) {
        return null;
    }

    public Task<Void> update(Map<String, Object> fields) {
        return null;
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        return null;
    }

    public Task<Void> delete() {
        return null;
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return null;
    }
}
