/*
 * Keeps the user's chosen distance reference point in default preferences and computes distances
 * from it. store saves the chosen LocationSource id and, under a key specific to that source, a
 * JSON form of the chosen place. getSelectedLocationSource and getSelectedPlace read these values
 * back, and getSelectedLatLng turns them into coordinates. The context must be a BaseActivity,
 * because the source lookup casts it.
 */
package com.melranex.places.assist;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melranex.places.Constants;
import com.melranex.places.data.DbHelper;
import com.melranex.places.model.LocationSource;
import com.melranex.places.model.Place;
import com.melranex.places.ui.BaseActivity;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class DistanceHelper {


    private final String EXTRA_KEY = "ext_keydis";
    private final Context context;

    public DistanceHelper(Context context) {
        this.context = context;
    }

    public void store(int source, Place place) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(Constants.PrefKey.DISTANCE_FROM_ID, source);

        // The key is EXTRA_KEY plus the source id, so source 2 is stored under "ext_keydis2"; each
        // source keeps its own place.
        String key = getExtraKey(source);
        if (place != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                // New-ID places are stored with their name and coordinates inline; other places
                // store only their id and are reloaded from the database on read.
                if (place.isNewID) {
                    jsonObject.put("name", place.name);
                    jsonObject.put("lat", place.latitude);
                    jsonObject.put("lng", place.longitude);
                } else {
                    jsonObject.put("placeId", place.id);
                }
                edit.putString(key, jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // A null place erases that source's saved place, but the source selection above is
            // still written.
            edit.remove(key);
        }
        edit.apply();
    }

    private String getExtraKey(int source) {
        return EXTRA_KEY + source;
    }

    private Place extractPlace(JSONObject object) throws JSONException {
        // The Place constructor sets isNewID from the stored id, and that flag chooses between the
        // inline coordinates and a DbHelper lookup, which may return null.
        Place place = new Place(object.optString("placeId"));
        if (place.isNewID) {
            place.latitude = object.getDouble("lat");
            place.longitude = object.getDouble("lng");
            place.name = object.optString("name");
        } else {
            place = DbHelper.getPlace(context, place.id);
        }
        return place;
    }

    public int distance(LatLng from, Place place) {
        LatLng latLng = place.getLatLng();
        if (from != null && latLng != null) {
            // The result of Utils.distance is truncated to an int; -1 means either point is
            // missing.
            return (int) Utils.distance(from, latLng);
        }
        return -1;
    }

    public LocationSource getSelectedLocationSource() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is passive device location when GPS is on and permission is held, otherwise
        // NONE. A source saved with store always overrides it.
        LocationSource source = (!Utils.isGpsOff(context) && ((BaseActivity) context).hasLocationPermission()) ?
                LocationSource.YOUR_LOCATION_PASSIVE : LocationSource.NONE;
        source = LocationSource.getFrom(prefs.getInt(Constants.PrefKey.DISTANCE_FROM_ID, source.id));
        return source;
    }

    public Place getSelectedPlace(LocationSource source) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String string = prefs.getString(getExtraKey(source.id), null);
        Place place = null;
        // Returns null when nothing is stored for the source or the JSON cannot be parsed, since
        // every exception is swallowed.
        try {
            place = extractPlace(new JSONObject(string));
        } catch (Exception ignored) {
        }
        return place;
    }

    public LatLng getSelectedLatLng(LocationSource source, LatLng latLng) {
        // Device-location sources return the caller's latLng as is. Picked sources use the saved
        // place's coordinates, and every other case returns null.
        if (source == LocationSource.YOUR_LOCATION_ACTIVE || source == LocationSource.YOUR_LOCATION_PASSIVE) {
            return latLng;
        }
        if (source == LocationSource.PICKED_MAP_LOCATION || source == LocationSource.PICKED_PLACE) {
            Place place = getSelectedPlace(source);
            if (place != null && place.hasLatLng()) {
                return place.getLatLng();
            }
        }
        return null;
    }
}
