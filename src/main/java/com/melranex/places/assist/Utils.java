/*
 * Static helpers shared across the app: reading an installed package's version, building styled
 * changelog and what's-new text, tinting and loading size-limited bitmaps, checking network and
 * location providers, running work off the main thread, and estimating distances. getChangelog
 * puts getWhatsNew's block first, and getWhatsNew takes its heading from getVersion for the app's
 * own package. getBitmap opens the image twice, once to read only its bounds and once to decode
 * it, and returns null on any exception. The class keeps no mutable state; its only fields are
 * constants fixed when the class loads.
 */
package com.melranex.places.assist;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ImageView;

import com.melranex.places.R;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

@SuppressWarnings({"unused", "SpellCheckingInspection"})
public class Utils {

    static final String PN_PRO = "com.melranex.proshouter";

    // These are set once from the running SDK level: true on Lollipop or newer, on Marshmallow or
    // newer, and on KitKat or newer, in that order.
    public static final boolean isL = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    public static final boolean isM = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    public static final boolean isK = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

    // Returns the package's version name, or null when no package of that name is installed.
    public static String getVersion(Context context, String pkg) {
        try {
            return context.getPackageManager().getPackageInfo(pkg, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    // Unlike getVersion, any failure here yields 0 rather than null.
    public static int getVersionCode(Context context, String pkg) {
        try {
            return context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    // Formats each coordinate with six decimals on its own line, so latitude 1.5 and longitude 2
    // give "lat : 1.500000" and "lng : 2.000000"; the default locale decides the decimal
    // separator.
    public static CharSequence toLatLngString(LatLng location) {
        StringBuilder sb = new StringBuilder();
        sb.append("lat : ").append(String.format("%1.6f", location.latitude));
        sb.append("\n");
        sb.append("lng : ").append(String.format("%1.6f", location.longitude));
        return sb;
    }

    public static CharSequence getChangelog(Context context) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(getWhatsNew(context)).append("\n");
        String[] changelogs = context.getResources().getStringArray(R.array.changelog);
        for (String log : changelogs) {
            // Each entry is split on '|': the first part becomes a bold heading at 1.25 times size
            // and every later non-blank part a " - " bullet, so "2.0|Fix A| |Fix B" gives heading
            // "2.0", then bullets for Fix A and Fix B, then a blank line.
            String[] items = log.split("\\|");
            // The span start is taken before appending so the styles cover only this heading and
            // not earlier text.
            int len = sb.length();
            sb.append(items[0]);
            sb.setSpan(new RelativeSizeSpan(1.25f), len, sb.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), len, sb.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append("\n");
            for (int i = 1, count = items.length; i < count; i++) {
                if (items[i] == null || items[i].trim().isEmpty()) {
                    continue;
                }
                sb.append(" - ");
                sb.append(items[i]);
                sb.append("\n");
            }
            sb.append("\n");
        }
        return sb;
    }

    // Builds the current version name as a bold heading, followed by one " - " bullet for each
    // non-blank '|'-separated part of the what's-new string.
    public static CharSequence getWhatsNew(Context context) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        int len = sb.length();
        sb.append(getVersion(context, context.getPackageName()));
        sb.setSpan(new RelativeSizeSpan(1.25f), len, sb.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), len, sb.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append("\n");
        String[] msgArray = context.getString(R.string.whats_new).split("\\|");
        int count = msgArray.length;
        // The discount bullet comes before the regular items and appears only while the clock is
        // before this fixed instant and InAppHelper.isProUser() is false.
        if (System.currentTimeMillis() < 1525046400000L && !InAppHelper.isProUser()) {
            sb.append(" - ").append("Limited period discount").append("\n");
        }
        for (int i = 0; i < count; i++) {
            if (msgArray[i] == null || msgArray[i].trim().isEmpty()) {
                continue;
            }
            sb.append(" - ");
            sb.append(msgArray[i]);
            sb.append("\n");
        }
        return sb;
    }

    // Returns a new bitmap of the same size in which every pixel takes the given color but keeps
    // the source pixel's alpha, giving a one-color silhouette; the source is left unchanged.
    public static Bitmap createColoredBitmap(Bitmap src, int color) {
        Bitmap result = src.copy(Bitmap.Config.ARGB_8888, true);
        // The copy serves only as a mutable canvas of matching size, so its pixels are cleared
        // before the source is drawn onto it.
        result.eraseColor(Color.TRANSPARENT);
        Paint paint = new Paint();
        // SRC_IN keeps the source alpha and replaces the source color with the filter color.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        Canvas c = new Canvas(result);
        c.drawBitmap(src, 0, 0, paint);
        return result;
    }

    // Applies the same SRC_IN tint as createColoredBitmap, but on the view at draw time, with the
    // color resolved from the resource id.
    public static void applyFilter(ImageView imageView, @ColorRes int colorId) {
        imageView.setColorFilter(imageView.getResources().getColor(colorId), PorterDuff.Mode.SRC_IN);
    }

    // True when at least one activity can handle the intent under MATCH_DEFAULT_ONLY; a query that
    // throws counts as not openable.
    public static boolean isIntentOpenable(Context context, Intent intent) {
        try {
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // Reports off only when neither the GPS nor the network provider is enabled; a provider whose
    // check throws counts as disabled.
    public static boolean isGpsOff(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = false;
        boolean network = false;
        try {
            gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {
        }
        try {
            network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {
        }
        return !gps && !network;
    }

    /**
     * Perform task in background
     *
     * @param task     runnable to run in background
     * @param onResult runnable to run after task completes
     */
    public static void runInBg(final Runnable task, final Runnable onResult) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                task.run();
                return null;
            }

            // onPostExecute runs on the main thread after task has finished, so onResult may touch
            // views; a null onResult is simply skipped.
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (onResult != null) {
                    onResult.run();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Wraps the message in spaced parentheses, so "ok" becomes " ( ok ) ".
    public static String bracketOf(String message) {
        return " ( " + message + " ) ";
    }

    // Unlike the two-argument overload, this posts to the single WorkerThread, so tasks run one at
    // a time in posting order, and there is no completion callback.
    public static void runInBg(Runnable runnable) {
        WorkerThread.getInstance().post(runnable);
    }


    // The converted value is truncated, so 50 dp at a density of 2.625 gives 131 rather than
    // 131.25.
    public static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics());
    }

    // Any failure returns null, and a negative imageRotation skips rotation.
    public static Bitmap getBitmap(Context context, String imagePath, int targetPixelCount, int imageRotation) {
        Bitmap bitmap = null;
        //asset/camera
        boolean isFile = !imagePath.startsWith("content:");
        // Paths starting with "content:" are opened through the content resolver; anything else is
        // read as a file system path.
        Uri uri = Uri.parse(imagePath);
        try {
            InputStream input;
            if (isFile) {
                input = new BufferedInputStream(new FileInputStream(imagePath));
            } else {
                input = context.getApplicationContext().getContentResolver().openInputStream(uri);
            }
            // A bounds-only decode reads width and height without allocating pixels, but it
            // consumes the stream, which is why the image is opened again below.
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, o);
            input.close();
            // Find the smallest scale whose squared reduction brings the pixel count under the target
            int scale = 1;
            while (o.outWidth * o.outHeight * (1 / Math.pow(scale, 2)) > targetPixelCount) {
                scale++;
            }
            Log.d("Image upload", "scale = " + scale +
                    ", orig-width: " + o.outWidth + ", "
                    + o.outHeight + " + o.outHeight");
            if (isFile) {
                input = new BufferedInputStream(new FileInputStream(imagePath));
            } else {
                input = context.getContentResolver().openInputStream(uri);
            }
            // Stepping back one scale decodes more pixels than the found scale would, and the
            // exact resize below then brings the size down to the target; with scale 1 the image
            // already fits and is decoded at full size.
            if (scale > 1) {
                scale--;
                // Take advantage of this implementation
                // of decodeStream that takes a Bitmap Options argument.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = scale;
                bitmap = BitmapFactory.decodeStream(input, null, options);
                // We got our resample bitmap but it needs to go a little
                //further to
                // meet the final size requirement
                int height = bitmap.getHeight();
                int width = bitmap.getWidth();
                Log.d("Image upload", "1th scale operation dimenions -" +
                        " width: " + width + "," + height + " + height");
                // This solves width times height equal to the target while keeping the decoded
                // aspect ratio: for a 4000x3000 image and a target of 1,000,000, the loop stops at
                // scale 4, the decode uses 3, and y = sqrt(1000000 / (4/3)) ≈ 866 with x ≈ 1154,
                // about one million pixels.
                double y = Math.sqrt((double) targetPixelCount
                        / (((double) width / height)));
                double x = (y / height) * width;
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,
                        (int) x, (int) y, true);
                bitmap.recycle();
                bitmap = scaledBitmap;
                // Free the un-necessary space on memory by calling GC
                System.gc();
            } else {
                bitmap = BitmapFactory.decodeStream(input);
            }
            input.close();
            if (imageRotation >= 0 && bitmap != null) {
                Drawable d = new BitmapDrawable(context.getResources(), bitmap);
                d.setBounds(0, 0, dpToPx(context, 50), dpToPx(context, 50));
                Matrix matrix = new Matrix();
                matrix.postRotate(imageRotation, 0, 0);
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                // createBitmap can return the source itself when the matrix changes nothing, so
                // the source is recycled only when a distinct rotated copy was made.
                if (!rotatedBitmap.equals(bitmap)) {
                    bitmap.recycle();
                }
                return rotatedBitmap;
            }
            Log.d("Image upload", "bitmap size -" +
                    " width: " + bitmap.getWidth() + ", "
                    + "height: " + bitmap.getHeight());
            return bitmap;
        } catch (Exception e) {
            Log.e("Image upload", e.getMessage(), e);
            return null;
        }
    }


    // Opens the image the same way getBitmap does and hands back the open stream, which the caller
    // must close; a failure to open is printed and yields null.
    public static InputStream getBitmapStream(Context context, String imagePath) {
        InputStream input = null;
        //asset/camera
        boolean isFile = !imagePath.startsWith("content:");
        Uri uri = Uri.parse(imagePath);
        try {
            if (isFile) {
                input = new BufferedInputStream(new FileInputStream(imagePath));
            } else {
                input = context.getApplicationContext().getContentResolver().openInputStream(uri);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return input;
    }

    // A null context counts as offline, and online requires an active network that is available
    // and connected.
    public static boolean isNetworkAvailable(Context context) {
        //noinspection RedundantIfStatement
        try {
            if (context == null)
                return false;
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null
                    && networkInfo.isConnectedOrConnecting()
                    && networkInfo.isAvailable() && networkInfo.isConnected()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            // An exception during the check is reported as connected rather than offline.
            return true;
        }
    }


    /**
     * Approximate distance in kilometers
     */
    public static double distance(LatLng pos1, LatLng pos2) {
        return distance(pos1.latitude, pos1.longitude, pos2.latitude, pos2.longitude);
    }

    /**
     * Approximate distance in kilometers
     */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        Location locationA = new Location("A");
        locationA.setLatitude(lat1);
        locationA.setLongitude(lon1);

        Location locationB = new Location("B");
        locationB.setLatitude(lat2);
        locationB.setLongitude(lon2);

        // distanceTo gives meters; the result is raised by 20 percent and converted to kilometers,
        // so 10,000 m becomes 12.0.
        return locationA.distanceTo(locationB) * 1.2 / 1000;
    }

    private static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private static double rad2deg(double rad) {
        return (rad * 180 / Math.PI);
    }

}
