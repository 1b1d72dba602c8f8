// Stands in for Maps' Marker: kept by its map until removed; at most one info window shows at a time.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

    private final Collection<Marker> mMap;
    private final LatLng mPosition;
    private final String mTitle;
    private boolean mInfoWindowShown;

    public Marker(MarkerOptions options, Collection<Marker> map) {
        mMap = map;
        mPosition = options.mPosition;
        mTitle = options.mTitle;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public void remove() {
        mInfoWindowShown = false;
        mMap.remove(this);
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }

    public void showInfoWindow() {
        for (Marker marker : mMap) {
            marker.mInfoWindowShown = false;
        }
        mInfoWindowShown = true;
    }
}
