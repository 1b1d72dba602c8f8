// Stand-in for Firebase Auth's FirebaseUser: an e-mail account of the in-process FirebaseAuth.
package com.google.firebase.auth;

import android.net.Uri;

/**
 * An account made by FirebaseAuth.createUserWithEmailAndPassword. E-mail accounts have no
 * display name or photo.
 */
public class FirebaseUser {
    private final String mUid;
    private final String mEmail;
    final String mPassword;

    FirebaseUser(String uid, String email, String password) {
        mUid = uid;
        mEmail = email;
        mPassword = password;
    }

    public String getUid() {
        return mUid;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getDisplayName() {
        return null;
    }

    public Uri getPhotoUrl() {
        return null;
    }
}
