/*
 * Stand-in for Firebase Storage, which is not served here: files live under the folder that the
 * system property firebase.storage.dir names (storage/ by default).
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    public static FirebaseStorage getInstance() {
        return new FirebaseStorage();
    }

    public StorageReference getReference() {
        return new StorageReference(new File(System.getProperty("firebase.storage.dir", "storage")));
    }
}
