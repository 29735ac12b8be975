// Part of the small Firestore replacement (a server that can't be had here): a document path with its reads,
// writes and snapshot listener.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {
    final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() {
        return FirebaseFirestore.idOf(path);
    }

    public String getPath() {
        return path;
    }

    /**
     * Unlike Firestore, which throws IllegalArgumentException for an empty or malformed path, the
     * path is joined unchecked.
     */
    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(this, firestore.read(path)));
    }

    /**
     * The Task returned is complete at once; Firestore's waits for the server.
     */
    public Task<Void> set(Map<String, Object> data) {
        return firestore.writeTask(path, data, false, false);
    }

    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        return firestore.writeTask(path, data, options.merge, false);
    }

    public Task<Void> update(Map<String, Object> data) {
        return firestore.writeTask(path, data, false, true);
    }

    public Task<Void> delete() {
        return firestore.writeTask(path, null, false, false);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.watch(firestore.new DocumentWatch(this, listener));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentReference && ((DocumentReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
