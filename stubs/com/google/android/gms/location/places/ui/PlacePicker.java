// Stands in for the Places API place picker, which is gone: build() fails as on a phone without it.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Unlike the Places API, whose picker opens when Play services are present, IntentBuilder.build()
 * here always throws SERVICE_MISSING and ignores the bounds. getPlace reads plain extras.
 */
public class PlacePicker {

    /** Extras getPlace reads from a picker result: Strings, and a LatLng under EXTRA_LATLNG. */
    public static final String EXTRA_ID = "com.google.android.gms.location.places.EXTRA_ID";
    public static final String EXTRA_NAME = "com.google.android.gms.location.places.EXTRA_NAME";
    public static final String EXTRA_ADDRESS = "com.google.android.gms.location.places.EXTRA_ADDRESS";
    public static final String EXTRA_LATLNG = "com.google.android.gms.location.places.EXTRA_LATLNG";

    public static Place getPlace(Context context, Intent intent) {
        final String id = intent.getStringExtra(EXTRA_ID);
        final String name = intent.getStringExtra(EXTRA_NAME);
        final String address = intent.getStringExtra(EXTRA_ADDRESS);
        final LatLng latLng = intent.getParcelableExtra(EXTRA_LATLNG);
        return new Place() {
            @Override public String getId() {
                return id;
            }

            @Override public String getName() {
                return name;
            }

            @Override public String getAddress() {
                return address;
            }

            @Override public LatLng getLatLng() {
                return latLng;
            }
        };
    }

    public static class IntentBuilder {

        public IntentBuilder setLatLngBounds(LatLngBounds bounds) {
            return this;
        }

        public Intent build(Activity activity) throws GooglePlayServicesNotAvailableException {
            throw new GooglePlayServicesNotAvailableException(ConnectionResult.SERVICE_MISSING);
        }
    }
}
