package com.melranex.places.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.melranex.places.Constants;
import com.melranex.places.model.FenceAlarm;
import com.melranex.places.model.Photo;
import com.melranex.places.model.Place;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Opens the database behind PlacesProvider, and holds the static helpers through which the app
 * reads and writes places and photos.
 */
public class DbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "places.db";
    private static final int DB_VERSION = 1;

    DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + Tables.Places.NAME + " (_id TEXT PRIMARY KEY, google_id TEXT, "
                + "lat REAL, lng REAL, status INTEGER, lmtsp INTEGER, cat_id INTEGER, name TEXT, "
                + "desc TEXT, adrs TEXT, landmark TEXT, synced INTEGER, trashed INTEGER, "
                + "contacts TEXT, fence TEXT, imgs TEXT)");
        db.execSQL("CREATE TABLE " + Tables.Files.NAME + " (_id INTEGER PRIMARY KEY, place_id TEXT, "
                + "type TEXT, data BLOB, metadata TEXT NOT NULL DEFAULT '{}', status INTEGER, "
                + "synced INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Places with an alarm, counted as GeoFenceHelper registers them.
     */
    public static int getGeoFenceCount(Context context) {
        return count(context, "status != ? AND trashed = 0 AND lat != -1000 AND lng != -1000 AND fence IS NOT NULL");
    }

    /**
     * Places kept on this device, trashed ones included.
     */
    public static int getPlaceCount(Context context) {
        return count(context, "status != ?");
    }

    private static int count(Context context, String selection) {
        Cursor cursor = context.getContentResolver().query(Tables.Places.CONTENT_URI,
                new String[]{"_id"}, selection, new String[]{String.valueOf(Constants.Status.DELETED)}, null);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    public static Place getPlace(Context context, String id) {
        Cursor cursor = context.getContentResolver().query(Tables.Places.CONTENT_URI, null,
                "_id = ?", new String[]{id}, null);
        Place place = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                place = new Place(cursor);
            }
            cursor.close();
        }
        return place;
    }

    /**
     * Saves a local edit: lmtsp now, status ADDED when the place has no row yet or MODIFIED, and
     * not synced. Its picks that are not saved and that it does not list (removed or replaced in
     * the form) are dropped, so they cannot take a slot in getPhotos afterwards.
     */
    public static void addOrUpdatePlace(Context context, Place place) {
        markEdited(context, place);
        StringBuilder selection = new StringBuilder("place_id = ? AND status = ? AND synced = 0");
        List<String> args = new ArrayList<>(Arrays.asList(place.id, String.valueOf(Constants.Status.ADDED)));
        for (long id : place.photosIndex) {
            selection.append(" AND _id != ?");
            args.add(String.valueOf(id));
        }
        context.getContentResolver().delete(Tables.Files.CONTENT_URI, selection.toString(),
                args.toArray(new String[args.size()]));
        savePlaceToDb(context, place, true);
    }

    /**
     * Stores the place as it is. Without notifyNow the observers are not told; the caller notifies
     * them later.
     */
    public static void savePlaceToDb(Context context, Place place, boolean notifyNow) {
        ContentValues values = new ContentValues();
        values.put("_id", place.id);
        values.put("google_id", place.google_id);
        values.put("lat", place.latitude);
        values.put("lng", place.longitude);
        values.put("status", place.status);
        values.put("lmtsp", place.lastModified);
        values.put("cat_id", place.category_type);
        values.put("name", place.name);
        values.put("desc", place.description);
        values.put("adrs", place.address);
        values.put("landmark", place.landmark);
        values.put("synced", place.isSynced ? 1 : 0);
        values.put("trashed", place.isTrashed ? 1 : 0);
        values.put("contacts", place.getContacts().isEmpty() ? null : new JSONObject(place.getContactsMap()).toString());
        FenceAlarm alarm = place.getAlarm();
        values.put("fence", alarm == null ? null : new JSONObject(alarm.toMap()).toString());
        JSONArray imgs = new JSONArray();
        for (long id : place.photosIndex) {
            imgs.put(id);
        }
        values.put("imgs", imgs.toString());
        Uri uri = notifyNow ? Tables.Places.CONTENT_URI : Tables.Places.CONTENT_URI.buildUpon()
                .appendQueryParameter(PlacesProvider.PARAM_NOTIFY, "false").build();
        context.getContentResolver().insert(uri, values);
    }

    private static void markEdited(Context context, Place place) {
        Cursor cursor = context.getContentResolver().query(Tables.Places.CONTENT_URI,
                new String[]{"_id"}, "_id = ?", new String[]{place.id}, null);
        boolean exists = false;
        if (cursor != null) {
            exists = cursor.moveToFirst();
            cursor.close();
        }
        place.status = exists ? Constants.Status.MODIFIED : Constants.Status.ADDED;
        place.lastModified = System.currentTimeMillis();
        place.isSynced = false;
    }

    public static void moveToTrash(Context context, Place place) {
        ContentValues values = new ContentValues();
        values.put("trashed", 1);
        values.put("status", Constants.Status.MODIFIED);
        values.put("synced", 0);
        values.put("lmtsp", System.currentTimeMillis());
        context.getContentResolver().update(Tables.Places.CONTENT_URI, values, "_id = ?", new String[]{place.id});
    }

    /**
     * Marks every trashed place DELETED; lists hide it and the next sync removes it from the server,
     * whose remove event then deletes the row.
     */
    public static void deleteAllTrashPermanently(Context context) {
        deleteTrash(context, "trashed = ?", new String[]{"1"});
    }

    /**
     * Does for one trashed place what deleteAllTrashPermanently does for all.
     */
    public static void deleteTrashPermanently(Context context, Place place) {
        deleteTrash(context, "_id = ? AND trashed = ?", new String[]{place.id, "1"});
    }

    private static void deleteTrash(Context context, String selection, String[] args) {
        ContentValues values = new ContentValues();
        values.put("status", Constants.Status.DELETED);
        values.put("synced", 0);
        context.getContentResolver().update(Tables.Places.CONTENT_URI, values, selection, args);
    }

    /**
     * Clears the photo's slot in its place and saves the place as a local edit.
     */
    public static void removeLinkedPhoto(Context context, Photo photo, boolean notifyNow) {
        Place place = getPlace(context, photo.place_id);
        if (place == null) {
            return;
        }
        for (int i = 0; i < place.photosIndex.length; i++) {
            if (place.photosIndex[i] == photo.id) {
                place.photosIndex[i] = -1;
            }
        }
        markEdited(context, place);
        savePlaceToDb(context, place, notifyNow);
    }

    /**
     * Inserts or replaces the photo row. A synced photo (just downloaded) is stored as NONE, a new
     * local one as ADDED.
     */
    public static void addPhoto(Context context, Photo photo, boolean synced) {
        ContentValues values = new ContentValues();
        values.put("_id", photo.id);
        values.put("place_id", photo.place_id);
        values.put("type", photo.content_type);
        values.put("data", photo.data);
        values.put("metadata", new JSONObject(photo.metadata).toString());
        values.put("status", synced ? Constants.Status.NONE : Constants.Status.ADDED);
        values.put("synced", synced ? 1 : 0);
        context.getContentResolver().insert(Tables.Files.CONTENT_URI, values);
    }

    public static Photo getPhoto(Context context, long id) {
        Cursor cursor = context.getContentResolver().query(Tables.Files.CONTENT_URI, null,
                "_id = ?", new String[]{String.valueOf(id)}, null);
        Photo photo = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                photo = new Photo(cursor, false);
            }
            cursor.close();
        }
        return photo;
    }

    /**
     * One entry per slot, null for an empty one. A listed id with no local row gets a Photo without
     * data, to be downloaded. A photo added but not saved yet (ADDED and not synced, not listed)
     * takes the slot named in its metadata, so an edit screen keeps it across reloads.
     */
    public static Photo[] getPhotos(Context context, Place place) {
        Photo[] listed = new Photo[place.photosIndex.length];
        Photo[] added = new Photo[place.photosIndex.length];
        Cursor cursor = context.getContentResolver().query(Tables.Files.CONTENT_URI, null,
                "place_id = ?", new String[]{place.id}, "_id");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Photo photo = new Photo(cursor, false);
                    int slot = indexOf(place.photosIndex, photo.id);
                    if (slot != -1) {
                        listed[slot] = photo;
                    } else if (photo.status == Constants.Status.ADDED && !photo.isSynced) {
                        try {
                            slot = Integer.parseInt(photo.metadata.get("slot"));
                            if (slot >= 0 && slot < added.length) {
                                added[slot] = photo;
                            }
                        } catch (NumberFormatException ignored) {
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        Photo[] photos = new Photo[place.photosIndex.length];
        for (int i = 0; i < photos.length; i++) {
            long id = place.photosIndex[i];
            if (added[i] != null) {
                photos[i] = added[i];
            } else if (listed[i] != null) {
                photos[i] = listed[i];
            } else if (id != -1) {
                photos[i] = new Photo(id, place.id);
            }
        }
        return photos;
    }

    private static int indexOf(long[] ids, long id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * With now the row is deleted; otherwise it is marked DELETED and unsynced, so the next sync
     * deletes the server copy and the row.
     */
    public static void deletePhoto(Context context, long id, boolean now) {
        String[] args = new String[]{String.valueOf(id)};
        if (now) {
            context.getContentResolver().delete(Tables.Files.CONTENT_URI, "_id = ?", args);
        } else {
            ContentValues values = new ContentValues();
            values.put("status", Constants.Status.DELETED);
            values.put("synced", 0);
            context.getContentResolver().update(Tables.Files.CONTENT_URI, values, "_id = ?", args);
        }
    }

    public static void deleteFileCache(Context context, String placeId) {
        context.getContentResolver().delete(Tables.Files.CONTENT_URI, "place_id = ?", new String[]{placeId});
    }

    public static void deleteFileCache(Context context, Collection<Photo> photos) {
        for (Photo photo : photos) {
            context.getContentResolver().delete(Tables.Files.CONTENT_URI, "_id = ?",
                    new String[]{String.valueOf(photo.id)});
        }
    }
}
