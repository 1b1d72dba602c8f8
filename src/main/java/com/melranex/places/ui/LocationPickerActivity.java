/*
 * Lets the user pick a point on a map and returns it to the caller as an activity result. The
 * starting point comes from saved state or the launch extras, and the map is loaded
 * asynchronously. Tapping the map keeps exactly one marker, records the tapped point and enables
 * Done, which returns the point with RESULT_OK. Location fixes from the best enabled provider move
 * the camera only while no marker exists. Location work starts only with permission, and granting
 * it later reruns both location set-up and map set-up.
 */
package com.melranex.places.ui;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.melranex.places.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class LocationPickerActivity extends BaseActivity implements
        OnMapReadyCallback, LocationListener {

    /**
     * Key for the point both in the launch intent and in the result intent.
     */
    public static final String EXTRA_LATLNG = "latlng";
    private Marker mSelectedMarker;
    private GoogleMap mMap;
    /**
     * Point that Done returns. It is set from the extras, saved state or a map tap, and may be
     * null.
     */
    private LatLng mSelectedLatLng;
    private String mName;
    /**
     * Latest device position, used to centre the camera when nothing is selected yet.
     */
    private LatLng mCurrentLocation;
    private Toolbar mToolbar;

    /**
     * The point may be null, in which case the map starts at the device position when one is
     * known.
     */
    public static Intent getLaunchIntent(Context context, LatLng latlng,
            String name) {
        Intent intent = new Intent(context, LocationPickerActivity.class);
        intent.putExtra(EXTRA_LATLNG, latlng);
        intent.putExtra("name", name);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_latlng_picker);
        // Saved state takes priority over the extras, so a tapped point survives recreation
        // instead of reverting to the original one.
        Bundle arg = savedInstanceState;
        if (arg == null) {
            arg = getIntent().getExtras();
        }

        if (null != arg) {
            mSelectedLatLng = arg.getParcelable(EXTRA_LATLNG);
            mName = arg.getString("name");
        }

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle("Select Location");
        mToolbar.setNavigationIcon(R.drawable.ic_menu_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mToolbar.inflateMenu(R.menu.menu_latlng_picker);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Done returns the current point, which may be null, and closes the picker.
                if (item.getItemId() == R.id.action_done) {
                    Intent data = new Intent();
                    data.putExtra(EXTRA_LATLNG, mSelectedLatLng);
                    setResult(RESULT_OK, data);
                    finish();
                    return true;
                }
                // Every other item is reported as handled too.
                return true;
            }
        });

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady may run before or after the first location fix. Both paths check what the
        // other has already set.
        mapFragment.getMapAsync(this);

        if (hasLocationPermission()) {
            initLocations();
        } else {
            requestLocationPermission();
        }

        // Hint shown only when there is no starting point.
        if (mSelectedLatLng == null) {
            Toast.makeText(this, "Click on map to select location.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(EXTRA_LATLNG, mSelectedLatLng);
        outState.putString("name", mName);
        super.onSaveInstanceState(outState);
    }

    private void initLocations() {
        LocationManager mgr = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Empty criteria with enabledOnly true take any enabled provider the system ranks best.
        String provider = mgr.getBestProvider(new Criteria(), true);
        // With location switched off there is no enabled provider; the map still takes taps.
        if (provider == null) {
            return;
        }
        // The last known fix centres the camera at once, before any update arrives.
        Location last = mgr.getLastKnownLocation(provider);
        if (last != null) {
            onLocationChanged(last);
        }
        // Updates at most every 20 seconds with no distance threshold. They are stopped in
        // onDestroy.
        mgr.requestLocationUpdates(provider, 20000, 0, this);
    }

    @Override
    protected void onDestroy() {
        LocationManager mgr = (LocationManager) getSystemService(LOCATION_SERVICE);
        mgr.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;
        mMap.setOnMapClickListener(mMapClick);
        if (hasLocationPermission()) {
            // The my-location layer is enabled only once the permission is held.
            mMap.setMyLocationEnabled(true);
        }
        if (mSelectedLatLng != null) {
            addMarker(mSelectedLatLng);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mSelectedLatLng,
                    getZoom()));
        } else if (mCurrentLocation != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mCurrentLocation,
                    getZoom()));
        }
    }

    @Override
    protected void onLocationPermissionGranted() {
        initLocations();
        if (mMap != null) {
            onMapReady(mMap);
        }
    }

    /**
     * Each tap moves the single marker, becomes the new result and enables Done.
     */
    private GoogleMap.OnMapClickListener mMapClick = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            addMarker(latLng);
            mSelectedLatLng = latLng;
            bindMenu();
        }
    };

    /**
     * At most one marker exists, because the old one is removed first. It is titled with the place
     * name when one was passed.
     */
    private void addMarker(LatLng latLng) {
        if (mSelectedMarker != null) {
            mSelectedMarker.remove();
            mSelectedMarker = null;
        }
        MarkerOptions markerOptions = new MarkerOptions().position(latLng);
        if (mName != null) {
            markerOptions.title(mName);
        }
        mSelectedMarker = mMap.addMarker(markerOptions);
    }

    private void bindMenu() {
        Menu menu = mToolbar.getMenu();
        MenuItem menuItem = menu.findItem(R.id.action_done);
        // Done is enabled exactly when a marker is on the map.
        menuItem.setEnabled(mSelectedMarker != null);
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null location clears the current position.
        mCurrentLocation = (location == null) ? null : new LatLng(
                location.getLatitude(), location.getLongitude());

        // Once a marker exists, new fixes stop moving the camera, so the user's view of the chosen
        // point stays put.
        if (mMap != null && mSelectedMarker == null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    mCurrentLocation, getZoom()));
        }

    }

    /**
     * Zooms three quarters of the way from minimum to maximum, so a range of 2 to 21 gives 2 + 19
     * × 0.75 = 16.25. It is only reached after mMap has been set.
     */
    private float getZoom() {
        float diff = mMap.getMaxZoomLevel() - mMap.getMinZoomLevel();
        return mMap.getMinZoomLevel() + (diff * .75f);
    }

    /**
     * The LocationListener interface requires these callbacks, and they do nothing here.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
