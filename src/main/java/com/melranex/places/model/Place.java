package com.melranex.places.model;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.melranex.places.assist.InAppHelper;
import com.melranex.places.data.DbHelper;
import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Store each place basic Data, name, address, location, photos, contacts and alarm
 */
public class Place implements Serializable {
    /**
     * Sentinel far outside valid latitude and longitude ranges, marking an unset coordinate.
     */
    public static final double LATLNG_INVALID = -1000;
    public final String id;
    public String google_id;
    public boolean isNewID;
    public int status;

    public double latitude = LATLNG_INVALID;
    public double longitude = LATLNG_INVALID;

    public long lastModified = -1;
    public int category_type;
    public String name;
    public String description;
    public String address;
    public String landmark;
    public boolean isSynced;
    public boolean isTrashed;

    private final List<Contact> contacts = new ArrayList<>(3);
    private FenceAlarm fenceAlarm;
    /**
     * Three photo slots holding photo ids; -1 marks an empty slot.
     */
    public final long[] photosIndex = new long[]{-1, -1, -1};

    /**
     * Create Place object from an existing database id, or a new one if the id is empty
     *
     * @param placeID exsisting Place database ID
     */
    public Place(String placeID) {
        this.isNewID = TextUtils.isEmpty(placeID);
        // An empty id means a new place, which gets the current time in milliseconds as its id.
        this.id = isNewID ? String.valueOf(System.currentTimeMillis()) : placeID;
    }

    /**
     * Create a new Place object from a Database cursor
     *
     * @param cursor database cursor
     */
    public Place(Cursor cursor) {
        id = cursor.getString(cursor.getColumnIndex("_id"));
        google_id = cursor.getString(cursor.getColumnIndex("google_id"));
        isNewID = false;
        latitude = cursor.getDouble(cursor.getColumnIndex("lat"));
        longitude = cursor.getDouble(cursor.getColumnIndex("lng"));
        status = cursor.getInt(cursor.getColumnIndex("status"));
        lastModified = cursor.getLong(cursor.getColumnIndex("lmtsp"));
        category_type = cursor.getInt(cursor.getColumnIndex("cat_id"));
        name = cursor.getString(cursor.getColumnIndex("name"));
        description = cursor.getString(cursor.getColumnIndex("desc"));
        address = cursor.getString(cursor.getColumnIndex("adrs"));
        landmark = cursor.getString(cursor.getColumnIndex("landmark"));
        isSynced = cursor.getInt(cursor.getColumnIndex("synced")) == 1;
        isTrashed = cursor.getInt(cursor.getColumnIndex("trashed")) == 1;

        //get contacts
        try {
            // Contacts, fence and photos are parsed in separate try blocks, so a bad value in one
            // column does not lose the others.
            if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("contacts")))) {
                contacts.addAll(extractContactsFromJson(new JSONObject(cursor.getString(cursor.getColumnIndex("contacts")))));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //get alarm
        try {
            String raw = cursor.getString(cursor.getColumnIndex("fence"));
            if (!TextUtils.isEmpty(raw)) {
                FenceAlarm f = new FenceAlarm(new JSONObject(raw));
                // A fence with radius zero or less is dropped, so after a cursor load getAlarm
                // returns only valid fences or null.
                fenceAlarm = !f.isValid() ? null : f;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //get photos
        try {
            String imgs = cursor.getString(cursor.getColumnIndex("imgs"));
            if (!TextUtils.isEmpty(imgs)) {
                JSONArray arr = new JSONArray(imgs);
                for (int i = 0; i < photosIndex.length; i++) {
                    try {
                        // Slots past the end of the array, or non-numeric entries, become -1.
                        // Entries beyond three are ignored.
                        photosIndex[i] = arr.getLong(i);
                    } catch (Exception e) {
                        photosIndex[i] = -1;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Each key is a contact id. Entries whose value is not a JSON object are skipped without
     * logging.
     */
    private List<Contact> extractContactsFromJson(JSONObject contacts) {
        List<Contact> list = new ArrayList<>();
        for (Iterator<String> iterator = contacts.keys(); iterator.hasNext(); ) {
            String id = iterator.next();
            try {
                JSONObject o = (JSONObject) contacts.get(id);
                Contact contact = new Contact(id);
                contact.extractFromJson(o);
                list.add(contact);
            } catch (Exception e) {
            }
        }
        return list;
    }

    /**
     * Check if this place is equals by its id field
     *
     * @param o second object to compare
     * @return true if place objects have same id
     */
    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof Place && ((Place) o).id.equals(this.id);
    }

    /**
     * Build and return a map presentation of this place
     *
     * @return map presentation of this place
     */
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("lmtsp", lastModified);
        map.put("name", name);
        // Stored as long because extractFromMap unboxes "cat_id" through Long.
        map.put("cat_id", (long) category_type);
        map.put("lat", latitude);
        map.put("lng", longitude);
        map.put("trashed", isTrashed);

        List<Long> photos = new ArrayList<>(photosIndex.length);
        for (int i = 0; i < photosIndex.length; i++) {
            photos.add(i, photosIndex[i]);
        }
        // All three slots are written, empty ones as -1, so slot positions survive a round trip.
        map.put("imgs", photos);

        if (!TextUtils.isEmpty(description)) {
            map.put("desc", description);
        }
        if (!TextUtils.isEmpty(address)) {
            map.put("adrs", address);
        }
        if (!TextUtils.isEmpty(landmark)) {
            map.put("landmark", landmark);
        }
        if (contacts.size() > 0) {
            map.put("contacts", getContactsMap());
        }
        if (fenceAlarm != null) {
            map.put("fence", fenceAlarm.toMap());
        }
        // Written even when null, unlike the optional text fields above.
        map.put("google_id", google_id);
        return map;
    }

    /**
     * Build and return contacts map presentation, this collection can be empty but never null
     *
     * @return place's contacts as map
     */
    public HashMap<String, HashMap<String, Object>> getContactsMap() {
        // The result is empty, never null, when there are no contacts.
        HashMap<String, HashMap<String, Object>> map = new HashMap<>(contacts == null || contacts.size() == 0 ? 0 : contacts.size());
        if (contacts != null) {
            for (Contact c : contacts) {
                map.put(c.id, c.toMap());
            }
        }
        return map;
    }

    /**
     * Load place's contacts from map
     *
     * @param map contacts as map, Booked by: should @See{public HashMap<String, HashMap<String, Object>> getContactsMap()}
     */
    public void extractContacts(HashMap<String, HashMap<String, Object>> map) {
        // Replaces rather than merges; a null map leaves the place with no contacts.
        contacts.clear();
        if (map != null) {
            for (Map.Entry<String, HashMap<String, Object>> e : map.entrySet()) {
                Contact contact = new Contact(e.getKey());
                contact.extractFromMap(e.getValue());
                contacts.add(contact);
            }
        }
    }

    /**
     * Load place details from map
     *
     * @param map place map, Booked by: should @See{public HashMap<String, Object> toMap()}
     */
    public void extractFromMap(HashMap<String, Object> map) {
        // "lmtsp", "cat_id" and "trashed" are required; a missing one throws NullPointerException
        // on unboxing.
        lastModified = (Long) map.get("lmtsp");
        name = (String) map.get("name");
        try {
            // A missing or non-number coordinate resets both coordinates to LATLNG_INVALID, even
            // if the other one was valid.
            latitude = ((Number) map.get("lat")).doubleValue();
            longitude = ((Number) map.get("lng")).doubleValue();
        } catch (Exception e) {
            latitude = LATLNG_INVALID;
            longitude = LATLNG_INVALID;
        }
        category_type = (int) (long) (Long) map.get("cat_id");
        isTrashed = (Boolean) map.get("trashed");
        description = (String) map.get("desc");
        address = (String) map.get("adrs");
        landmark = (String) map.get("landmark");
        extractContacts((HashMap<String, HashMap<String, Object>>) map.get("contacts"));

        HashMap<String, Object> m = (HashMap<String, Object>) map.get("fence");
        // The fence map goes to FenceAlarm, which takes Long or Integer values.
        fenceAlarm = m == null ? null : new FenceAlarm(m);

        ArrayList<Long> photos = (ArrayList<Long>) map.get("imgs");
        // An absent "imgs" keeps the current slots; a shorter list fills the remaining slots with
        // -1.
        if (photos != null) {
            for (int i = 0; i < photosIndex.length; i++) {
                try {
                    photosIndex[i] = photos.get(i);
                } catch (Exception e) {
                    photosIndex[i] = -1;
                }
            }
        }
        google_id = (String) map.get("google_id");
    }

    /**
     * Check if this place has valid latlng and return it as object
     */
    public LatLng getLatLng() {
        return hasLatLng() ? new LatLng(latitude, longitude) : null;
    }

    /**
     * Build a Google Maps url for this place's location, followed by the place name
     *
     * @return map url text
     */
    public String getMapUrl() {
        return "http://maps.google.com/maps?q=loc:" + latitude + "," + longitude + " \n(" + name + ")";
    }

    /**
     * Return this place category object
     *
     * @return Category stored by category_type field
     */
    public Category getCategory() {
        return CategoryFactory.get(category_type);
    }

    /**
     * List of this place's contacts, NEVER null, but can be with no elements!
     *
     * @return place's contacts
     */
    public List<Contact> getContacts() {
        // Returns the live list, so changes made by the caller change this place.
        return contacts;
    }

    /**
     * Ser place's contacts from a given list
     */
    public void setContacts(List<Contact> list) {
        contacts.clear();
        if (list != null) {
            contacts.addAll(list);
        }
    }

    /**
     * Check place's public flags, if place hold a valid alarm
     */
    public boolean hasAlarm() {
        // Trashed places never report an alarm, even with a fence stored.
        return hasLatLng() && fenceAlarm != null && !isTrashed;
    }

    /**
     * Check if this place has a valid latlng
     *
     * @return return true if it has
     */
    public boolean hasLatLng() {
        // Both coordinates must differ from the sentinel.
        return latitude != LATLNG_INVALID && longitude != LATLNG_INVALID;
    }

    /**
     * Save an fence alerts over place object
     *
     * @return 0 for Success fer new alert
     * -1 if fence limit is reached ; -2 if no more free fences
     */
    public int saveAlarm(Context context, FenceAlarm alarm) {
        // A null alarm clears the fence and saves without any limit check, always returning 0.
        if (alarm != null) {
            int size = DbHelper.getGeoFenceCount(context);
            // Hard cap of 50 fences; a fourth and later fence needs in-app feature 3. With 3
            // fences and no purchase this returns -2; at 50 it returns -1 even when purchased.
            if (size >= 50 || size >= 3 && !InAppHelper.isFeaturePurchased(3)) {
                return size >= 50 ? -1 : -2;
            }
            fenceAlarm = alarm;
            // The place is saved only when the alarm is accepted; a rejected alarm leaves
            // fenceAlarm unchanged.
            DbHelper.addOrUpdatePlace(context, this);
            return 0;
        } else {
            //clear
            fenceAlarm = null;
            DbHelper.addOrUpdatePlace(context, this);
            return 0;
        }
    }

    /**
     * get place's alarm, can be null
     *
     * @return FenceAlarm
     */
    public FenceAlarm getAlarm() {
        return fenceAlarm;
    }

    /**
     * Replaces all slots; a null array or one shorter than three clears every slot. Returns the
     * replaced ids, with -1 where a slot is unchanged. For example, old {5,-1,7} with new
     * {5,8,null} gives slots {5,8,-1} and returns {-1,-1,7}.
     */
    public long[] setPhotos(Photo[] photos) {
        boolean clearAll = photos == null || photos.length < 3;
        long[] delete = new long[photosIndex.length];
        for (int i = 0; i < photosIndex.length; i++) {
            Photo p = clearAll ? null : photos[i];
            long id = p == null ? -1 : p.id;
            long oldID = photosIndex[i];
            if (oldID != id) {
                photosIndex[i] = id;
                delete[i] = oldID;
            } else {
                delete[i] = -1;
            }
        }
        return delete;
    }

    /**
     * Passing -1 returns true whenever any slot is empty.
     */
    public boolean containPhoto(long id) {
        for (long l : photosIndex) {
            if (l == id) return true;
        }
        return false;
    }

    public boolean hasPhotos() {
        for (long l : photosIndex) {
            if (l != -1) return true;
        }
        return false;
    }
}
