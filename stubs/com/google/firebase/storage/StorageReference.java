/* Stand-in for Firebase Storage's StorageReference: a file under the storage folder (see FirebaseStorage). */
package com.google.firebase.storage;

import java.io.File;

public class StorageReference {

    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String path) {
        return new StorageReference(new File(file, path));
    }

    /** The local file behind this reference, for the Glide stand-in. */
    public File getFile() {
        return file;
    }
}
