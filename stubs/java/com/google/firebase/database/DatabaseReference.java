// Stand-in for Firebase Realtime Database (not served here): a location in the in-process tree
// that can be read (as a Query), written, pushed to and changed in a transaction.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(List<String> path) {
        super(path, null, 0, true);
    }

    static List<String> split(String path) {
        List<String> out = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) out.add(part);
        }
        return out;
    }

    public DatabaseReference child(String pathString) {
        // No segment is checked for . # $ [ or ], which the SDK rejects by throwing.
        List<String> p = new ArrayList<>(path);
        p.addAll(split(pathString));
        return new DatabaseReference(p);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** A new child whose key sorts after every key pushed before it in this process. */
    public DatabaseReference push() {
        return child(Repo.nextPushKey());
    }

    public void setValue(Object value) {
        // Applies at once and returns no Task, unlike the SDK.
        Repo.write(path, Values.toPlain(value));
    }

    /** Writes every entry at this location plus its key, which may be a path like "/a/b/c", as one change. */
    public void updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            writes.put(child(e.getKey()).path, Values.toPlain(e.getValue()));
        }
        Repo.write(writes);
    }

    public void removeValue() {
        Repo.write(path, null);
    }

    /** Runs the handler once on the current value, commits what it returns, then reports on the main thread. */
    public void runTransaction(final Transaction.Handler handler) {
        DatabaseError error = null;
        boolean committed = false;
        Object after;
        synchronized (Repo.LOCK) {
            Transaction.Result result = null;
            try {
                // Called exactly once, on the calling thread, whereas the SDK may call
                // doTransaction several times.
                result = handler.doTransaction(new MutableData(Repo.valueAt(path)));
            } catch (RuntimeException e) {
                error = new DatabaseError("The transaction handler threw: " + e);
            }
            if (result != null) {
                Repo.write(path, result.data.plainValue());
                committed = true;
            }
            after = Repo.valueAt(path);
        }
        final DatabaseError finalError = error;
        final boolean finalCommitted = committed;
        final DataSnapshot snapshot = new DataSnapshot(this, after);
        Repo.post(new Runnable() {
            @Override
            public void run() {
                handler.onComplete(finalError, finalCommitted, snapshot);
            }
        });
    }

    /** Nothing is queued for a disconnect: the in-process database never disconnects. */
    public void onDisconnect() {
    }
}
