// Stands in for Maps' Circle: kept by its map until removed.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Circle {

    private final Collection<Circle> mMap;
    private final LatLng mCenter;
    private final double mRadius;

    /**
     * Public here, while a real Circle comes only from addCircle.
     */
    public Circle(CircleOptions options, Collection<Circle> map) {
        mMap = map;
        mCenter = options.mCenter;
        mRadius = options.mRadius;
    }

    public LatLng getCenter() {
        return mCenter;
    }

    public double getRadius() {
        return mRadius;
    }

    public void remove() {
        mMap.remove(this);
    }
}
