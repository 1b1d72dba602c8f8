/*
 * Holds app-wide constants: intent extra keys, build flags, path names, SQL keyword fragments,
 * item status codes, millisecond time spans, view holder modes and preference keys. It also
 * provides distance unit helpers that read the user's unit setting and convert between meters,
 * kilometers and miles.
 */
package com.melranex.places;

import android.content.Context;
import android.os.Environment;

import com.melranex.places.ui.SettingsFragment;

import java.io.File;

public class Constants {

    public static final String PN = "com.melranex.places";

    public static final String EXTRA_PLACE = "ext_place";
    public static final String EXTRA_MENU_ACTION_FLAG = "ext_meacfl";
    public static final String EXTRA_FROM_ANOTHER_UISTATE = "ext_faui";
    public static final boolean DEBUG = false;
    public static final boolean MOCK_PRO = false;
    /**
     * True whenever the build type name contains "release", so any build type with that substring
     * counts.
     */
    public static final boolean IS_SIGNED = BuildConfig.BUILD_TYPE.contains("release");

    public interface SConstants {
        String GLOBAL = "global";
        String DATA = "data";
        /**
         * Evaluates to "/data/"; DIR_GLOBAL follows the same pattern as "/global/".
         */
        String DIR_DATA = "/" + DATA + "/";
        String DIR_GLOBAL = "/" + GLOBAL + "/";
    }

    /**
     * Each keyword is padded with spaces on both sides so it can be concatenated between clause
     * parts without extra spacing.
     */
    public interface Qb {
        String LIKE = " LIKE ";
        String AND = " AND ";
        String OR = " OR ";
        String BETWEEN = " BETWEEN ";
        String UNION_ALL = " UNION ALL ";
        String GROUPBY = " GROUP BY ";
        String LIMIT = " LIMIT ";
    }

    public static class Paths {

        /**
         * Computed once, when Paths is first loaded, from the external storage root.
         */
        public static String PLACEBOOK_IMAGES = Environment.getExternalStorageDirectory() + "/PlaceBook/";

        public static File getImageCacheDir(Context context) {
            return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        }
    }

    public static class DISTANCE_UNITS {
        public static final String[] UNITS = {"KM", "MILE"};
        public static final String[] DISPLAY_UNITS = {"km", "mi"};

        /**
         * These indexes line up with UNITS and DISPLAY_UNITS, so MILE selects "MILE" and "mi".
         */
        public final static int KM = 0;
        public final static int MILE = 1;

        /**
         * Any stored setting other than MILE, including unknown values, maps to KM.
         */
        public static int getUnit(Context context) {
            if (SettingsFragment.getDistanceUnit(context) == MILE) {
                return MILE;
            }
            return KM;
        }

        public static int convertKmToMile(int distance) {
            // The result is truncated: 10 km gives 6.214, returned as 6.
            return (int) (distance * 0.6214f);
        }

        public static float getBaseFromMeter(int units, int meters) {
            // Divides by 1609 for MILE and 1000 otherwise; 2500 meters in MILE gives about 1.55.
            return meters / (float) (units == MILE ? 1609 : 1000);
        }

        public static int getDistanceInMeter(int units, float distance) {
            // Inverse of getBaseFromMeter, truncated to whole meters: 1.5 miles gives 2413.5,
            // returned as 2413.
            return (int) (distance * (units == MILE ? 1609 : 1000));
        }
    }

    public interface Status {
        int ADDED = 0;
        int MODIFIED = 1;
        int DELETED = 2;
        int NONE = 3;
    }

    public interface TIME {
        long MINUTE = 60 * 1000;
        long HOUR = 3600 * 1000;
        /**
         * 24 hours, or 86400000 ms; all TIME values are milliseconds.
         */
        long DAY = 24 * HOUR;
    }

    public interface PlaceViewHolderModes {
        int MODE_NORMAL = 0;
        int MODE_TRASH = 1;
        int MODE_SELECTION = 2;
    }

    public interface PrefKey {
        String REGISTERED_GEOFENCES = "reggfapp";
        String REGISTERED_GEOFENCES_TSP = "reggftsp";
        String VERSION_OT_TASK = "versottask";
        String UP_SERVER_TSP = "up_ser_tsp";
        String UP_UPDATED_TSP = "up_upd_tsp";
        String KEY_DOI = "doitsp";
        String DONTSHOW_INTRO_ = "dnd_intr_2";
        String DISTANCE_FROM_ID = "dist_frm_id";
        String SKUS_PURCHASED = "skus_purchased";
        String PK_WHATSNEW = "pkwhatsnew";
        String CATEGORY_ORDER = "cat_order";
    }
}
