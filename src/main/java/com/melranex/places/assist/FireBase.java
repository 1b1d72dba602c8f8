/*
 * Lazy singleton around the default FirebaseApp's database root, auth and storage. The database
 * paths it builds are "global/<key>", "places", "data/<uid>" and "data/<uid>/info", and photos go
 * in storage at "data/<uid>/<place_id>/<photo id>.jpg". Methods that use getUserId need a
 * signed-in user, because they call getUid on the current user. indexSelf writes the user's email,
 * name and purchase flags under the info path.
 */
package com.melranex.places.assist;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.melranex.places.Constants;
import com.melranex.places.model.Photo;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.HashMap;
import java.util.Map;

public class FireBase {

    private final FirebaseApp app;
    private static FireBase sFirebase;
    private final DatabaseReference database;
    public final FirebaseAuth auth;
    public final FirebaseStorage storage;


    FireBase() {
        app = FirebaseApp.getInstance();
        database = FirebaseDatabase.getInstance(app).getReference();
        auth = FirebaseAuth.getInstance(app);
        storage = FirebaseStorage.getInstance(app);
    }

    /**
     * Built on first use; all later callers share the same app, database, auth and storage
     * handles.
     */
    public static FireBase getInstance() {
        if (sFirebase == null) {
            sFirebase = new FireBase();
        }
        return sFirebase;
    }

    public FirebaseApp getApp() {
        return app;
    }


    public FirebaseUser getUser() {
        return auth.getCurrentUser();
    }

    public String getUserId() {
        // Requires a signed-in user; call isNotSignedIn first when that is not certain.
        return auth.getCurrentUser().getUid();
    }

    public boolean isNotSignedIn() {
        return auth.getCurrentUser() == null;
    }

    public DatabaseReference getGlobalReference(String key) {
        return database.child(Constants.SConstants.GLOBAL).
                child(key);
    }

    // Signs in with a dummy password: an invalid-credentials error means the account exists
    public void checkUserExist(String email, final IResultListener<Boolean> listener) {
        // The password is the singleton's hashCode as a string. The listener gets true only for an
        // invalid-credentials error, and false when sign-in succeeds or fails for any other
        // reason.
        auth.signInWithEmailAndPassword(email, "" + sFirebase.hashCode())
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        listener.onResult(task.getException()
                                instanceof FirebaseAuthInvalidCredentialsException);
                    }
                });
    }

    public DatabaseReference getPlacesDb() {
        return database.child("places");
    }

    public StorageReference getPhotoRef(Photo photo) {
        // Photos are grouped per user and per place, and each photo id becomes the file name.
        return storage.getReference().child(Constants.SConstants.DATA + "/" +
                getUserId() + "/" + photo.place_id + "/" + photo.id + ".jpg");
    }

    public void updateChildren(Map<String, Object> value) {
        database.updateChildren(value);

    }

    public DatabaseReference getUserReference() {
        return database.child(Constants.SConstants.DATA).child(getUserId());
    }

    public DatabaseReference getUserInfoReference() {
        return database.child(Constants.SConstants.DATA).child(getUserId()).child("info");
    }

    public void indexSelf() {
        if (isNotSignedIn()) {
            return;
        }
        // Email and name are added only when non-empty; the buyer and pro flags are always
        // written. updateChildren merges, so other children under info are left as they are.
        Map<String, Object> info = new HashMap<String, Object>(1);
        String email = getUser().getEmail();
        if (!TextUtils.isEmpty(email)) {
            info.put("email", email);
        }
        String name = getUser().getDisplayName();
        if (!TextUtils.isEmpty(name)) {
            info.put("name", name);
        }
        info.put("isBuyer", InAppHelper.isBuyer());
        info.put("isPro", InAppHelper.isProUser());
        getUserInfoReference().updateChildren(info);
    }
}
