/*
 * Application object that keeps the install timestamp, talks to a companion "shouter" app and
 * caches photo blobs in memory. It checks which shouter package is installed, preferring the pro
 * one, before broadcasting text to it or launching it. Photo bytes live in a static cache keyed by
 * photo id and are filled from a cursor, from the database or by storePhotoBlob. On memory trim
 * the cache is emptied and image files older than three minutes are deleted.
 */
package com.melranex.places;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.widget.Toast;

import com.melranex.places.assist.Utils;
import com.melranex.places.data.DbHelper;
import com.melranex.places.model.Photo;

import java.io.File;

public class PlaceApplication extends Application {

    /**
     * Created with the Application, so it posts to the main thread; openShouter uses it to show
     * its toast.
     */
    private Handler mUIHandler = new Handler();

    public PlaceApplication() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public Handler getUIHandler() {
        return mUIHandler;
    }

    /**
     * -1 means the value has not yet been loaded from preferences.
     */
    private long DOI = -1;

    public long getInstalledTsp() {
        // On the first call the stored value is read with "now" as the default; getting back
        // exactly "now" means nothing was stored, so "now" is saved and becomes the install time.
        // Later calls return the cached field.
        if (DOI == -1) {
            SharedPreferences prference = PreferenceManager.getDefaultSharedPreferences(this);
            long now = System.currentTimeMillis();
            DOI = prference.getLong(Constants.PrefKey.KEY_DOI, now);
            if (DOI == now) {
                prference.edit().putLong(Constants.PrefKey.KEY_DOI, now).apply();
            }
        }
        return DOI;
    }

    /**
     * Does nothing for empty text or when no shouter app is installed; otherwise it broadcasts to
     * that package only, with this app's package name under "pnsrc" and the text under "t".
     */
    public void read(String what) {
        if (TextUtils.isEmpty(what)) {
            return;
        }
        String packageName = getShoutPackage();
        if (packageName != null) {
            Intent readIntent = new Intent("com.melranex.shout");
            readIntent.setPackage(packageName);
            readIntent.putExtra("pnsrc", getPackageName());
            readIntent.putExtra("t", what);
            sendBroadcast(readIntent);
        }
    }

    /**
     * Tries the pro package first and falls back to the regular one; returns null when neither is
     * installed.
     */
    public String getShoutPackage() {
        String packageName = null;
        try {
            getPackageManager().getApplicationInfo(AppConstants.PN_SHOUTER_PRO, 0);
            packageName = AppConstants.PN_SHOUTER_PRO;
        } catch (PackageManager.NameNotFoundException e) {
            try {
                getPackageManager().getApplicationInfo(AppConstants.PN_SHOUTER, 0);
                packageName = AppConstants.PN_SHOUTER;
            } catch (PackageManager.NameNotFoundException e1) {

            }
        }
        return packageName;
    }

    public static PlaceApplication getInstance(Context context) {
        return ((PlaceApplication) context.getApplicationContext());
    }

    public boolean isShouterLinked() {
        return getShoutPackage() != null;
    }

    public void openShouter() {
        String packageName = getShoutPackage();
        if (packageName == null) {
            return;
        }
        // Versions below 33 only get a toast; the launch below still goes ahead.
        if (Utils.getVersionCode(this, packageName) < 33) {
            getUIHandler().post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PlaceApplication.this, "Feature requires Shouter 3.2, Update on the way", Toast.LENGTH_LONG).show();
                }
            });
        }
        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.putExtra("section", "enlocsht");
            startActivity(intent);
        }
    }

    /**
     * Static, so all callers in the process share it; entries persist until trimmed, overwritten
     * or removed.
     */
    private static final LongSparseArray<byte[]> mPhotoBlobCache = new LongSparseArray<>();

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        mPhotoBlobCache.clear();
        // 3 * 60000 ms, so only cached image files modified more than 180000 ms ago are deleted.
        clearCache(3 * Constants.TIME.MINUTE);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Handled like the most severe trim level, so both the blob cache and old image files are
        // cleared.
        onTrimMemory(TRIM_MEMORY_RUNNING_CRITICAL);
    }

    /**
     * On a cache miss, reads the "data" column from the cursor's current row and caches it; with
     * no cursor a miss returns null.
     */
    public static byte[] getPhotoBlob(long id, Cursor cursor) {
        byte[] data = mPhotoBlobCache.get(id);
        if (data == null && cursor != null) {
            data = cursor.getBlob(cursor.getColumnIndex("data"));
            mPhotoBlobCache.put(id, data);
        }
        return data;
    }

    /**
     * On a cache miss, loads the photo through DbHelper and caches its bytes; returns null if no
     * photo is found.
     */
    public static byte[] getPhotoBlob(long id, Context context) {
        byte[] data = mPhotoBlobCache.get(id);
        if (data == null && context != null) {
            Photo photo = DbHelper.getPhoto(context, id);
            if (photo != null) {
                data = photo.data;
                mPhotoBlobCache.put(id, data);
            }
        }
        return data;
    }

    /**
     * Passing null evicts the id rather than storing an empty entry.
     */
    public static void storePhotoBlob(long id, byte[] data) {
        if (data == null) {
            mPhotoBlobCache.remove(id);
        } else {
            mPhotoBlobCache.put(id, data);
        }
    }

    /**
     * Deletes only top-level files in the image cache dir whose age, now minus lastModified,
     * exceeds olderThan. Any exception stops the sweep silently.
     */
    public void clearCache(long olderThan) {
        try {
            File dir = Constants.Paths.getImageCacheDir(PlaceApplication.this);
            if (dir != null && dir.isDirectory() && dir.exists()) {
                long now = System.currentTimeMillis();
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (now - file.lastModified() > olderThan) {
                            file.delete();
                        }
                    }
                }
            }
        } catch (Exception ignored) {

        }
    }
}
