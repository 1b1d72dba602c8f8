// Stands in for Play services' GeofencingApi: fences are kept in this process with their PendingIntent.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class GeofencingApi {

    private final Map<Geofence, PendingIntent> mFences = new LinkedHashMap<>();

    GeofencingApi() {
    }

    /**
     * A fence replaces an earlier one with the same request id. No location is known here, so the
     * initial trigger fires nothing.
     */
    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
            PendingIntent pendingIntent) {
        for (Geofence fence : request.getGeofences()) {
            Iterator<Geofence> it = mFences.keySet().iterator();
            while (it.hasNext()) {
                if (it.next().getRequestId().equals(fence.getRequestId())) {
                    it.remove();
                }
            }
            mFences.put(fence, pendingIntent);
        }
        return new PendingResult<>(new Status(0));
    }

    /**
     * Drops every fence that was added with an equal PendingIntent.
     */
    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        mFences.values().removeAll(Collections.singleton(pendingIntent));
        return new PendingResult<>(new Status(0));
    }

    /**
     * The fences registered now, in order of adding, each with the PendingIntent a transition is
     * sent through.
     */
    public Map<Geofence, PendingIntent> getRegisteredGeofences() {
        return new LinkedHashMap<>(mFences);
    }
}
