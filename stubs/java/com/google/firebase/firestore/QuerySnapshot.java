// Stand-in for the Firebase Firestore client class QuerySnapshot (not the real library).
package com.google.firebase.firestore;

import java.util.Iterator;
import java.util.List;

/**
 * This stub has only iteration, changes and metadata; the real class also offers getDocuments,
 * size and isEmpty.
 */
public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {
    private final List<QueryDocumentSnapshot> documents;
    private final List<DocumentChange> changes;
    private final SnapshotMetadata metadata;

    QuerySnapshot(List<QueryDocumentSnapshot> documents, List<DocumentChange> changes, boolean pendingWrites) {
        this.documents = documents;
        this.changes = changes;
        this.metadata = new SnapshotMetadata(pendingWrites);
    }

    @Override
    public Iterator<QueryDocumentSnapshot> iterator() {
        return documents.iterator();
    }

    public List<DocumentChange> getDocumentChanges() {
        return changes;
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }
}
