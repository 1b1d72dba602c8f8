// Stand-in for Firebase Realtime Database's DatabaseError (the in-process tree never cancels).
package com.google.firebase.database;

public class DatabaseError {
    private final String mMessage;

    DatabaseError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
