/* Stand-in for Firebase's DatabaseReference (see FirebaseDatabase). */
package com.google.firebase.database;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path, 0);
    }

    public DatabaseReference child(String child) {
        return new DatabaseReference(db, path + "/" + child);
    }

    public DatabaseReference push() {
        return child(db.pushKey());
    }

    public String getKey() {
        return key();
    }

    public void setValue(Object value) {
        db.write(path, value, null);
    }

    public void setValue(Object value, final CompletionListener listener) {
        db.write(path, value, new Runnable() {
            @Override
            public void run() {
                listener.onComplete(null, DatabaseReference.this);
            }
        });
    }

    /** Runs doTransaction on the current value and stores what it returns, then calls onComplete. */
    public void runTransaction(final Transaction.Handler handler) {
        synchronized (db.lock) {
            MutableData data = new MutableData(db.read(path));
            // doTransaction runs exactly once, on the caller's thread with the database lock held,
            // and the result always commits; Firebase may call it several times, first with null
            // data.
            final Transaction.Result result = handler.doTransaction(data);
            db.write(path, result.data.value, null);
            final DataSnapshot snapshot = new DataSnapshot(key(), db.read(path));
            db.main.post(new Runnable() {
                @Override
                public void run() {
                    handler.onComplete(null, true, snapshot);
                }
            });
        }
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(db, path);
    }
}
