// Part of the small Firestore replacement (a server that can't be had here): the documents of a query and how
// they changed since the listener's previous snapshot.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Unlike Firestore's QuerySnapshot, this one is not Iterable and has no size(), so its documents
 * are reached only through getDocuments.
 */
public class QuerySnapshot {
    private final List<QueryDocumentSnapshot> documents;
    private final List<DocumentChange> changes;

    private QuerySnapshot(List<QueryDocumentSnapshot> documents, List<DocumentChange> changes) {
        this.documents = documents;
        this.changes = changes;
    }

    static QuerySnapshot diff(Query query, Map<String, Map<String, Object>> before, Map<String, Map<String, Object>> now) {
        List<QueryDocumentSnapshot> documents = new ArrayList<>();
        List<DocumentChange> changes = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : before.entrySet()) {
            if (!now.containsKey(e.getKey())) changes.add(new DocumentChange(DocumentChange.Type.REMOVED, snapshot(query, e.getKey(), e.getValue())));
        }
        for (Map.Entry<String, Map<String, Object>> e : now.entrySet()) {
            QueryDocumentSnapshot doc = snapshot(query, e.getKey(), e.getValue());
            documents.add(doc);
            Map<String, Object> old = before.get(e.getKey());
            if (old == null) changes.add(new DocumentChange(DocumentChange.Type.ADDED, doc));
            else if (!old.equals(e.getValue())) changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, doc));
        }
        return new QuerySnapshot(Collections.unmodifiableList(documents), Collections.unmodifiableList(changes));
    }

    private static QueryDocumentSnapshot snapshot(Query query, String id, Map<String, Object> data) {
        return new QueryDocumentSnapshot(new DocumentReference(query.firestore, query.path + "/" + id), data);
    }

    public List<DocumentChange> getDocumentChanges() {
        return changes;
    }

    public List<QueryDocumentSnapshot> getDocuments() {
        return documents;
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }
}
