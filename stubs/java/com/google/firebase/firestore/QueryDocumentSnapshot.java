// Stand-in for the Firebase Firestore client class QueryDocumentSnapshot (not the real library).
package com.google.firebase.firestore;

import java.util.Map;

/** A document of a query result; it always exists. */
public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(String path, Map<String, Object> data, boolean pendingWrites) {
        super(path, data, pendingWrites);
    }
}
