// Stand-in for the Firebase Firestore client class Query (not the real library).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

/** The documents of one collection that pass every filter, by orderBy fields and then id. */
public class Query {
    final FirebaseFirestore db;
    final String path;
    private final List<Predicate<Map<String, Object>>> filters;
    private final List<String> orderBy;

    Query(FirebaseFirestore db, String path) {
        this(db, path, new ArrayList<>(), new ArrayList<>());
    }

    private Query(FirebaseFirestore db, String path, List<Predicate<Map<String, Object>>> filters, List<String> orderBy) {
        this.db = db;
        this.path = path;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    /** Matches a field (dotted paths too) equal to the value; numbers compare by value. */
    public Query whereEqualTo(String field, Object value) {
        Object wanted = Mapper.toStore(value);
        return filter(data -> {
            Object v = DocumentSnapshot.lookup(data, field);
            return v != DocumentSnapshot.MISSING && compare(v, wanted) == 0;
        });
    }

    public Query whereArrayContains(String field, Object value) {
        Object wanted = Mapper.toStore(value);
        return filter(data -> {
            Object v = DocumentSnapshot.lookup(data, field);
            return v instanceof List && ((List<?>) v).stream().anyMatch(item -> compare(item, wanted) == 0);
        });
    }

    /** Ascending; documents that lack the field are left out. */
    public Query orderBy(String field) {
        Query query = filter(data -> DocumentSnapshot.lookup(data, field) != DocumentSnapshot.MISSING);
        query.orderBy.add(field);
        return query;
    }

    private Query filter(Predicate<Map<String, Object>> filter) {
        Query query = new Query(db, path, new ArrayList<>(filters), new ArrayList<>(orderBy));
        query.filters.add(filter);
        return query;
    }

    /**
     * Unlike the real client, which completes the query asynchronously, this stub runs it at once,
     * so the returned task is already complete.
     */
    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> documents = run(false);
        List<DocumentChange> changes = new ArrayList<>();
        for (QueryDocumentSnapshot document : documents) {
            changes.add(new DocumentChange(DocumentChange.Type.ADDED, document));
        }
        return Tasks.forResult(new QuerySnapshot(documents, changes, false));
    }

    /**
     * Fires at once with every match ADDED, then after each write that changes the result:
     * REMOVED (with the old data), ADDED and MODIFIED.
     */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        AtomicReference<Map<String, QueryDocumentSnapshot>> last = new AtomicReference<>();
        return db.watch(pendingWrites -> {
            List<QueryDocumentSnapshot> documents = run(pendingWrites);
            Map<String, QueryDocumentSnapshot> before = last.get() == null ? new LinkedHashMap<>() : last.get();
            Map<String, QueryDocumentSnapshot> after = new LinkedHashMap<>();
            List<DocumentChange> changes = new ArrayList<>();
            List<DocumentChange> modified = new ArrayList<>();
            for (QueryDocumentSnapshot document : documents) {
                after.put(document.getId(), document);
            }
            for (QueryDocumentSnapshot old : before.values()) {
                if (!after.containsKey(old.getId())) {
                    changes.add(new DocumentChange(DocumentChange.Type.REMOVED, old));
                }
            }
            for (QueryDocumentSnapshot document : documents) {
                QueryDocumentSnapshot old = before.get(document.getId());
                if (old == null) {
                    changes.add(new DocumentChange(DocumentChange.Type.ADDED, document));
                } else if (!old.getData().equals(document.getData())) {
                    modified.add(new DocumentChange(DocumentChange.Type.MODIFIED, document));
                }
            }
            changes.addAll(modified);
            if (last.get() != null && changes.isEmpty()) {
                return null;
            }
            last.set(after);
            QuerySnapshot snapshot = new QuerySnapshot(documents, changes, pendingWrites);
            return () -> listener.onEvent(snapshot, null);
        });
    }

    @SuppressWarnings("unchecked")
    private List<QueryDocumentSnapshot> run(boolean pendingWrites) {
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        synchronized (db) {
            // Keys from "path/" up to "path0" ('0' follows '/') are the documents under the collection.
            for (Map.Entry<String, Map<String, Object>> e : db.documents.subMap(path + "/", path + "0").entrySet()) {
                if (e.getKey().indexOf('/', path.length() + 1) < 0 && filters.stream().allMatch(f -> f.test(e.getValue()))) {
                    result.add(new QueryDocumentSnapshot(e.getKey(), (Map<String, Object>) Mapper.toStore(e.getValue()), pendingWrites));
                }
            }
        }
        for (int i = orderBy.size() - 1; i >= 0; i--) {
            String field = orderBy.get(i);
            result.sort(Comparator.comparing(d -> d.get(field), Query::compare));
        }
        return result;
    }

    /** Firestore's value order: null, booleans, numbers, dates, strings, then anything else. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0 || a == null) {
            return rank;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return a.equals(b) ? 0 : 1;
    }

    private static int rank(Object value) {
        return value == null ? 0 : value instanceof Boolean ? 1 : value instanceof Number ? 2
                : value instanceof Date ? 3 : value instanceof String ? 4 : 5;
    }
}
