package com.melranex.places.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Serves the Places and Files tables; the first path segment of a URI is the table name. Every
 * change notifies the table URI, unless the URI carries the query parameter notify=false.
 */
public class PlacesProvider extends ContentProvider {
    static final String PARAM_NOTIFY = "notify";

    private DbHelper mDbHelper;

    @Override
    public boolean onCreate() {
        mDbHelper = new DbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A null or empty projection selects all columns.
        Cursor cursor = mDbHelper.getReadableDatabase().query(getTable(uri), projection, selection,
                selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), getTableUri(uri));
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Replaces an existing row with the same _id.
        long row = mDbHelper.getWritableDatabase().insertWithOnConflict(getTable(uri), null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        if (row == -1) {
            return null;
        }
        notifyChange(uri);
        return Uri.withAppendedPath(getTableUri(uri), values.getAsString("_id"));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mDbHelper.getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDbHelper.getWritableDatabase().update(getTable(uri), values, selection, selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private void notifyChange(Uri uri) {
        if (!"false".equals(uri.getQueryParameter(PARAM_NOTIFY))) {
            getContext().getContentResolver().notifyChange(getTableUri(uri), null);
        }
    }

    private static String getTable(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    private static Uri getTableUri(Uri uri) {
        return Uri.parse("content://" + Tables.AUTHORITY + "/" + getTable(uri));
    }
}
