// Stand-in for the Firebase Firestore client class DocumentSnapshot (not the real library).
package com.google.firebase.firestore;

import androidx.annotation.Nullable;

import java.util.Map;

/** A document's data at one moment; data is null when the document does not exist. */
public class DocumentSnapshot {
    private final String path;
    private final Map<String, Object> data;
    private final SnapshotMetadata metadata;

    DocumentSnapshot(String path, Map<String, Object> data, boolean pendingWrites) {
        this.path = path;
        this.data = data;
        this.metadata = new SnapshotMetadata(pendingWrites);
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @Nullable
    public Map<String, Object> getData() {
        return data;
    }

    /** The value at a field path ("a.b" reaches into maps), or null. */
    @Nullable
    public Object get(String field) {
        return null;
    }

    @Nullable
    public String getString(String field) {
        return (String) get(field);
    }

    @Nullable
    public <T> T toObject(Class<T> valueType) {
        return null;
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }
}
