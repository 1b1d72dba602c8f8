/*
 * Follows the device location through LocationManager and fans each fix out to the registered
 * ILocationListener set. It keeps the last fix and a distance-mode flag. DistanceHelper supplies
 * the user's selected location source, the "from" point and distances. startListeningForDistance
 * turns the source into an update mode. Each fix updates the current location and, when the source
 * is the device itself, also the selected location. Provider changes trigger a background check
 * whose result is sent to the listeners as an error code.
 */
package com.melranex.places.assist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.melranex.places.model.LocationSource;
import com.melranex.places.model.Place;
import com.melranex.places.ui.BaseActivity;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashSet;
import java.util.Set;

public class LocationHelper {

    private static final boolean DEBUG = false;
    private static final String TAG = "LocationHelper";

    /**
     * Source of the selected location source, the selected LatLng and distance values.
     */
    private final DistanceHelper distanceHelper;
    /**
     * Registering the same listener twice keeps a single entry.
     */
    private final Set<ILocationListener> locationListeners = new HashSet<>(5);
    private BaseActivity mBaseActivity;
    /**
     * Last fix as a LatLng; it stays null until the first update and becomes null if a null
     * location arrives.
     */
    private LatLng mCurrentLocation;

    /**
     * Set only by startListeningForDistance. Every stopListening, including the one inside
     * startListening, clears it, so calling startListening directly leaves distance mode off.
     */
    private boolean mIsDistanceListening;

    public LocationHelper(BaseActivity baseActivity) {
        mBaseActivity = baseActivity;
        distanceHelper = new DistanceHelper(baseActivity);
    }

    /**
     * Brings a new listener up to date at once: it gets the last fix if one exists, then the
     * current from-location, which may be null.
     */
    public void registerListener(ILocationListener locationListener) {
        this.locationListeners.add(locationListener);
        if (mCurrentLocation != null) {
            locationListener.onLocation(mCurrentLocation);
        }
        LatLng fromLocation = getFromLocation();
        locationListener.onSelectedLocation(fromLocation);
    }

    public void unRegisterListener(ILocationListener locationListener) {
        this.locationListeners.remove(locationListener);
    }

    public LatLng getCurrentLocation() {
        return mCurrentLocation;
    }

    /**
     * A passive source maps to mode 0 and an active one to mode 1. Any other source gives -1,
     * which requests no updates but still turns distance mode on, so getFromLocation then relies
     * on DistanceHelper's selection alone.
     */
    public void startListeningForDistance() {
        stopListening();
        LocationSource source = distanceHelper.getSelectedLocationSource();
        int mode = -1;
        if (LocationSource.YOUR_LOCATION_PASSIVE == source) {
            mode = 0;
        } else if (LocationSource.YOUR_LOCATION_ACTIVE == source) {
            mode = 1;
        }
        startListening(mode);
        mIsDistanceListening = true;
    }

    @SuppressLint("MissingPermission")
    public void startListening(int mode) {
        stopListening();

        if (!hasLocationPermission() || mode == -1) {
            //permission is not granted or no location updates wanted
            return;
        }

        stopListening();

        LocationManager locationManager = (LocationManager) mBaseActivity.
                getSystemService(Context.LOCATION_SERVICE);

        // Replays the last passive fix synchronously so listeners get a location before the first
        // real update.
        Location lastLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        if (lastLocation != null) {
            locationListener.onLocationChanged(lastLocation);
        }

        if (mode == 0) {
            //background
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                    20 * 1000, 100, locationListener);

            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    20 * 1000, 100, locationListener);

        } else if (mode == 1) {
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                    5 * 1000, 10, locationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    5 * 1000, 10, locationListener);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    5 * 1000, 10, locationListener);
        }
    }

    public void stopListening() {
        // The flag is cleared even without permission; removeUpdates is attempted only with
        // permission.
        mIsDistanceListening = false;
        if (!hasLocationPermission()) {
            return;
        }
        LocationManager locationManager = (LocationManager) mBaseActivity.
                getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(locationListener);
    }

    protected boolean hasLocationPermission() {
        return mBaseActivity.hasLocationPermission();
    }

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Converts the fix to a LatLng before sending it on.
            mCurrentLocation = location == null ? null : new
                    LatLng(location.getLatitude(), location.getLongitude());

            // The selected location follows the device only in distance mode with a device source;
            // otherwise listeners receive only onLocation.
            boolean listen = mIsDistanceListening;
            boolean isDeviceLocationSource;
            if (listen) {
                LocationSource src = distanceHelper.getSelectedLocationSource();
                isDeviceLocationSource = (src == LocationSource.YOUR_LOCATION_PASSIVE) ||
                        (src == LocationSource.YOUR_LOCATION_ACTIVE);
            } else {
                isDeviceLocationSource = false;
            }

            for (ILocationListener ll : locationListeners) {
                ll.onLocation(mCurrentLocation);
                if (isDeviceLocationSource) {
                    ll.onSelectedLocation(mCurrentLocation);
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Each provider or status change re-evaluates the error code shown below.
            getLocationStat();
        }

        @Override
        public void onProviderEnabled(String provider) {
            getLocationStat();
        }

        @Override
        public void onProviderDisabled(String provider) {
            getLocationStat();
        }
    };


    /**
     * Code 0 means usable, 1 means no location permission, and 2 means Utils.isGpsOff reports GPS
     * off. The code is computed on the serial executor and delivered on the main thread to every
     * listener.
     */
    private void getLocationStat() {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                //init with 0 states status_ok
                int code = 0;
                if (!hasLocationPermission()) {
                    code = 1;
                } else if (Utils.isGpsOff(mBaseActivity)) {
                    code = 2;
                }
                return code;
            }

            @Override
            protected void onPostExecute(Integer errorCode) {
                super.onPostExecute(errorCode);

                for (ILocationListener ll : locationListeners) {
                    ll.onError(errorCode);
                }
            }

        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Uses the current from-location, which is null outside distance mode.
     */
    public int distance(Place place) {
        return distanceHelper.distance(getFromLocation(), place);
    }

    public LatLng getFromLocation() {
        LatLng fromLocation;

        // For example, with a passive source and a fix at hand, DistanceHelper is given that
        // source and the fix; without distance mode the result is null whatever the source.
        if (mIsDistanceListening) {
            fromLocation = distanceHelper.getSelectedLatLng(
                    distanceHelper.getSelectedLocationSource(),
                    getCurrentLocation());
        } else {
            fromLocation = null;
        }

        return fromLocation;
    }

    /**
     * Call after the selected source changes. It restarts listening in the matching mode and then
     * pushes the new from-location to every listener.
     */
    public void refreshSelectedDistance() {
        startListeningForDistance();
        LatLng fromLocation = getFromLocation();
        for (ILocationListener ll : locationListeners) {
            ll.onSelectedLocation(fromLocation);
        }
    }

    /**
     * Callbacks receive the error codes from getLocationStat, every raw fix, and the selected
     * from-location, which can be null.
     */
    public interface ILocationListener {

        void onError(int errorCode);

        void onLocation(LatLng location);

        void onSelectedLocation(LatLng location);
    }

}
