/*
 * Launches a location or place picker and turns the picked result into a Place handed to a
 * listener. A caller starts a picker with startLocationPicker or startPlacePicker, which launch
 * for a result from the fragment when one was given and otherwise from the activity. The host must
 * forward its onActivityResult here so the request code can be matched. The location picker first
 * tries the Play Services PlacePicker and, after that fails once, uses LocationPickerActivity for
 * the rest of this helper's life.
 */
package com.melranex.places.assist;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.melranex.places.model.Place;
import com.melranex.places.ui.LocationPickerActivity;
import com.melranex.places.ui.PlacePickerActivity;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class LocationPickerHelper {
    /**
     * Each picker has its own request code, and onActivityResult tells the result sources apart by
     * these codes alone.
     */
    public static final int RC_LOCATION_PICKER = 132;
    public static final int RC_LOCATION_PICKER_CUSTOM = 133;
    public static final int RC_PLACE_PICKER = 134;

    /**
     * Starts true and is cleared by the first failure to build or start the PlacePicker intent;
     * nothing sets it back.
     */
    private boolean USE_PICKER_DEFAULT = true;
    private ILocationPickListener mLocationPickListener;
    private final Activity mActivity;
    private final Fragment fragment;

    public LocationPickerHelper(Activity act, ILocationPickListener locationPickListener) {
        this.mActivity = act;
        this.fragment = null;
        this.mLocationPickListener = locationPickListener;
    }

    public LocationPickerHelper(Fragment fragment, ILocationPickListener locationPickListener) {
        this.mActivity = fragment.getActivity();
        this.fragment = fragment;
        this.mLocationPickListener = locationPickListener;
    }

    /**
     * Handle the activity result. Returns true if the request was handled, false otherwise
     * @param requestCode Activity Request code
     * @param resultCode Activity Result code
     * @param data Intent data object
     * @return  true if the result is handled.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both location codes return true whatever the result code, so a cancelled pick is
        // consumed without calling the listener.
        if(requestCode == RC_LOCATION_PICKER || requestCode == RC_LOCATION_PICKER_CUSTOM) {
            LatLng latLng = null;
            String google_id = null, name = null, address = null;

            if (resultCode == Activity.RESULT_OK) {

                if (requestCode == RC_LOCATION_PICKER) {
                    // The PlacePicker result fills id, name, coordinates and address, while the
                    // custom picker supplies only coordinates, so those three fields stay null for
                    // it.
                    com.google.android.gms.location.places.Place place = PlacePicker.getPlace(mActivity, data);
                    google_id = place.getId();
                    name = (String) place.getName();
                    latLng = place.getLatLng();
                    address = (String) place.getAddress();

                } else if(requestCode == RC_LOCATION_PICKER_CUSTOM) {

                    latLng = data.getExtras().getParcelable(LocationPickerActivity.EXTRA_LATLNG);
                }

                if (latLng != null && mLocationPickListener != null) {
                    // The cast picks the constructor that takes a String, since a bare null could
                    // match more than one overload.
                    Place place = new Place((String) null);
                    place.latitude = latLng.latitude;
                    place.longitude = latLng.longitude;
                    place.name = name;
                    place.address = address;
                    place.google_id = google_id;
                    mLocationPickListener.onLocationPicked(requestCode, place);
                }
            }

            return true;

        } else if(requestCode == RC_PLACE_PICKER) {
            if(resultCode == Activity.RESULT_OK) {
                Place place = (Place) data.getSerializableExtra(PlacePickerActivity.EXTRA_PLACE);
                if(place != null && mLocationPickListener != null) {
                    mLocationPickListener.onLocationPicked(requestCode, place);
                }
            }
            return true;
        }

        return false;
    }

    private void startLocationPicker(@Nullable LatLng centerLocation, @Nullable String centerPlaceTitle) {

        if(USE_PICKER_DEFAULT) {
            try {

                PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
                if(centerLocation != null) {
                    // Both corners are the same point, so the bounds have zero size and centre the
                    // picker on that location.
                    LatLngBounds bounds = new LatLngBounds(centerLocation, centerLocation);
                    builder.setLatLngBounds(bounds);
                }
                Intent placeIntent = builder.build(mActivity);
                startActivityForResult(placeIntent, RC_LOCATION_PICKER);

            } catch (Exception e) {
                // The retry passes nulls, so the custom picker opened by this fallback gets
                // neither the centre location nor the title.
                USE_PICKER_DEFAULT = false;
                startLocationPicker(null, null);
            }
        } else {
            startActivityForResult(LocationPickerActivity.getLaunchIntent(mActivity, centerLocation, centerPlaceTitle), RC_LOCATION_PICKER_CUSTOM);
        }
    }

    public void startPlacePicker() {
        startActivityForResult(PlacePickerActivity.getLaunchIntent(mActivity), RC_PLACE_PICKER);
    }

    private void startActivityForResult(Intent intent, int requestCode) {
        // Launching from the fragment routes the result to the fragment's onActivityResult, which
        // must then call this helper.
        if(fragment != null)
            fragment.startActivityForResult(intent, requestCode);
        else
            mActivity.startActivityForResult(intent, requestCode);
    }

    public void startLocationPicker() {
        startLocationPicker(null, null);
    }

    public interface ILocationPickListener {
        void onLocationPicked(int rc, Place place);
    }
}
