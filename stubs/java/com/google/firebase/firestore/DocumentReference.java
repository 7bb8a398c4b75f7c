// Stand-in for the Firebase Firestore client class DocumentReference (not the real library).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

/** Writes apply at once; the returned tasks are already complete. */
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
        return Tasks.forResult(snapshot(false));
    }

    /** Replaces the whole document with the object's properties (or the map's entries). */
    @SuppressWarnings("unchecked")
    public Task<Void> set(Object data) {
        synchronized (db) {
            db.documents.put(path, (Map<String, Object>) Mapper.toStore(data));
            db.changed();
        }
        return Tasks.forResult(null);
    }

    /**
     * Sets each field; a dotted path reaches into nested maps and creates the missing ones.
     * FieldValue.delete() removes the field. Fails when the document does not exist.
     */
    @SuppressWarnings("unchecked")
    public Task<Void> update(Map<String, Object> fields) {
        synchronized (db) {
            Map<String, Object> data = db.documents.get(path);
            if (data == null) {
                return Tasks.forException(new FirebaseFirestoreException("NOT_FOUND: No document to update: " + path));
            }
            for (Map.Entry<String, Object> e : fields.entrySet()) {
                Object value = Mapper.toStore(e.getValue());
                String[] names = e.getKey().split("\\.");
                Map<String, Object> map = data;
                for (int i = 0; i < names.length - 1; i++) {
                    if (!(map.get(names[i]) instanceof Map)) {
                        map.put(names[i], new TreeMap<String, Object>());
                    }
                    map = (Map<String, Object>) map.get(names[i]);
                }
                if (value == FieldValue.DELETE) {
                    map.remove(names[names.length - 1]);
                } else {
                    map.put(names[names.length - 1], value);
                }
            }
            db.changed();
        }
        return Tasks.forResult(null);
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put(field, value);
        // A trailing field name with no value is silently dropped in this stub. The Firestore
        // client throws IllegalArgumentException when the field and value arguments do not pair
        // up.
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) {
            fields.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        }
        return update(fields);
    }

    public Task<Void> delete() {
        synchronized (db) {
            db.documents.remove(path);
            db.changed();
        }
        return Tasks.forResult(null);
    }

    /** Fires at once, then whenever the document's data changes (a missing one: exists() false). */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        AtomicReference<DocumentSnapshot> last = new AtomicReference<>();
        return db.watch(pendingWrites -> {
            DocumentSnapshot now = snapshot(pendingWrites);
            if (last.get() != null && Objects.equals(last.get().getData(), now.getData())) {
                return null;
            }
            last.set(now);
            return () -> listener.onEvent(now, null);
        });
    }

    @SuppressWarnings("unchecked")
    private DocumentSnapshot snapshot(boolean pendingWrites) {
        synchronized (db) {
            return new DocumentSnapshot(path, (Map<String, Object>) Mapper.toStore(db.documents.get(path)), pendingWrites);
        }
    }
}
