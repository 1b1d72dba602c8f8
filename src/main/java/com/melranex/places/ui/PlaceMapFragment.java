/*
 * Shows stored places as markers on a map, with a fence circle for each place that has an alarm,
 * and keeps the camera on the selected place, on all places or on the user. Places come from a
 * content-provider query that PlacesCallbacks runs in the background. Each finished load replaces
 * mPlaces, redraws everything through addMarkers and then re-aims the camera through moveCamera.
 * The map arrives asynchronously in onMapReady, and both steps do nothing useful while mMap is
 * null, so whichever of map and data arrives second draws the screen. Location fixes update
 * mCurrentLocation, and getLocationStat decides whether the enable-location button shows.
 */
package com.melranex.places.ui;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.graphics.ColorUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.melranex.places.R;
import com.melranex.places.assist.IResultListener;
import com.melranex.places.assist.LocationHelper;
import com.melranex.places.assist.ObjectAsyncLoader;
import com.melranex.places.assist.Utils;
import com.melranex.places.data.Tables;
import com.melranex.places.model.CategoryFactory;
import com.melranex.places.model.Place;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Acts as its own listener for map events, which onMapReady registers, and for LocationHelper
 * fixes, which onViewCreated registers.
 */
public class PlaceMapFragment extends BaseFragment implements OnMapReadyCallback,
        LocationHelper.ILocationListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnMyLocationButtonClickListener, GoogleMap.OnCameraChangeListener {

    private static final String TAG = "PlaceMapFragment";
    private static final boolean DEBUG = false;
    public static final String EXTRA_PLACE = "ext_place";
    /**
     * Read from saved state or from the EXTRA_PLACE argument; when set and the user is not being
     * tracked, the camera centers on it.
     */
    private Place mSelectedPlace;
    /**
     * Replaced in full on each finished load; it drives both the markers and the bounds used by
     * moveCamera.
     */
    private final ArrayList<Place> mPlaces = new ArrayList<>();
    /**
     * Last known position; it is null until the first fix from LocationHelper or the map's own
     * location layer.
     */
    private LatLng mCurrentLocation;
    /**
     * Lets onInfoWindowClick map a tapped marker back to its place; addMarkers rebuilds it on
     * every call.
     */
    private final HashMap<Place, Marker> mMarkerMap = new HashMap<>();
    private final Set<Circle> mFenceCircles = new HashSet<>(5);
    private LocationHelper mLocationHelper;
    private GoogleMap mMap;
    /**
     * Icon cache keyed by category type, so each category's bitmap is converted only once.
     */
    private final HashMap<Integer, BitmapDescriptor> mBitmapDescriptorMap = new HashMap<>();
    /**
     * Its hash code doubles as the loader id.
     */
    private PlacesCallbacks mPlacesCallbacks = new PlacesCallbacks();
    /**
     * While true the camera follows the user; onCameraChange clears it when the user scrolls out
     * of view, and the go-back button clears it too.
     */
    private boolean mTrackUser = false;
    private ImageView mLocationLockIv;
    private Button mGoBackButton;
    /**
     * One-shot request to center on the user, set when a load finds no places and nothing is
     * selected; moveCamera clears it once it has a location to center on.
     */
    private boolean mLocationOtpFlag = false;
    private ImageButton mLocationOffButton;

    @Nullable @Override public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        // Saved state wins over fragment arguments; with neither, no place is selected.
        if (savedInstanceState == null) {
            savedInstanceState = getArgs();
        }
        if (savedInstanceState != null) {
            mSelectedPlace = (Place) savedInstanceState.getSerializable(EXTRA_PLACE);
        }
        // The host activity must be a BaseActivity, or this cast throws ClassCastException.
        mLocationHelper = new LocationHelper((BaseActivity) getActivity());

        return inflater.inflate(R.layout.fragment_place_map, container, false);
    }

    /**
     * New arguments replace the selection even when they hold no EXTRA_PLACE, which leaves the
     * selection null; null arguments keep it, and the status and camera are refreshed either way.
     */
    @Override protected void updateArgs(Bundle args) {
        if (args != null) {
            mSelectedPlace = (Place) args.getSerializable(EXTRA_PLACE);
            bindGoBackButton();
        }
        getLocationStat(null);
        moveCamera();
    }

    @Override protected void onLocationPermissionGranted() {
        // Listening restarts, and onMapReady runs again, so the my-location layer is switched on
        // now that permission exists.
        mLocationHelper.startListening(0);
        if (mMap != null) {
            onMapReady(mMap);
        }
        moveCamera();
        getLocationStat(null);
    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLocationLockIv = (ImageView) view.findViewById(R.id.action_lock_location);
        mGoBackButton = (Button) view.findViewById(R.id.action_goback);
        mLocationOffButton = (ImageButton) view.findViewById(R.id.action_enable_location);
        Utils.applyFilter(mLocationOffButton, R.color.dark_grey);

        bindGoBackButton();

        mGoBackButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // With tracking off, moveCamera falls through to the selected place, or to the
                // bounds of all places.
                mTrackUser = false;
                moveCamera();
            }
        });

        mLocationOffButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                getLocationStat(new IResultListener<Integer>() {
                    @Override public void onResult(Integer status) {
                        // Status 2 opens the system location settings and status 1 asks the host
                        // for permission; status 0 does nothing.
                        if (status == 2) {
                            startActivity(new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        } else if (status == 1) {
                            ((BaseActivity) getActivity()).requestLocationPermission();
                        }
                    }
                });
            }
        });
        Utils.applyFilter(mLocationLockIv, R.color.iconColor_map);
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        // The map is delivered later to onMapReady.
        mapFragment.getMapAsync(this);
        // The loader id is the callbacks' hash code. onDestroyView destroys the loader with the
        // same id.
        getLoaderManager().initLoader(mPlacesCallbacks.hashCode(), null, mPlacesCallbacks);
        mLocationHelper.registerListener(this);
        mLocationHelper.startListening(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecked on every resume so the button reflects changes made in the settings screen or
        // the permission dialog.
        getLocationStat(null);
    }

    /**
     * Only sets the text; a null selection leaves whatever text was there before.
     */
    private void bindGoBackButton() {
        if (mSelectedPlace != null) {
            mGoBackButton.setText(mSelectedPlace.name);
        }
    }

    /**
     * Listener, location updates and loader are stopped with the view because onViewCreated
     * started them.
     */
    @Override public void onDestroyView() {
        mLocationHelper.unRegisterListener(this);
        mLocationHelper.stopListening();
        getLoaderManager().destroyLoader(mPlacesCallbacks.hashCode());
        super.onDestroyView();
    }

    /**
     * Picks one target in priority order: the user while tracking, then the selected place, then
     * the bounds of all places, then the user once. Tracking with no location yet produces no
     * update and does not fall back to the later branches. The last branch is reached only when
     * not tracking, so only the one-shot flag can trigger it.
     */
    private void moveCamera() {
        try {
            CameraUpdate update = null;
            if (mTrackUser) {
                if (mCurrentLocation != null) {
                    update = CameraUpdateFactory.newLatLngZoom(mCurrentLocation, getZoom());
                }
            } else if (mSelectedPlace != null) {
                update = CameraUpdateFactory.newLatLngZoom(mSelectedPlace.getLatLng(), getZoom());
            } else if (mPlaces.size() > 0) {
                // Places without coordinates are skipped; if nothing at all is included, build
                // throws IllegalStateException, which the catch below absorbs.
                final LatLngBounds.Builder builder = LatLngBounds.builder();
                for (Place place : mPlaces) {
                    if (place.hasLatLng()) {
                        builder.include(place.getLatLng());
                    }
                }
                if (mCurrentLocation != null){
                    builder.include(mCurrentLocation);
                }
                LatLngBounds bounds = builder.build();
                // Padding is three times the padding dimension; for example, 16 px gives a 48 px
                // margin around the bounds.
                update = CameraUpdateFactory.newLatLngBounds(bounds,
                        getResources().getDimensionPixelSize(R.dimen.padding) * 3);
            } else if (mCurrentLocation != null && (mTrackUser || mLocationOtpFlag)) {
                update = CameraUpdateFactory.newLatLngZoom(mCurrentLocation, getZoom());
                // The flag is cleared only when this branch has a location to use, so a load that
                // finishes before the first fix still centers on the user later.
                if (mLocationOtpFlag) {
                    mLocationOtpFlag = false;
                }
            }

            if (mMap != null && update != null) {
                mMap.animateCamera(update);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The camera moves only while tracking or while a one-shot request is pending; otherwise the
     * fix only widens the next bounds fit.
     */
    @Override public void onLocation(LatLng latLng) {
        mCurrentLocation = latLng;
        if (mTrackUser || mLocationOtpFlag) {
            moveCamera();
        }

    }

    @Override public void onError(int reason) {
        // A location error re-runs the status check so the enable-location button reflects the
        // cause.
        getLocationStat(null);
    }

    @Override public void onSelectedLocation(LatLng latLng) {

    }

    /**
     * It can run a second time from onLocationPermissionGranted; re-registering the listeners and
     * redrawing is harmless, because addMarkers clears old overlays first.
     */
    @SuppressLint("MissingPermission") @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setOnMyLocationButtonClickListener(this);
        mMap.setOnCameraChangeListener(this);
        mMap.setOnMarkerClickListener(this);
        mMap.setOnInfoWindowClickListener(this);
        try {
            mMap.setOnMyLocationChangeListener(mMapMyLocationListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The my-location layer is enabled only with permission, because enabling it without
        // permission would throw a SecurityException.
        if (hasLocationPermission()) {
            mMap.setMyLocationEnabled(true);
        }
        addMarkers();
        moveCamera();
    }

    /**
     * All old markers and circles are removed before redrawing, so repeated calls never duplicate
     * overlays; without a map it does nothing.
     */
    private void addMarkers() {
        if (mMap != null) {
            for (Map.Entry<Place, Marker> item : mMarkerMap.entrySet()) {
                item.getValue().remove();
            }
            mMarkerMap.clear();
            for (Circle circle : mFenceCircles) {
                circle.remove();
            }
            mFenceCircles.clear();
            for (Place place : mPlaces) {
                if (place.hasLatLng()) {
                    MarkerOptions options = new MarkerOptions().position(place.getLatLng())
                            .title(place.name);
                    options.icon(getIconDescriptor(place.category_type));
                    // Anchors the icon at its center, so the marker sits on the place's
                    // coordinates.
                    options.anchor(.5f, .5f);
                    mMarkerMap.put(place, mMap.addMarker(options));
                    if (place.hasAlarm()) {
                        mFenceCircles.add(mMap.addCircle(getFenceCircle(mActivity, place)));
                    }
                }
            }
        }
    }

    /**
     * Requires a place with an alarm, since the radius comes from getAlarm(). The fill uses alpha
     * 80 of 255 and the stroke uses (int)(255 * .67) = 170, both in the category color.
     */
    public static CircleOptions getFenceCircle(Context context, Place place) {
        final int color = context.getResources().getColor(place.getCategory().colorRes);
        return new CircleOptions()
                .center(place.getLatLng())
                .radius(place.getAlarm().radius)
                .fillColor(ColorUtils.setAlphaComponent(color, 80))
                .strokeColor(ColorUtils.setAlphaComponent(color, (int) (255 * .67f)))
                .strokeWidth(2f);
    }

    private BitmapDescriptor getIconDescriptor(int categoryType) {
        BitmapDescriptor descriptor = mBitmapDescriptorMap.get(categoryType);
        if (descriptor == null) {
            descriptor = BitmapDescriptorFactory.fromBitmap(CategoryFactory.get(categoryType).getIcon(getActivity()));
            mBitmapDescriptorMap.put(categoryType, descriptor);
        }
        return descriptor;
    }

    /**
     * Zooms three quarters of the way from minimum to maximum; with min 2 and max 21 that is 2 +
     * 19 * .75 = 16.25. Without a map it returns 1.
     */
    private float getZoom() {
        if (mMap == null) {
            return 1f;
        }
        float zoomRange = mMap.getMaxZoomLevel() - mMap.getMinZoomLevel();
        return mMap.getMinZoomLevel() + (zoomRange * .75f);
    }

    /**
     * A first tap opens the info window and a second tap opens the details; returning true stops
     * the map's default centering.
     */
    @Override public boolean onMarkerClick(Marker marker) {
        if (!marker.isInfoWindowShown()) {
            marker.showInfoWindow();
        } else {
            onInfoWindowClick(marker);
        }
        return true;
    }

    /**
     * Finds the place by a linear search over the markers, then opens its detail screen.
     */
    @Override public void onInfoWindowClick(Marker marker) {
        for (Map.Entry<Place, Marker> item : mMarkerMap.entrySet()) {
            if (marker.equals(item.getValue())) {
                startActivity(PlaceDetailActivity.getLaunchIntent(getActivity(), item.getKey()));
            }
        }
    }

    /**
     * Null positions count as not visible; it requires mMap to be non-null.
     */
    private boolean isLocationVisible(LatLng latLng) {
        return latLng != null && mMap.getProjection().getVisibleRegion().latLngBounds.contains(latLng);
    }

    @Override public boolean onMyLocationButtonClick() {
        boolean consume = true;
        // The first press while the user is on screen turns tracking on and consumes the event.
        // Otherwise tracking stops and returning false lets the map run its default move to the
        // user.
        if (isLocationVisible(mCurrentLocation) && !mTrackUser) {
            mTrackUser = true;
            moveCamera();
        } else {
            consume = false;
            mTrackUser = false;
        }
        mLocationLockIv.setVisibility(mTrackUser ? View.VISIBLE:View.GONE);
        return consume;
    }

    @Override public void onCameraChange(CameraPosition cameraPosition) {
        // Scrolling the user out of view ends tracking and hides the lock icon.
        if (!isLocationVisible(mCurrentLocation)) {
            mTrackUser = false;
            mLocationLockIv.setVisibility(View.GONE);
        }
        if (mSelectedPlace != null) {
            // The go-back button appears only while the selected place is off screen.
            mGoBackButton.setVisibility(isLocationVisible(mSelectedPlace.getLatLng()) ? View.GONE:View.VISIBLE);
        }
    }

    /**
     * Result codes are 0 when ready, 1 when location permission is missing and 2 when GPS is off.
     * Permission is checked first, so a device with both problems reports 1. The listener runs
     * before the button is updated, on the main thread, and neither runs once the fragment is
     * detached.
     */
    private void getLocationStat(final IResultListener<Integer> resultListener) {
        new AsyncTask<Void, Void, Integer>() {
            @Override protected Integer doInBackground(final Void... params) {
                if (!hasLocationPermission()) {
                    return 1;
                } else if (Utils.isGpsOff(mActivity)) {
                    return 2;
                }
                return 0;
            }

            @Override protected void onPostExecute(Integer status) {
                super.onPostExecute(status);
                if (!isAdded()) {
                    return;
                }
                if (resultListener != null) {
                    resultListener.onResult(status);
                }
                // The button shows for any problem, but only a missing permission makes it flash.
                mLocationOffButton.setVisibility(status > 0 ? View.VISIBLE:View.GONE);
                if (status == 1) {
                    highlight();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fades the button's tint from dark grey to red over 2 s, six runs in all (one plus five
     * repeats); each run restarts from grey, and the button stays red at the end.
     */
    private void highlight() {
        final int from = getResources().getColor(R.color.dark_grey);
        final int to = 0xffff0000;
        ValueAnimator anim = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
        anim.setDuration(2000);
        anim.setRepeatCount(5);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                mLocationOffButton.setColorFilter((Integer) animation.getAnimatedValue(), PorterDuff.Mode.SRC_IN);
            }
        });
        anim.start();
    }

    private class PlacesCallbacks implements LoaderManager.LoaderCallbacks<ObjectAsyncLoader.Result> {

        @Override public Loader<ObjectAsyncLoader.Result> onCreateLoader(final int id, final Bundle args) {
            return new ObjectAsyncLoader(getActivity()) {
                // Observes the Places URI including its descendant URIs.
                @Override protected void registerContentObserver(final ContentObserver observer) {
                    mContext.getContentResolver().registerContentObserver(Tables.Places.CONTENT_URI, true,
                            observer);
                }

                @Override protected void unRegisterContentObserver(final ContentObserver observer) {
                    mContext.getContentResolver().unregisterContentObserver(observer);
                }

                @Override public Result loadInBackground() {
                    final Result result = new Result();
                    // Excludes rows with status 2, trashed rows, and rows whose lat or lng equals
                    // -1000.
                    final String[] selectionArgs = {"2", "0"};
                    String selection = "status != ? AND trashed = ? AND lat != -1000 AND lng != -1000 ";
                    final Cursor cursor = mContext.getContentResolver().query(
                            Tables.Places.CONTENT_URI, null, selection, selectionArgs, null);
                    final ArrayList<Place> places = new ArrayList<>();
                    // A null or empty cursor yields an empty list rather than a null result.
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                places.add(new Place(cursor));
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    }
                    result.object = places;
                    return result;
                }
            };
        }

        @Override public void onLoadFinished(final Loader<ObjectAsyncLoader.Result> loader, final ObjectAsyncLoader.Result data) {
            // The previous list is dropped before the new rows are added, so deleted places
            // disappear on reload.
            mPlaces.clear();
            if (data.object != null) {
                mPlaces.addAll((Collection<? extends Place>) data.object);
            }
            addMarkers();
            // The flag is set before moveCamera, so with a known location the camera centers on
            // the user at once; otherwise onLocation does it on the next fix.
            if (mPlaces.size() == 0 && mSelectedPlace == null) {
                mLocationOtpFlag = true;
            }
            moveCamera();
        }

        @Override public void onLoaderReset(final Loader<ObjectAsyncLoader.Result> loader) {

        }
    }

    /**
     * Used only until the first position is known from any source; after that, LocationHelper
     * alone updates the location.
     */
    private GoogleMap.OnMyLocationChangeListener mMapMyLocationListener = new GoogleMap.OnMyLocationChangeListener() {
        @Override public void onMyLocationChange(Location location) {
            if (mCurrentLocation == null && location != null) {
                onLocation(new LatLng(location.getLatitude(), location.getLongitude()));
            }
        }
    };
}
