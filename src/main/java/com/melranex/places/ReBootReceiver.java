/*
 * On any broadcast it receives, builds a GeoFenceHelper, calls invalidate and then reRegister on
 * it, in that order.
 */
package com.melranex.places;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melranex.places.geofence.GeoFenceHelper;

public class ReBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GeoFenceHelper helper = new GeoFenceHelper(context);
        helper.invalidate();
        helper.reRegister();
    }
}
