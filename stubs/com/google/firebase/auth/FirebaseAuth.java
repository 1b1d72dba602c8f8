// Stand-in for Firebase Auth: e-mail/password accounts kept in the process.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;

import java.util.HashMap;
import java.util.UUID;

/**
 * Signs in against the accounts created in this process. Tasks complete at once.
 */
public class FirebaseAuth {
    private static final FirebaseAuth sInstance = new FirebaseAuth();
    private static final HashMap<String, FirebaseUser> sAccounts = new HashMap<>();
    private static FirebaseUser sCurrentUser;

    private FirebaseAuth() {
    }

    /**
     * The app is ignored: every app gets the one shared instance.
     */
    public static FirebaseAuth getInstance(FirebaseApp app) {
        return sInstance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return sCurrentUser;
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = sAccounts.get(email);
        if (user == null) {
            // Firebase fails here with FirebaseAuthInvalidUserException. This is only its base
            // class.
            return Tasks.forException(new FirebaseException("There is no user record corresponding to this identifier."));
        }
        if (!user.mPassword.equals(password)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD",
                    "The password is invalid."));
        }
        sCurrentUser = user;
        return Tasks.<AuthResult>forResult(new AuthResult() {
        });
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (sAccounts.containsKey(email)) {
            return Tasks.forException(new FirebaseException("The email address is already in use by another account."));
        }
        // No e-mail format or password length check, while Firebase rejects passwords under six
        // characters.
        sAccounts.put(email, new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), email, password));
        return signInWithEmailAndPassword(email, password);
    }

    public synchronized void signOut() {
        sCurrentUser = null;
    }
}
