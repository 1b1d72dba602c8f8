// Stand-in for Firebase Realtime Database: an in-process tree shared by all references.
package com.google.firebase.database;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;

/**
 * Entry point; the tree itself lives in DatabaseReference.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase sInstance = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance(FirebaseApp app) {
        return sInstance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new ArrayList<String>());
    }
}
