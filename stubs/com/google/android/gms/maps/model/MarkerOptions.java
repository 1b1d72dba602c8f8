// Stands in for Maps' MarkerOptions.
package com.google.android.gms.maps.model;

/**
 * Stub Marker ignores icon and anchor; Maps draws with both.
 */
public final class MarkerOptions {

    LatLng mPosition;
    String mTitle;
    BitmapDescriptor mIcon;
    float mAnchorU = .5f;
    float mAnchorV = 1f;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
        return this;
    }
}
