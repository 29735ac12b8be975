// Small replacement for Cloud Firestore (a server that can't be had here): documents kept in memory per
// process, writes applied at once, snapshot listeners called on the main looper, serialised transactions.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseFirestore {
    private static final FirebaseFirestore instance = new FirebaseFirestore();

    /** Document path -> its fields; each write puts a new map, so a shallow copy is a consistent state. */
    private final Map<String, Map<String, Object>> docs = new LinkedHashMap<>();
    private final List<Watch> watches = new ArrayList<>();

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    /**
     * Firestore throws IllegalArgumentException for a path that names a document rather than a
     * collection; here a reference is made to any path.
     */
    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    /**
     * Runs the function once, on the calling thread and under the store's lock, and returns a Task
     * already complete. Firestore runs it on a background thread and retries it up to five times
     * when documents it read change before commit.
     */
    public <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> function) {
        synchronized (this) {
            Map<String, Map<String, Object>> before = new LinkedHashMap<>(docs);
            Transaction transaction = new Transaction(this);
            try {
                TResult result = function.apply(transaction);
                List<String> changed = transaction.commit();
                notifyWatches(changed);
                return Tasks.forResult(result);
            } catch (Exception e) {
                docs.clear();
                docs.putAll(before);
                return Tasks.forException(e);
            }
        }
    }

    // ---- store, used by the references and the transaction ----

    synchronized Map<String, Object> read(String path) {
        Map<String, Object> data = docs.get(path);
        return data == null ? null : Values.copyMap(data);
    }

    synchronized Map<String, Map<String, Object>> readCollection(String collectionPath) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> e : docs.entrySet()) {
            // Documents come in the order their paths were first written, since rewriting a key in
            // a LinkedHashMap keeps its place. Firestore orders a query's results by document id.
            if (collectionPath.equals(parentOf(e.getKey()))) result.put(idOf(e.getKey()), Values.copyMap(e.getValue()));
        }
        return result;
    }

    /** Applies one write to the store; notify is false inside a transaction, which notifies on commit. */
    synchronized void write(String path, Map<String, Object> data, boolean merge, boolean update, boolean notify) throws FirebaseFirestoreException {
        Map<String, Object> old = docs.get(path);
        if (data == null) {
            docs.remove(path);
        } else if (update) {
            if (old == null) throw new FirebaseFirestoreException("No document to update: " + path, FirebaseFirestoreException.Code.NOT_FOUND);
            Map<String, Object> fields = Values.copyMap(old);
            for (Map.Entry<String, Object> e : data.entrySet()) Values.putPath(fields, e.getKey(), Values.normalize(e.getValue()));
            docs.put(path, fields);
        } else if (merge && old != null) {
            Map<String, Object> fields = Values.copyMap(old);
            Values.merge(fields, Values.copyMap(data));
            docs.put(path, fields);
        } else {
            docs.put(path, Values.copyMap(data));
        }
        if (notify) notifyWatches(Collections.singletonList(path));
    }

    Task<Void> writeTask(String path, Map<String, Object> data, boolean merge, boolean update) {
        try {
            write(path, data, merge, update, true);
            return Tasks.forResult(null);
        } catch (FirebaseFirestoreException e) {
            return Tasks.forException(e);
        }
    }

    synchronized ListenerRegistration watch(Watch watch) {
        watches.add(watch);
        watch.check(null);
        return watch;
    }

    private synchronized void notifyWatches(List<String> changedPaths) {
        for (Watch watch : new ArrayList<>(watches)) {
            for (String path : changedPaths) {
                if (watch.check(path)) break;
            }
        }
    }

    static String parentOf(String path) {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash);
    }

    static String idOf(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** A snapshot listener: on each change of what it watches it computes a snapshot and posts it to the main looper. */
    abstract class Watch implements ListenerRegistration {
        private volatile boolean active = true;

        /** Checks a change of path (null: the first snapshot); true if it delivered. */
        abstract boolean check(String path);

        <T> void deliver(EventListener<T> listener, T value) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (active) listener.onEvent(value, null);
            });
        }

        @Override
        public void remove() {
            active = false;
            synchronized (FirebaseFirestore.this) {
                watches.remove(this);
            }
        }
    }

    class DocumentWatch extends Watch {
        private final DocumentReference ref;
        private final EventListener<DocumentSnapshot> listener;
        private Map<String, Object> last;

        DocumentWatch(DocumentReference ref, EventListener<DocumentSnapshot> listener) {
            this.ref = ref;
            this.listener = listener;
        }

        @Override
        boolean check(String path) {
            if (path != null && !path.equals(ref.getPath())) return false;
            Map<String, Object> now = read(ref.getPath());
            if (path != null && Objects.equals(now, last)) return false;
            last = now;
            deliver(listener, new DocumentSnapshot(ref, now));
            return true;
        }
    }

    class QueryWatch extends Watch {
        private final Query query;
        private final EventListener<QuerySnapshot> listener;
        private Map<String, Map<String, Object>> last = new LinkedHashMap<>();

        QueryWatch(Query query, EventListener<QuerySnapshot> listener) {
            this.query = query;
            this.listener = listener;
        }

        @Override
        boolean check(String path) {
            if (path != null && !query.path.equals(parentOf(path))) return false;
            Map<String, Map<String, Object>> now = readCollection(query.path);
            QuerySnapshot snapshot = QuerySnapshot.diff(query, last, now);
            last = now;
            if (path != null && snapshot.getDocumentChanges().isEmpty()) return false;
            deliver(listener, snapshot);
            return true;
        }
    }
}
