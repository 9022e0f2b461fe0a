/* Stand-in for Firebase's DatabaseError: the in-memory database never fails a read or a write. */
package com.google.firebase.database;

public class DatabaseError {
}
