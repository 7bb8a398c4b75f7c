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

    /** A fresh copy of the fields each call, or null when the document does not exist. */
    @Nullable
    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        return (Map<String, Object>) Mapper.toStore(data);
    }

    /** The value at a field path ("a.b" reaches into maps), or null. */
    @Nullable
    public Object get(String field) {
        Object value = lookup(data, field);
        return value == MISSING ? null : Mapper.toStore(value);
    }

    @Nullable
    public String getString(String field) {
        return (String) get(field);
    }

    /** The data mapped onto a new object of the class, or null when the document does not exist. */
    @Nullable
    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : Mapper.toBean(data, valueType);
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    static final Object MISSING = new Object();

    /** The value at a dotted field path, or MISSING. */
    @SuppressWarnings("unchecked")
    static Object lookup(Map<String, Object> data, String field) {
        Object value = data;
        for (String name : field.split("\\.")) {
            if (!(value instanceof Map) || !((Map<String, Object>) value).containsKey(name)) {
                return MISSING;
            }
            value = ((Map<String, Object>) value).get(name);
        }
        return value;
    }
}
