// Stand-in for FirebaseApp: one default app, available without initializeApp.
package com.google.firebase;

/**
 * The default app handed to the database, auth and storage stand-ins.
 */
public class FirebaseApp {
    private static final FirebaseApp sDefault = new FirebaseApp();

    private FirebaseApp() {
    }

    public static FirebaseApp getInstance() {
        return sDefault;
    }
}
