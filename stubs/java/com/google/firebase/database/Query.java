// Stand-in for Firebase Realtime Database (not served here): a location, optionally ordered by a
// child and limited to its first or last n children, that listeners can be added to.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final List<String> path;
    private final List<String> orderByChild;
    private final int limit;
    private final boolean limitFirst;

    Query(List<String> path, List<String> orderByChild, int limit, boolean limitFirst) {
        this.path = Collections.unmodifiableList(path);
        this.orderByChild = orderByChild;
        this.limit = limit;
        this.limitFirst = limitFirst;
    }

    public Query orderByChild(String path) {
        // A second ordering replaces the first here, where the SDK throws instead.
        return new Query(this.path, DatabaseReference.split(path), limit, limitFirst);
    }

    /**
     * A limit of zero or less means no limit here, and a second limit replaces the first; the SDK
     * throws IllegalArgumentException in both cases.
     */
    public Query limitToFirst(int limit) {
        return new Query(path, orderByChild, limit, true);
    }

    public Query limitToLast(int limit) {
        return new Query(path, orderByChild, limit, false);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Repo.addValueListener(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Repo.addValueListener(this, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Repo.addChildListener(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        Repo.removeListener(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        Repo.removeListener(this, listener);
    }

    DatabaseReference ref() {
        return new DatabaseReference(path);
    }

    boolean sameQuery(Query other) {
        return path.equals(other.path) && Objects.equals(orderByChild, other.orderByChild)
                && limit == other.limit && limitFirst == other.limitFirst;
    }

    /** The part of the tree this query sees; an ordered or limited one keeps its children in order. */
    Object view(Object root) {
        Object node = Values.valueAt(root, path);
        if (orderByChild == null && limit <= 0) return node;
        if (!(node instanceof Map)) return null;
        List<Map.Entry<String, Object>> entries = new ArrayList<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            @SuppressWarnings("unchecked")
            Map.Entry<String, Object> entry = (Map.Entry<String, Object>) e;
            entries.add(entry);
        }
        if (orderByChild != null) {
            Collections.sort(entries, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    int c = Values.compareValues(Values.valueAt(a.getValue(), orderByChild),
                            Values.valueAt(b.getValue(), orderByChild));
                    return c != 0 ? c : Values.KEY_ORDER.compare(a.getKey(), b.getKey());
                }
            });
        }
        if (limit > 0 && entries.size() > limit) {
            entries = limitFirst ? entries.subList(0, limit) : entries.subList(entries.size() - limit, entries.size());
        }
        LinkedHashMap<String, Object> window = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : entries) window.put(e.getKey(), e.getValue());
        return window.isEmpty() ? null : window;
    }
}
