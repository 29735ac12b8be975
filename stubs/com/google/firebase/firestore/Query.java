// Part of the small Firestore replacement (a server that can't be had here): the documents of a collection,
// read once or listened to with their changes.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;

public class Query {
    final FirebaseFirestore firestore;
    final String path;

    Query(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public Task<QuerySnapshot> get() {
        return Tasks.forResult(QuerySnapshot.diff(this, new LinkedHashMap<>(), firestore.readCollection(path)));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.watch(firestore.new QueryWatch(this, listener));
    }
}
