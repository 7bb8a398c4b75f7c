// Stand-in for the Firebase Firestore client class SnapshotMetadata (not the real library).
package com.google.firebase.firestore;

public class SnapshotMetadata {
    private final boolean pendingWrites;

    SnapshotMetadata(boolean pendingWrites) {
        this.pendingWrites = pendingWrites;
    }

    /** True for an event caused by this client's own write. */
    public boolean hasPendingWrites() {
        return pendingWrites;
    }

    /** Data always comes from the in-process store, never from an offline cache. */
    public boolean isFromCache() {
        return false;
    }
}
