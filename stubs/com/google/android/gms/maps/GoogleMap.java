// Stands in for Maps' GoogleMap: draws nothing; keeps markers, circles, the camera and the listeners.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.location.Location;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private static final float MIN_ZOOM = 2f;
    /**
     * Fixed at 21 here, while a real map's maximum zoom depends on the map type and the place.
     */
    private static final float MAX_ZOOM = 21f;

    private final Fragment mFragment;
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Circle> mCircles = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCamera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private boolean mMyLocationEnabled;
    private OnMapClickListener mOnMapClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private OnMyLocationButtonClickListener mOnMyLocationButtonClickListener;
    private OnCameraChangeListener mOnCameraChangeListener;
    private OnMyLocationChangeListener mOnMyLocationChangeListener;

    GoogleMap(Fragment fragment) {
        mFragment = fragment;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers);
        mMarkers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, mCircles);
        mCircles.add(circle);
        return circle;
    }

    /**
     * Maps' GoogleMap cannot list its markers or circles. These copies let callers call remove
     * while they loop.
     */
    public List<Marker> getMarkers() {
        return new ArrayList<>(mMarkers);
    }

    public List<Circle> getCircles() {
        return new ArrayList<>(mCircles);
    }

    public void moveCamera(CameraUpdate update) {
        if (update.mBounds == null) {
            mCamera = CameraPosition.fromLatLngZoom(update.mTarget, clampZoom(update.mZoom));
        } else {
            mCamera = fit(update.mBounds, update.mPadding);
        }
        if (mOnCameraChangeListener != null) {
            mOnCameraChangeListener.onCameraChange(mCamera);
        }
    }

    /**
     * Moves at once: nothing is drawn, so there is nothing to animate.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public Projection getProjection() {
        return new Projection(new VisibleRegion(visibleBounds()));
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stores the flag. No location layer appears, and there is no SecurityException
        // without location permission, as Maps throws.
        mMyLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    /**
     * Maps has no listener getters. Nothing in this class ever calls the click, info-window,
     * location-button or location listeners.
     */
    public OnMapClickListener getOnMapClickListener() {
        return mOnMapClickListener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public OnMarkerClickListener getOnMarkerClickListener() {
        return mOnMarkerClickListener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public OnInfoWindowClickListener getOnInfoWindowClickListener() {
        return mOnInfoWindowClickListener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        mOnMyLocationButtonClickListener = listener;
    }

    public OnMyLocationButtonClickListener getOnMyLocationButtonClickListener() {
        return mOnMyLocationButtonClickListener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public OnCameraChangeListener getOnCameraChangeListener() {
        return mOnCameraChangeListener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        mOnMyLocationChangeListener = listener;
    }

    public OnMyLocationChangeListener getOnMyLocationChangeListener() {
        return mOnMyLocationChangeListener;
    }

    private static float clampZoom(double zoom) {
        // NaN (no room left inside the padding) falls to the minimum.
        return (float) (zoom > MAX_ZOOM ? MAX_ZOOM : zoom >= MIN_ZOOM ? zoom : MIN_ZOOM);
    }

    // Web Mercator, in fractions of the world's width: x grows east from 180 W, y grows south.
    private static double x(double lng) {
        return (lng + 180) / 360;
    }

    private static double y(double lat) {
        double sin = Math.sin(Math.toRadians(lat));
        return .5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double lng(double x) {
        return (x - Math.floor(x)) * 360 - 180;
    }

    private static double lat(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    /**
     * The view's width and height in px (the screen's before layout), and the world's width in px
     * at zoom 0 (256 dp).
     */
    private double[] viewport() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        View view = mFragment.getView();
        // Before layout this uses the screen size, while Maps throws IllegalStateException for a
        // bounds update on a map whose size is still 0.
        boolean laidOut = view != null && view.getWidth() > 0 && view.getHeight() > 0;
        return new double[]{laidOut ? view.getWidth() : metrics.widthPixels,
                laidOut ? view.getHeight() : metrics.heightPixels, 256 * metrics.density};
    }

    private CameraPosition fit(LatLngBounds bounds, int padding) {
        double[] view = viewport();
        double west = x(bounds.southwest.longitude);
        double width = x(bounds.northeast.longitude) - west;
        if (width < 0) {
            width += 1;
        }
        double north = y(bounds.northeast.latitude);
        double south = y(bounds.southwest.latitude);
        double scale = Math.min((view[0] - 2 * padding) / (width * view[2]),
                (view[1] - 2 * padding) / ((south - north) * view[2]));
        LatLng center = new LatLng(lat((north + south) / 2), lng(west + width / 2));
        return CameraPosition.fromLatLngZoom(center, clampZoom(Math.log(scale) / Math.log(2)));
    }

    private LatLngBounds visibleBounds() {
        double[] view = viewport();
        double scale = view[2] * Math.pow(2, mCamera.zoom);
        double halfWidth = view[0] / 2 / scale;
        double halfHeight = view[1] / 2 / scale;
        double x = x(mCamera.target.longitude);
        double y = y(mCamera.target.latitude);
        double south = lat(Math.min(1, y + halfHeight));
        double north = lat(Math.max(0, y - halfHeight));
        if (halfWidth >= .5) {
            return new LatLngBounds(new LatLng(south, -180), new LatLng(north, 180));
        }
        return new LatLngBounds(new LatLng(south, lng(x - halfWidth)), new LatLng(north, lng(x + halfWidth)));
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }
}
