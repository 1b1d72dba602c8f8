// Stands in for Maps' CircleOptions.
package com.google.android.gms.maps.model;

public final class CircleOptions {

    LatLng mCenter;
    double mRadius;
    /**
     * Circle copies none of the style fields, so it has no getFillColor, getStrokeColor or
     * getStrokeWidth as Maps' Circle has.
     */
    int mFillColor;
    int mStrokeColor;
    float mStrokeWidth;

    public CircleOptions center(LatLng center) {
        mCenter = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        mRadius = radius;
        return this;
    }

    public CircleOptions fillColor(int color) {
        mFillColor = color;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        mStrokeColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        mStrokeWidth = width;
        return this;
    }
}
