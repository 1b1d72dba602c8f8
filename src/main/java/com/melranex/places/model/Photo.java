/*
 * Holds one photo record of a place: id, owning place id, content type, optional image bytes, text
 * metadata, status and sync flag. It is built either as a new photo for a place or from a database
 * cursor row. Two photos are equal when their ids match.
 */
package com.melranex.places.model;

import android.database.Cursor;

import com.melranex.places.PlaceApplication;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to hold photo info
 */
public class Photo implements Serializable {
    public static final String CONTENT_IMAGE = "image/jpg";

    public final long id;
    public final String place_id;
    public final String content_type;
    public final boolean isNewData;
    public final HashMap<String, String> metadata = new HashMap<>(3);
    public byte[] data;

    public String place_name;

    public int status;
    public boolean isSynced;

    /**
     * Create new Photo with no image data.
     *
     * @param id ID of expected image
     * @param placeID Place owner ID
     */
    public Photo(long id, String placeID) {
        this.place_id = placeID;
        this.content_type = CONTENT_IMAGE;
        // An id of -1 marks a new photo, which takes the current time in milliseconds as its id.
        this.isNewData = id == -1;
        this.id = this.isNewData ? System.currentTimeMillis() : id;
    }

    public Photo(Cursor cursor, boolean noData) {
        isNewData = false;
        id = cursor.getLong(cursor.getColumnIndex("_id"));
        place_id = cursor.getString(cursor.getColumnIndex("place_id"));
        content_type = cursor.getString(cursor.getColumnIndex("type"));
        // With noData the blob is not read and data stays null.
        if (!noData) {
            data = PlaceApplication.getPhotoBlob(id, cursor);
        }

        String m = cursor.getString(cursor.getColumnIndex("metadata"));
        // If the metadata column fails to parse, the error is logged and the map stays empty or
        // keeps only the keys read before the failure.
        try {
            JSONObject meta = new JSONObject(m);
            for (Iterator<String> iterator = meta.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                metadata.put(key, meta.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        status = cursor.getInt(cursor.getColumnIndex("status"));
        isSynced = cursor.getInt(cursor.getColumnIndex("synced")) == 1;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof Photo && ((Photo) o).id == this.id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int the same way Long.hashCode does, so it agrees with
        // equals.
        return (int) (id ^ (id >>> 32));
    }
}
