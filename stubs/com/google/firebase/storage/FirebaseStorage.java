// Stand-in for Firebase Storage: objects kept in the process; see StorageReference.
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

public class FirebaseStorage {
    private static final FirebaseStorage sInstance = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance(FirebaseApp app) {
        return sInstance;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
