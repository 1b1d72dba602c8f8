package com.melranex.places.model;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Place's FenceAlarm object, store GEOFence basic data (currently only radius and level)
 */
public class FenceAlarm implements Serializable {
    /**
     * Fense level default, plain notification
     */
    public static final int LEVEL_NOTIFICATION = 0;
    /**
     * Fense level, heads-up notification
     */
    public static final int LEVEL_HEADSUP = 1;
    /**
     * Quick access to level String description
     */
    public static final String[] LEVELS = new String[]{"Notification", "Notification heads up"};

    public final int radius;
    public final int level;

    /**
     * Create a new fence
     * @param radius alarm radius, meters based number
     * @param level alarm importance level, see LEVELS table
     */
    public FenceAlarm(int radius, int level) {
        this.radius = radius;
        this.level = level;
    }
    /**
     * Create a new fence from a map, as built by toMap()
     * @param map alarm map
     */
    public FenceAlarm(HashMap<String, Object> map) {
        // Values may be any boxed number (Long from the server, Integer from toMap); a missing key
        // throws NullPointerException.
        this.radius = ((Number) map.get("rad")).intValue();
        this.level = ((Number) map.get("lev")).intValue();
    }
    /**
     * Create a new fence from a JSONObject
     * @param json alarm json
     */
    public FenceAlarm(JSONObject json) throws JSONException {
        // "rad" is required and throws JSONException if absent; a missing "lev" defaults to
        // heads-up.
        this.radius = json.getInt("rad");
        this.level = json.optInt("lev", LEVEL_HEADSUP); // by default heads-up
    }

    /**
     * Create a Map PRE JSON presentation of this fence
     * @return map presentation of this fence
     */
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>(2);
        map.put("rad", radius);
        map.put("lev", level);
        return map;
    }
    /**
     * Check if this fence is valid
     * @return true if valid
     */
    public boolean isValid() {
        // A zero or negative radius is invalid; Place drops such fences when loading from a
        // cursor.
        return radius > 0;
    }
}
