/*
 * Keeps places, photos and preferences in step between the local content provider and a Firebase
 * backend. fromServer and prefFromServer apply incoming snapshots, where status 0 or 1 writes a
 * record and status 2 or any other value removes it, while syncToServer pushes rows not yet marked
 * synced. fromServer and syncToServer queue their work on the shared WorkerThread, so their
 * provider calls run off the caller's thread. postNotify debounces change notifications for the
 * places URI through a Handler, sharing isDownloading, sPostCount and mDbNotifier under the class
 * lock.
 */
package com.melranex.places.server;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.melranex.places.Constants;
import com.melranex.places.R;
import com.melranex.places.assist.FireBase;
import com.melranex.places.assist.IResultListener;
import com.melranex.places.assist.WorkerThread;
import com.melranex.places.data.DbHelper;
import com.melranex.places.data.Tables;
import com.melranex.places.geofence.GeoFenceHelper;
import com.melranex.places.model.Photo;
import com.melranex.places.model.Place;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class Api implements ApiConstants {
    public static boolean isDownloading; // set while places from the server are being saved,
                                        // cleared once the delayed change notification runs

    public static void fromServer(final Context context, final DataSnapshot d, final int status) {
        // Queued on the shared WorkerThread, so snapshots are applied in arrival order and never
        // on the calling thread.
        inThread(new Runnable() {
            @Override
            public void run() {
                GeoFenceHelper helper = new GeoFenceHelper(context);

                // Status 0 and 1 upsert the place and status 2 deletes it; any other status leaves
                // everything untouched.
                if (status == 1 || status == 0) {
                    Place place = new Place(d.getKey());
                    // The cast assumes the snapshot value is a key/value map, as a place node
                    // holds.
                    place.extractFromMap((HashMap<String, Object>) d.getValue());
                    // Marking the place synced keeps it out of the "synced != 1" query in
                    // syncToServer, so a downloaded place is not uploaded again.
                    place.isSynced = true;
                    place.status = Constants.Status.NONE;

                    boolean toUpsert = true;
                    Cursor cursor = context.getContentResolver().query(Tables.Places.CONTENT_URI,
                            new String[]{"lmtsp"}, "_id = ?", new String[]{d.getKey()}, null);
                    if (cursor != null) {
                        // The upsert is skipped only when a local row exists and its lmtsp is at
                        // least the incoming lastModified; for example local 200 with incoming 150
                        // skips, incoming 250 writes. With a null cursor the place is written.
                        toUpsert = !(cursor.moveToFirst() && place.lastModified <= cursor.getLong(0));
                        cursor.close();
                    }

                    // Nothing is saved once the user has signed out, so a late snapshot cannot
                    // refill the table.
                    if (toUpsert && !FireBase.getInstance().isNotSignedIn()) {
                        // The last argument is true for status 1 and false for status 0, and only
                        // status 0 schedules the batched notification below.
                        DbHelper.savePlaceToDb(context, place, status != 0);
                        if (status == 0) {
                            postNotify(context);
                        }
                    }

                    // This check runs even when the upsert was skipped, re-registering geofences
                    // whenever the alarm flag and the registration disagree.
                    boolean hasGeoFence = helper.isRegisterID(place.id);
                    if ((place.hasAlarm() && !hasGeoFence) || (!place.hasAlarm() && hasGeoFence)) {
                        helper.invalidate();
                        helper.reRegister();

                    }

                } else if (status == 2) {
                    // Removes the row by the snapshot key; geofences are re-registered only if
                    // this place had one, and without the invalidate call used in the upsert
                    // branch.
                    context.getContentResolver().delete(Tables.Places.CONTENT_URI, "_id = ?", new String[]{d.getKey()});
                    if (helper.isRegisterID(d.getKey())) {
                        helper.reRegister();
                    }
                }

            }
        });

    }

    /**
     * Counts notifications requested since the last forced one; guarded by the class lock together
     * with mDbNotifier.
     */
    private static int sPostCount = 0;
    private static Runnable mDbNotifier;
    /**
     * Created with no Looper argument, so it binds to the looper of whichever thread first
     * initialises Api, and the notifier runs on that thread.
     */
    private static final Handler mUiHandler = new Handler();

    /**
     * Each call cancels the pending notifier and posts it again 500 ms later, so a burst of saves
     * yields one notification 500 ms after the last save. Every 51st call also notifies at once:
     * when sPostCount reaches 51 it resets to 0, so a long download still refreshes observers.
     */
    private static synchronized void postNotify(final Context context) {
        isDownloading = true;
        sPostCount++;
        if (mDbNotifier != null) {
            mUiHandler.removeCallbacks(mDbNotifier);
        }
        if (sPostCount > 50) {
            sPostCount = 0;
            context.getContentResolver().notifyChange(Tables.Places.CONTENT_URI, null);
        }
        // The runnable is reused until it runs, so it keeps the context captured by the first call
        // of the burst.
        if (mDbNotifier == null) {
            mDbNotifier = new Runnable() {
                @Override
                public void run() {
                    // Locked like postNotify, so a worker's call cannot see the field cleared halfway.
                    synchronized (Api.class) {
                        isDownloading = false;
                        context.getContentResolver().notifyChange(Tables.Places.CONTENT_URI, null);
                        mDbNotifier = null;
                    }
                }
            };
        }
        mUiHandler.postDelayed(mDbNotifier, 500);
    }


    private static void inThread(final Runnable task) {
        WorkerThread.getInstance().post(task);
    }

    /**
     * Does nothing when no user is signed in; places and photos are handled in two separate
     * passes.
     */
    public static void syncToServer(final Context context, final IResultListener<Boolean> callback) {
        inThread(new Runnable() {
            @Override
            public void run() {

                final FireBase fire = FireBase.getInstance();
                final FirebaseUser user = fire.getUser();

                if (user != null) {

                    // Only ADDED and MODIFIED rows are written and only DELETED rows removed;
                    // unsynced rows with any other status are read but ignored.
                    Cursor cursor = context.getContentResolver().query(Tables.Places.CONTENT_URI, null, "synced != 1", null, null);
                    if (cursor != null) {

                        List<Place> toUpdate = new ArrayList<>();
                        List<Place> toDelete = new ArrayList<>();
                        if (cursor.moveToFirst()) {
                            do {
                                int status = cursor.getInt(cursor.getColumnIndex("status"));
                                if (status == Constants.Status.MODIFIED || status == Constants.Status.ADDED) {
                                    toUpdate.add(new Place(cursor));
                                } else if (status == Constants.Status.DELETED) {
                                    toDelete.add(new Place(cursor));
                                }
                            } while (cursor.moveToNext());
                        }
                        cursor.close();

                        String uid = user.getUid();
                        Map<String, Object> childUpdates = new HashMap<>();
                        // Places and preferences live under the user's uid, so one multi-path map
                        // updates both nodes in a single call.
                        String PATH_PLACE = "/data/" + uid + "/places/";
                        String PATH_PREF = "/data/" + uid + "/prefs";

                        // event for update/add places
                        for (Place place : toUpdate)
                            childUpdates.put(PATH_PLACE + place.id, place.toMap());


                        // event for delete places and their photos
                        for (Place place : toDelete) {
                            // A null value for the place's path places the removal in the same
                            // batch as the updates.
                            childUpdates.put(PATH_PLACE + place.id, null);
                            for (int i = 0; i < place.photosIndex.length; i++) {
                                long photoId = place.photosIndex[i];
                                // Slots holding -1 in photosIndex are empty, so only real photo
                                // ids have their stored files deleted.
                                if (photoId != -1L)
                                    fire.getPhotoRef(new Photo(photoId, place.id)).delete();
                            }

                            // The local photo cache of a deleted place is dropped at once, before
                            // the batched update is sent.
                            DbHelper.deleteFileCache(context, place.id);
                        }
                        // Preferences join the batch only when they changed locally after the last
                        // upload; otherwise the map is null.
                        HashMap<String, Object> prefMap = getPreferenceMap(context);
                        if (prefMap != null)
                            childUpdates.put(PATH_PREF, prefMap);

                        fire.updateChildren(childUpdates);
                    }

                    // event for Uploading pictures for new places
                    cursor = context.getContentResolver().query(Tables.Files.CONTENT_URI, null, "synced != 1", null, null);
                    if (cursor != null) {
                        HashSet<Photo> deleteFiles = new HashSet<>(cursor.getCount());
                        List<String> readIds = new ArrayList<>(cursor.getCount());
                        if (cursor.moveToFirst())
                            do {
                                Photo photoFile = new Photo(cursor, true);
                                readIds.add(String.valueOf(photoFile.id));
                                Place place = DbHelper.getPlace(context, photoFile.place_id);
                                // A photo whose place is gone, or whose place no longer lists it,
                                // is deleted remotely and locally instead of being uploaded.
                                if (place == null || !place.containPhoto(photoFile.id)) {
                                    deleteFiles.add(photoFile);
                                    continue;
                                }

                                StorageReference ref = fire.getPhotoRef(photoFile);
                                StorageMetadata.Builder metaBuilder = new StorageMetadata.Builder()
                                        .setContentType("image/jpg");
                                if (photoFile.metadata.size() > 0) {
                                    // Each custom metadata entry of the photo is carried onto the
                                    // stored file beside the fixed content type.
                                    for (Map.Entry<String, String> meta : photoFile.metadata.entrySet()) {
                                        metaBuilder.setCustomMetadata(meta.getKey(), meta.getValue());
                                    }
                                }

                                byte[] file = cursor.getBlob(cursor.getColumnIndex("data"));
                                // putBytes starts an asynchronous upload; nothing here waits for
                                // it before the rows are marked synced below.
                                ref.putBytes(file, metaBuilder.build());


                            } while (cursor.moveToNext());
                        cursor.close();
                        if (deleteFiles.size() > 0) {
                            for (Photo photo : deleteFiles) {
                                fire.getPhotoRef(photo).delete();
                            }
                            DbHelper.deleteFileCache(context, deleteFiles);
                        }

                        // Every row read in this pass is marked, the orphans deleted above
                        // included.
                        ContentValues values = new ContentValues();
                        values.put("status", Constants.Status.NONE);
                        values.put("synced", 1);
                        // Only the rows read above are marked; a photo saved meanwhile waits for the
                        // next sync.
                        for (String id : readIds) {
                            context.getContentResolver().update(Tables.Files.CONTENT_URI, values, "_id = ?", new String[]{id});
                        }

                    }

                }
            }
        });
    }

    /**
     * Returns a map only when up_upd_tsp is newer than up_ser_tsp, both defaulting to 0; for
     * example 300 against 200 gives a map whose up_ser_tsp is 300, and with both keys missing it
     * returns null. If that value comes back through prefFromServer it is stored under the same
     * key, after which the check fails until the next local change.
     */
    private static HashMap<String, Object> getPreferenceMap(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        long modiTSP = sharedPrefs.getLong("up_upd_tsp", 0);
        if (modiTSP > sharedPrefs.getLong("up_ser_tsp", 0)) {
            HashMap<String, Object> prefMap = new HashMap<>();
            prefMap.put("up_ser_tsp", modiTSP);
            String key = context.getString(R.string.pk_unit_distance);
            String distanceUnit = sharedPrefs.getString(key, null);
            if (distanceUnit != null)
                prefMap.put(key, distanceUnit);
            String categoryOrder = sharedPrefs.getString("cat_order", null);
            if (categoryOrder != null)
                prefMap.put("cat_order", categoryOrder);
            return prefMap;
        }
        return null;
    }

    /**
     * Unlike fromServer this runs on the caller's thread; status 0 or 1 stores the value under the
     * snapshot key, only Long and String values are kept and other types or a null value write
     * nothing, and any other status removes the key.
     */
    public static void prefFromServer(Context context, DataSnapshot dataSnapshot, int status) {
        SharedPreferences.Editor prefEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (status == 0 || status == 1) {
            Object val = dataSnapshot.getValue();
            if (val != null) {
                if (val instanceof Long)
                    prefEdit.putLong(dataSnapshot.getKey(), (Long) val);
                else if (val instanceof String)
                    prefEdit.putString(dataSnapshot.getKey(), (String) val);
            }
        } else
            prefEdit.remove(dataSnapshot.getKey());
        // apply writes asynchronously, so a read straight after may not yet see the change on
        // disk.
        prefEdit.apply();
    }
}
