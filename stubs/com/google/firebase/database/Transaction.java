/* Stand-in for Firebase's Transaction (see DatabaseReference.runTransaction). */
package com.google.firebase.database;

public class Transaction {

    public interface Handler {
        Result doTransaction(MutableData mutableData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot snapshot);
    }

    public static class Result {
        final MutableData data;

        Result(MutableData data) {
            this.data = data;
        }
    }

    /**
     * The only Result this stub makes; Firebase also offers abort(), which this stub lacks.
     */
    public static Result success(MutableData data) {
        return new Result(data);
    }
}
