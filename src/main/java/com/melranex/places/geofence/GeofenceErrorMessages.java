package com.melranex.places.geofence;

import android.content.Context;

import com.google.android.gms.location.GeofenceStatusCodes;

/**
 * Readable text for geofencing error codes.
 */
public class GeofenceErrorMessages {

    public static String getErrorString(Context context, int errorCode) {
        if (errorCode == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE) {
            return "Geofence service is not available now";
        } else if (errorCode == GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES) {
            return "Your app has registered too many geofences";
        } else if (errorCode == GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS) {
            return "You have provided too many PendingIntents to the addGeofences() call";
        }
        return "Unknown geofence error: " + errorCode;
    }
}
