// Part of the small Firestore replacement (a server that can't be had here): reads now, writes kept until the
// function returns, then applied together (all or none).
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Transaction {
    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    private interface Write {
        void apply() throws FirebaseFirestoreException;
    }

    private final FirebaseFirestore firestore;
    private final List<Write> writes = new ArrayList<>();
    private final List<String> paths = new ArrayList<>();

    Transaction(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    public DocumentSnapshot get(DocumentReference ref) throws FirebaseFirestoreException {
        return new DocumentSnapshot(ref, firestore.read(ref.getPath()));
    }

    public Transaction set(DocumentReference ref, Map<String, Object> data) {
        return add(ref, () -> firestore.write(ref.getPath(), data, false, false, false));
    }

    public Transaction update(DocumentReference ref, Map<String, Object> data) {
        return add(ref, () -> firestore.write(ref.getPath(), data, false, true, false));
    }

    public Transaction delete(DocumentReference ref) {
        return add(ref, () -> firestore.write(ref.getPath(), null, false, false, false));
    }

    private Transaction add(DocumentReference ref, Write write) {
        writes.add(write);
        paths.add(ref.getPath());
        return this;
    }

    /** Applies the kept writes; the caller restores the store if one fails. Gives the paths written. */
    List<String> commit() throws FirebaseFirestoreException {
        for (Write write : writes) write.apply();
        return paths;
    }
}
