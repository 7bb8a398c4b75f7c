// Stand-in for the Firebase Firestore client class FieldValue (not the real library).
package com.google.firebase.firestore;

/** Sentinels for update() and set(): remove the field, or store the time of the write. */
public final class FieldValue {
    static final FieldValue DELETE = new FieldValue();
    static final FieldValue SERVER_TIMESTAMP = new FieldValue();

    private FieldValue() {
    }

    public static FieldValue delete() {
        return DELETE;
    }

    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }
}
