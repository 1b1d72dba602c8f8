/*
 * Connects the app to the Firebase Realtime Database. While registered, it forwards each added,
 * changed or removed child under the signed-in user's places and prefs nodes to Api. It also reads
 * the global version node once to report an available update. register() attaches the listeners,
 * and unRegister() detaches whichever ones were attached. The version string is parsed off the
 * main thread, and the result is reported through UpdateAvailableListener on the main thread.
 */
package com.melranex.places.ui.assist;

import android.content.Context;
import android.os.AsyncTask;

import com.melranex.places.assist.FireBase;
import com.melranex.places.assist.Utils;
import com.melranex.places.server.Api;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

public class FirebaseDataHelper {
    public static final boolean DEBUG = false;
    private final UpdateAvailableListener mUpdateAvailableListener;

    private Context mContext;
    /**
     * Each stays null until its registration has run, which is why unRegister checks them before
     * use.
     */
    private DatabaseReference mPlaceRef, mPrefRef, mVCLRef;

    public FirebaseDataHelper(Context context, UpdateAvailableListener listener) {
        mContext = context;
        mUpdateAvailableListener = listener;
    }

    private void registerForUserRelated() {
        FireBase firebase = FireBase.getInstance();
        // With no signed-in user the user nodes are not watched, and both references keep whatever
        // values they held before.
        if (!firebase.isNotSignedIn()) {
            mPlaceRef = firebase.getUserReference().child("places");
            mPrefRef = firebase.getUserReference().child("prefs");

            // Removing before adding keeps a repeated register() from attaching the same listener
            // to a node a second time.
            mPlaceRef.removeEventListener(mPlaceDataListener);
            mPlaceRef.addChildEventListener(mPlaceDataListener);

            mPrefRef.removeEventListener(mPrefDataListener);
            mPrefRef.addChildEventListener(mPrefDataListener);
        }
    }

    public void unRegister() {
        if (mPlaceRef != null)
            mPlaceRef.removeEventListener(mPlaceDataListener);
        if (mPrefRef != null)
            mPrefRef.removeEventListener(mPrefDataListener);
        if (mVCLRef != null)
            mVCLRef.removeEventListener(mVersionLatestListener);
    }

    public void register() {
        registerForUserRelated();
        mVCLRef = FireBase.getInstance().getGlobalReference("vcl");
        mVCLRef.removeEventListener(mVersionLatestListener);
        // The version is read once per register() call, not watched; unRegister can still remove
        // this listener while the read is pending.
        mVCLRef.addListenerForSingleValueEvent(mVersionLatestListener);
    }
    private ValueEventListener mVersionLatestListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            //0,0,UA,CONTENT
            String VERSION = null;
            // Only a string value is used; a missing node or a value of another type skips the
            // check.
            if (dataSnapshot != null &&
                    dataSnapshot.getValue() != null &&
                    dataSnapshot.getValue() instanceof String) {
                VERSION = (String) dataSnapshot.getValue();
            }
            if (VERSION != null) {
                final String finalVERSION = VERSION;
                AsyncTask<Void, Void, Object[]> vlcTask = new AsyncTask<Void, Void, Object[]>() {
                    @Override
                    protected Object[] doInBackground(Void... params) {
                        try {
                            // The remote string is comma separated: field 0 is compared with the
                            // installed version code, field 1 is the update flag, and fields 2 and
                            // 3 are the URL and message. For "42,1,U,M" with version 40 installed
                            // the result is {42, 1, "U", "M"}; with 42 or higher installed, or a
                            // flag of 0, the result is null.
                            int currentVersion = Utils.getVersionCode(mContext, mContext.getPackageName());
                            String[] vVersion = finalVERSION.split(",");
                            int vNewVersion = Integer.parseInt(vVersion[0]);

                            if (vNewVersion > currentVersion) {
                                // Missing trailing fields default to 0 for the flag and to null
                                // for the URL and message, so "42" alone never reports an update.
                                int vUpdateAvail = vVersion.length > 1 ? Integer.parseInt(vVersion[1]) : 0;
                                if (vUpdateAvail > 0) {
                                    String vUpdateAvailUrl = vVersion.length > 2 ? vVersion[2] : null;
                                    String vUpateAvailMessage = vVersion.length > 3 ? vVersion[3] : null;
                                    return new Object[]{vNewVersion, vUpdateAvail, vUpdateAvailUrl, vUpateAvailMessage};
                                }
                            }
                        } catch (Exception e){
                            // Any failure while reading or parsing, such as a non-numeric field,
                            // ends the check without a report.
                            return null;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object[] vResult) {
                        // Runs on the main thread; vResult[2] and vResult[3] hold the URL and
                        // message, and vResult[1] holds the flag.
                        if (vResult != null) {
                            mUpdateAvailableListener.onUpdateAvailable(
                                    (String) vResult[2],
                                    (String) vResult[3],
                                    (int) vResult[1]);
                        }
                        super.onPostExecute(vResult);
                    }
                };
                // The thread pool executor lets the check run alongside other AsyncTasks instead
                // of queueing behind them on the serial default.
                vlcTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };

    public interface UpdateAvailableListener {
        /**
         * url and message may be null when the remote string has fewer fields; updateAvailable is
         * always above 0.
         */
        void onUpdateAvailable(String url, String message, int updateAvailable);
    }

    /**
     * The last argument tells Api which event occurred: 0 for added, 1 for changed, 2 for removed.
     * Moves and cancellation are ignored.
     */
    private ChildEventListener mPlaceDataListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            Api.fromServer(mContext, dataSnapshot, 0);
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            Api.fromServer(mContext, dataSnapshot, 1);
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            Api.fromServer(mContext, dataSnapshot, 2);
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };

    /**
     * Uses the same 0, 1 and 2 event codes as the places listener, sent to Api.prefFromServer
     * instead.
     */
    private ChildEventListener mPrefDataListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            Api.prefFromServer(mContext, dataSnapshot, 0);
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            Api.prefFromServer(mContext, dataSnapshot, 1);
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            Api.prefFromServer(mContext, dataSnapshot, 2);
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };
}
