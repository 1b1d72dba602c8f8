package com.melranex.places.model;

import android.support.annotation.StringRes;

import com.melranex.places.R;

public enum LocationSource {
    /**
     * Fast location request, location most be ready when request, else return invalid location
     */
    YOUR_LOCATION_PASSIVE(1, R.string.location_passive),
    /**
     * Slow location request, location required to be returned
     */
    YOUR_LOCATION_ACTIVE(2, R.string.location_active),
    /**
     * Location rise from picked place, its GPS location
     */
    PICKED_PLACE(3, R.string.location_pick_place),
    /**
     * Location rise from picked map, its camera location
     */
    PICKED_MAP_LOCATION(4, R.string.location_pick_map),
    /**
     * None
     */
    NONE(5, R.string.location_none);

    @StringRes
    public final int nameRes;
    /**
     * Stable numeric id used by getFrom, independent of declaration order.
     */
    public final int id;

    LocationSource(int id, int nameRes) {
        this.nameRes = nameRes;
        this.id = id;
    }

    /**
     * Returns null, not NONE, for an id with no matching constant.
     */
    public static LocationSource getFrom(int id) {
        for (LocationSource s : LocationSource.values()) {
            if (s.id == id) return s;
        }
        return null;
    }
}
