// Stands in for Play services' Geofence: a circular region with a request id.
package com.google.android.gms.location;

/**
 * Unlike Play services, whose Builder.build() rejects a fence with no request id, region,
 * transition types or expiration, this stub builds any fence and drops the expiration duration.
 */
public interface Geofence {

    long NEVER_EXPIRE = -1L;
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;

    String getRequestId();

    double getLatitude();

    double getLongitude();

    float getRadius();

    int getTransitionTypes();

    final class Builder {

        private String mRequestId;
        private double mLatitude;
        private double mLongitude;
        private float mRadius;
        private int mTransitionTypes;

        public Builder setRequestId(String requestId) {
            mRequestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            mLatitude = latitude;
            mLongitude = longitude;
            mRadius = radius;
            return this;
        }

        /**
         * Fences here live as long as the process, so the duration is not kept.
         */
        public Builder setExpirationDuration(long durationMillis) {
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            mTransitionTypes = transitionTypes;
            return this;
        }

        public Geofence build() {
            final String requestId = mRequestId;
            final double latitude = mLatitude;
            final double longitude = mLongitude;
            final float radius = mRadius;
            final int transitionTypes = mTransitionTypes;
            return new Geofence() {
                @Override public String getRequestId() {
                    return requestId;
                }

                @Override public double getLatitude() {
                    return latitude;
                }

                @Override public double getLongitude() {
                    return longitude;
                }

                @Override public float getRadius() {
                    return radius;
                }

                @Override public int getTransitionTypes() {
                    return transitionTypes;
                }
            };
        }
    }
}
