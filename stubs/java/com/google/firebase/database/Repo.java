// Part of the Firebase Realtime Database stand-in (not served here): the one in-process tree that
// every FirebaseDatabase.getInstance() caller shares, the listeners on it, and the main-thread
// delivery of their callbacks.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

final class Repo {
    static final Object LOCK = new Object();

    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    /** The whole tree as plain values; each write copies the nodes on its path, never changes one. */
    private static Object root;
    private static final List<Registration> registrations = new ArrayList<>();

    private static long lastPushTime = -1;
    private static long pushCounter;

    private Repo() {
    }

    private static final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        final boolean once;
        volatile boolean active = true;
        /** What the listener was last told: the window value, or its children in order. */
        Object last;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener, boolean once) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
            this.once = once;
        }
    }

    private static final class ChildEvent {
        static final int ADDED = 0, CHANGED = 1, REMOVED = 2, MOVED = 3;
        final int type;
        final DataSnapshot snapshot;
        final String previousKey;

        ChildEvent(int type, DataSnapshot snapshot, String previousKey) {
            this.type = type;
            this.snapshot = snapshot;
            this.previousKey = previousKey;
        }
    }

    /** All database callbacks go through here: posted to the Android main thread, like the SDK. */
    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static Object valueAt(List<String> path) {
        synchronized (LOCK) {
            return Values.valueAt(root, path);
        }
    }

    static String nextPushKey() {
        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            if (now > lastPushTime) {
                lastPushTime = now;
                pushCounter = 0;
            } else {
                pushCounter++;
            }
            // The last 12 characters count pushes within one millisecond, starting from zero,
            // where the SDK starts them from random characters.
            return encode(lastPushTime, 8) + encode(pushCounter, 12);
        }
    }

    private static String encode(long v, int length) {
        char[] out = new char[length];
        for (int i = length - 1; i >= 0; i--) {
            out[i] = PUSH_CHARS.charAt((int) (v % 64));
            v /= 64;
        }
        return new String(out);
    }

    static void reset() {
        synchronized (LOCK) {
            root = null;
            for (Registration r : registrations) r.active = false;
            registrations.clear();
        }
    }

    /** Applies the plain values at their paths as one change, then tells the listeners. */
    static void write(Map<List<String>, Object> updates) {
        synchronized (LOCK) {
            for (Map.Entry<List<String>, Object> e : updates.entrySet()) {
                root = setAt(root, e.getKey(), 0, e.getValue());
            }
            for (Registration reg : new ArrayList<>(registrations)) {
                if (!reg.active || reg.once) continue;
                Object view = reg.query.view(root);
                if (reg.valueListener != null) {
                    if (!Objects.equals(view, reg.last)) {
                        reg.last = view;
                        deliverValue(reg, new DataSnapshot(reg.query.ref(), view));
                    }
                } else {
                    LinkedHashMap<String, Object> now = children(view);
                    @SuppressWarnings("unchecked")
                    List<ChildEvent> events = diff(reg.query, (Map<String, Object>) reg.last, now);
                    reg.last = now;
                    if (!events.isEmpty()) deliverChildren(reg, events);
                }
            }
        }
    }

    static void write(List<String> path, Object plain) {
        write(Collections.singletonMap(path, plain));
    }

    private static Object setAt(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) return value;
        TreeMap<String, Object> copy = Values.newNode();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) copy.put((String) e.getKey(), e.getValue());
        }
        String key = path.get(index);
        Object child = setAt(copy.get(key), path, index + 1, value);
        if (child == null) {
            copy.remove(key);
        } else {
            copy.put(key, child);
        }
        return copy.isEmpty() ? null : copy;
    }

    static void addValueListener(Query query, ValueEventListener listener, boolean once) {
        synchronized (LOCK) {
            Registration reg = new Registration(query, listener, null, once);
            reg.last = query.view(root);
            registrations.add(reg);
            deliverValue(reg, new DataSnapshot(query.ref(), reg.last));
        }
    }

    static void addChildListener(Query query, ChildEventListener listener) {
        synchronized (LOCK) {
            Registration reg = new Registration(query, null, listener, false);
            LinkedHashMap<String, Object> now = children(query.view(root));
            reg.last = now;
            registrations.add(reg);
            List<ChildEvent> events = diff(query, new HashMap<String, Object>(), now);
            if (!events.isEmpty()) deliverChildren(reg, events);
        }
    }

    static void removeListener(Query query, Object listener) {
        synchronized (LOCK) {
            for (Registration reg : new ArrayList<>(registrations)) {
                if ((reg.valueListener == listener || reg.childListener == listener) && reg.query.sameQuery(query)) {
                    reg.active = false;
                    registrations.remove(reg);
                }
            }
        }
    }

    private static void deliverValue(final Registration reg, final DataSnapshot snapshot) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!reg.active) return;
                if (reg.once) removeOnce(reg);
                reg.valueListener.onDataChange(snapshot);
            }
        });
    }

    private static void removeOnce(Registration reg) {
        synchronized (LOCK) {
            reg.active = false;
            registrations.remove(reg);
        }
    }

    private static void deliverChildren(final Registration reg, final List<ChildEvent> events) {
        post(new Runnable() {
            @Override
            public void run() {
                ChildEventListener l = reg.childListener;
                for (ChildEvent e : events) {
                    if (!reg.active) return;
                    switch (e.type) {
                        case ChildEvent.ADDED: l.onChildAdded(e.snapshot, e.previousKey); break;
                        case ChildEvent.CHANGED: l.onChildChanged(e.snapshot, e.previousKey); break;
                        case ChildEvent.REMOVED: l.onChildRemoved(e.snapshot); break;
                        default: l.onChildMoved(e.snapshot, e.previousKey); break;
                    }
                }
            }
        });
    }

    private static LinkedHashMap<String, Object> children(Object view) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        if (view instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) view).entrySet()) out.put((String) e.getKey(), e.getValue());
        }
        return out;
    }

    /** Child events that turn the window before into the window now: removed, added, moved, changed. */
    private static List<ChildEvent> diff(Query query, Map<String, Object> before, LinkedHashMap<String, Object> now) {
        DatabaseReference ref = query.ref();
        List<ChildEvent> removed = new ArrayList<>();
        List<ChildEvent> added = new ArrayList<>();
        List<ChildEvent> moved = new ArrayList<>();
        List<ChildEvent> changed = new ArrayList<>();

        for (Map.Entry<String, Object> e : before.entrySet()) {
            if (!now.containsKey(e.getKey())) {
                removed.add(new ChildEvent(ChildEvent.REMOVED, new DataSnapshot(ref.child(e.getKey()), e.getValue()), null));
            }
        }
        // Each kept child's neighbour before it, counting kept children only, before and now.
        Map<String, String> keptBefore = keptPredecessors(before, now);
        Map<String, String> keptNow = keptPredecessors(now, before);

        String previous = null;
        for (Map.Entry<String, Object> e : now.entrySet()) {
            String key = e.getKey();
            DataSnapshot snap = new DataSnapshot(ref.child(key), e.getValue());
            if (!before.containsKey(key)) {
                added.add(new ChildEvent(ChildEvent.ADDED, snap, previous));
            } else if (!Objects.equals(before.get(key), e.getValue())) {
                // Only a child whose value changed can change place among the kept ones.
                if (!Objects.equals(keptBefore.get(key), keptNow.get(key))) {
                    moved.add(new ChildEvent(ChildEvent.MOVED, snap, previous));
                }
                changed.add(new ChildEvent(ChildEvent.CHANGED, snap, previous));
            }
            previous = key;
        }
        List<ChildEvent> all = new ArrayList<>(removed);
        all.addAll(added);
        all.addAll(moved);
        all.addAll(changed);
        return all;
    }

    private static Map<String, String> keptPredecessors(Map<String, Object> order, Map<String, Object> other) {
        Map<String, String> out = new HashMap<>();
        String previous = null;
        for (String key : order.keySet()) {
            if (!other.containsKey(key)) continue;
            out.put(key, previous);
            previous = key;
        }
        return out;
    }
}
