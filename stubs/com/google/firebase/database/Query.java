/* Stand-in for Firebase's Query (see FirebaseDatabase): a path, optionally its last n children by key. */
package com.google.firebase.database;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Query {

    final FirebaseDatabase db;
    final String path;
    private final int last;

    Query(FirebaseDatabase db, String path, int last) {
        this.db = db;
        this.path = path;
        this.last = last;
    }

    String key() {
        List<String> segments = FirebaseDatabase.segments(path);
        return segments.isEmpty() ? null : segments.get(segments.size() - 1);
    }

    Object value() {
        Object value = db.read(path);
        if (last <= 0 || !(value instanceof TreeMap)) return value;
        TreeMap<String, Object> out = new TreeMap<>(FirebaseDatabase.KEYS);
        for (Map.Entry<String, Object> e : ((TreeMap<String, Object>) value).descendingMap().entrySet()) {
            if (out.size() == last) break;
            out.put(e.getKey(), e.getValue());
        }
        return out;
    }

    /**
     * Returns this query unchanged: every stored map is already sorted by key, the only order this
     * stub has.
     */
    public Query orderByKey() {
        return this;
    }

    /**
     * A limit of zero or less means no limit here; Firebase throws for it.
     */
    public Query limitToLast(int n) {
        return new Query(db, path, n);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.register(new FirebaseDatabase.Registration(this, listener));
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.register(new FirebaseDatabase.Registration(this, listener));
        return listener;
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(key(), value());
        db.main.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unregister(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.unregister(listener);
    }
}
