/* Stand-in for Firebase's OnDisconnect: one process never disconnects, so the writes are only kept until cancel(). */
package com.google.firebase.database;

public class OnDisconnect {

    private final FirebaseDatabase db;
    private final String path;

    OnDisconnect(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    public void setValue(Object value) {
        synchronized (db.lock) {
            db.onDisconnect.put(path, value);
        }
    }

    public void cancel() {
        synchronized (db.lock) {
            db.onDisconnect.remove(path);
        }
    }
}
