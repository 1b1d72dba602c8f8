/*
 * Keeps Play services geofences in step with the places table, which is the source of every fence.
 * reRegister compares the ids and time stored after the last successful registration with the
 * fences the table yields now, on a worker thread. On a mismatch, or when more than a day has
 * passed, it runs replaceFences at once if the client is connected, or connects so that
 * onConnected runs it. replaceFences removes every fence tied to one PendingIntent, rebuilds the
 * fences from the table and adds them, and storeSuccess records their ids and the time in default
 * SharedPreferences.
 */
package com.melranex.places.geofence;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.melranex.places.data.Tables;
import com.melranex.places.model.Place;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Acts as its own connection listener; onConnected is the only path from connect() to
 * replaceFences.
 */
public class GeoFenceHelper implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "GeoFenceHelper";
    Context mContext;
    private GoogleApiClient mGoogleApiClient;

    /**
     * Holds the fences of the latest register call, filled on a worker thread and read again in
     * the result callback, so storeSuccess records exactly the ids that were sent.
     */
    private List<Geofence> mFenceList = new ArrayList<>();

    public GeoFenceHelper(Context context) {
        this.mContext = context;
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    /**
     * Builds one enter/exit fence per untrashed place with a fence value, skipping rows whose lat
     * or lng is -1000. The place id becomes the request id, which the transition service later
     * binds as _id. Returns an empty list when the query gives null or no rows.
     */
    private List<Geofence> getGeoFences() {
        List<Geofence> fenceList = new ArrayList<>();
        Cursor pCursor = mContext.getContentResolver().query(Tables.Places.CONTENT_URI,
                null,
                "trashed = 0 AND lat != -1000 AND lng != -1000 AND fence IS NOT NULL",
                null, null);
        if (null != pCursor) {
            if (pCursor.moveToFirst()) {
                do {
                    Place place = new Place(pCursor);
                    LatLng latLng = place.getLatLng();
                    // A row can pass the SQL filter yet lack a LatLng or an alarm; such places get
                    // no fence.
                    if (null != latLng && place.hasAlarm()) {
                        Geofence fence = new Geofence.Builder()
                                .setRequestId(place.id)
                                .setCircularRegion(latLng.latitude, latLng.longitude, place.getAlarm().radius)
                                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                                .build();
                        fenceList.add(fence);
                    }
                } while (pCursor.moveToNext());
            }
            pCursor.close();
        }
        return fenceList;
    }

    private PendingIntent mGeofencePendingIntent;

    /**
     * Add and remove use the same cached PendingIntent, so removeGeofences clears every fence this
     * helper added; request code 0 keeps it a single intent to the transition service.
     */
    private PendingIntent getGeofencePendingIntent() {
        if (null != mGeofencePendingIntent) {
            return mGeofencePendingIntent;
        }
        Intent intent = new Intent(mContext, GeoFenceTransitionService.class);
        mGeofencePendingIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return mGeofencePendingIntent;
    }

    public void reRegister() {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
                final String LAST_REGISTERED_TIME = "reggftsp";
                long lastRegisterTime = pref.getLong(LAST_REGISTERED_TIME, 0);
                // With no stored time the default 0 makes the gap exceed a day, so a first run, or
                // one after invalidate, always replaces. Example: stored 10:00 yesterday, now
                // 10:01 today gives 86,460,000 ms, above 86,400,000, so true.
                if ((System.currentTimeMillis() - lastRegisterTime) > 24L * 60 * 60 * 1000) {
                    return true;
                }
                List<Geofence> fenceList = getGeoFences();

                // Copy, since the set returned by SharedPreferences must not be modified
                Set<String> registeredIDs = new HashSet<>(getRegisteredFenceIds());
                Set<String> availableIDs = new HashSet<>();
                for (Geofence fence : fenceList) {
                    availableIDs.add(fence.getRequestId());
                }
                // Unequal sizes already prove a mismatch; equal sizes still need the difference.
                // Example: stored {a,b}, current {a,c}: sizes match, removing leaves {b}, so true.
                if (registeredIDs.size() != availableIDs.size()) {
                    return true; //There is a mismatch
                }
                registeredIDs.removeAll(availableIDs);
                return registeredIDs.size() != 0;
            }

            @Override
            protected void onPostExecute(Boolean reRegister) {
                super.onPostExecute(reRegister);
                Log.d(TAG, "register request " + reRegister);
                if (reRegister) {
                    // When not connected, connecting leads to onConnected, which calls replaceFences.
                    if (mGoogleApiClient.isConnected()) {
                        replaceFences();
                    } else {
                        mGoogleApiClient.connect();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void replaceFences() {
        // Removes all fences first, then registers whatever the table holds now. Registration runs
        // even if removal failed. The client is disconnected after registering, or at once when
        // registering is refused, and ids are stored only on success.
        unRegister(new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status unregistered) {
                Log.d(TAG, "unRegister " + unregistered.toString());
                // register returns false only when fine location permission is missing; then no
                // callback will come, so the client is disconnected here instead.
                boolean queued = register(new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status result) {
                        Log.d(TAG, "register " + result.toString());
                        mGoogleApiClient.disconnect();
                        if (result.isSuccess()) {
                            // mFenceList was filled by register's worker step before addGeofences,
                            // so it holds what was just added.
                            storeSuccess(mFenceList);
                        }
                    }
                });
                if (!queued) {
                    mGoogleApiClient.disconnect();
                }
            }
        });
    }

    /**
     * Returns true once the build is queued, not once fences are added. The initial trigger is
     * enter, so a device already inside a fence gets an enter event on registration.
     */
    private boolean register(@NonNull final ResultCallback<Status> statusCallback) {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        new AsyncTask<Void, Void, GeofencingRequest>() {
            @Override
            protected GeofencingRequest doInBackground(Void... params) {
                mFenceList.clear();
                mFenceList.addAll(getGeoFences());
                if (mFenceList.size() > 0) {
                    GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
                    builder.setInitialTrigger(Geofence.GEOFENCE_TRANSITION_ENTER);
                    builder.addGeofences(mFenceList);
                    return builder.build();
                }
                return null;
            }

            @Override
            protected void onPostExecute(GeofencingRequest geofencingRequest) {
                super.onPostExecute(geofencingRequest);
                if (null != geofencingRequest) {
                    LocationServices.GeofencingApi.addGeofences(
                            mGoogleApiClient, geofencingRequest, getGeofencePendingIntent()
                    ).setResultCallback(statusCallback);
                } else {
                    // With no fences, addGeofences is skipped; removal already cleared everything,
                    // so an empty id set with the current time is stored as success.
                    mGoogleApiClient.disconnect();
                    storeSuccess(mFenceList);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }

    /**
     * Needs a connected client; it is only reached through replaceFences.
     */
    private void unRegister(@NonNull ResultCallback<Status> statusCallback) {
        LocationServices.GeofencingApi.removeGeofences(
                mGoogleApiClient,
                getGeofencePendingIntent()
        ).setResultCallback(statusCallback);
    }


    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.d(TAG, "onConnected ");
        replaceFences();
    }

    /**
     * commit writes synchronously, so a reRegister started right after sees neither key and
     * replaces the fences.
     */
    public void invalidate() {
        PreferenceManager.getDefaultSharedPreferences(mContext)
                .edit()
                .remove("reggfapp")
                .remove("reggftsp")
                .commit();
    }

    /**
     * Overwrites the previous id set and time; apply writes in the background.
     */
    private void storeSuccess(@NonNull List<Geofence> fenceList) {
        Set<String> idSet = new HashSet<>();
        for (Geofence fence : fenceList) {
            idSet.add(fence.getRequestId());
        }
        PreferenceManager.getDefaultSharedPreferences(mContext)
                .edit()
                .putStringSet("reggfapp", idSet)
                .putLong("reggftsp", System.currentTimeMillis())
                .apply();
    }

    /**
     * Returns the stored set itself or a new empty set; callers that change it must copy it first,
     * as reRegister does.
     */
    @NonNull
    private Set<String> getRegisteredFenceIds() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        final String REGISTERED_FENCE_ID = "reggfapp";
        return pref.getStringSet(REGISTERED_FENCE_ID, new HashSet<String>(0));
    }

    /**
     * True only for ids stored by the last successful registration.
     */
    public boolean isRegisterID(String id) {
        Set<String> registeredIDs = getRegisteredFenceIds();
        return registeredIDs.contains(id);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "onConnectionSuspended ");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed " + connectionResult.getErrorMessage());
    }
}
