/*
 * Tracks a fixed set of runtime permissions for one activity or fragment, asks the user for them
 * and turns denials into messages. The constructor records which required permissions are denied,
 * and onRequestPermissionsResult removes those that were granted, so isAllGranted and
 * requestAllPermissions read that shrinking list. checkAndAsk either requests directly or first
 * shows a rationale dialog whose OK starts the request and whose cancel shows a toast naming the
 * permissions. Requests go through the framework fragment, then the support fragment, then the
 * activity, so the matching host must forward its permission result here.
 */
package com.melranex.places.assist;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.melranex.places.R;
import com.melranex.places.ui.dialog.DialogHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionsManager {
    private static final boolean DEBUG = true;
    private static final String TAG = "PermissionsManager";

    private final Activity mActivity;
    private Fragment mFragment;
    private android.support.v4.app.Fragment mV4Fragment;
    private final String[] mRequiredPermissions;
    private final int mPermissionCode;

    private ArrayList<String> mDeniedPermissions;
    private DialogHelper mDialogHelper;
    private Toast mToast;

    /**
     * Runtime permissions exist from API 23 on, so isGranted and isAllGranted report true below it
     * without checking.
     */
    public static final boolean isM = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

    public PermissionsManager(Activity activity, Object fragment, String[] requiredPermissions, int requestCode) {
        this.mActivity = activity;

        // The fragment must be a framework Fragment, a support Fragment or null; null is cast
        // without error and leaves both fragment fields null.
        if (fragment instanceof Fragment)
            mFragment = (Fragment) fragment;
        else
            mV4Fragment = (android.support.v4.app.Fragment) fragment;

        mRequiredPermissions = requiredPermissions;
        mPermissionCode = requestCode;

        // Permissions denied at construction are collected once; later checks only remove entries
        // and never add them back.
        mDeniedPermissions = new ArrayList<>(requiredPermissions.length);
        for (String permission : mRequiredPermissions) {
            try {
                if (PackageManager.PERMISSION_DENIED == ActivityCompat.checkSelfPermission(mActivity,
                        permission)) {
                    mDeniedPermissions.add(permission);
                }
            } catch (Exception e) {
                // A failed check is logged and the permission is left out of the denied list.
                Log.e(TAG, TAG, e);
            }
        }
    }

    public boolean isGranted(String... permissions) {
        if (!isM) return true;
        for (String permission : permissions) {
            if (PackageManager.PERMISSION_DENIED == ActivityCompat.checkSelfPermission(mActivity,
                    permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if the user has allowed the permission.
     *
     * @param permission        permission to be checked
     * @param grantResults      results from onRequestPermissionsResult(...)
     * @param permissionsList   permissions request with requestPermissions(...)
     * @return boolean representing if the permission is given
     */
    public boolean isPermitted(List<String> permissionsList, int[] grantResults, String permission) {
        // The result array is read at the index the permission has in the requested list: for
        // [CAMERA, ACCESS_FINE_LOCATION] with results [GRANTED, DENIED], ACCESS_FINE_LOCATION
        // finds index 1 and gives false.
        int permissionIndex = permissionsList.indexOf(permission);
        if(grantResults == null || permissionIndex < 0 || permissionIndex >= grantResults.length) {
            return false;
        }
        return grantResults[permissionIndex] == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks if the user has allowed all the permissions.
     *
     * @param grantResults      results from onRequestPermissionsResult(...)
     * @return boolean if all the permissions are granted
     */
    public boolean isPermitted(int[] grantResults) {
        // An empty result array has nothing denied, so it yields true.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    public boolean isPermissionChanged(int[] grantResults) {
        // Returns true when at least one permission was granted; an empty array yields false.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    private void showPermissionsToast(String[] permissions) {
        StringBuilder builder = new StringBuilder();
        int len = permissions.length;
        for (int i = 0; i < len; i++) {

            // Separators give "A, B and C" for three labels: index 1 gets a comma, the last index
            // gets the localized "and" string, and a single label gets none.
            if (len > 2 && i > 0 && i < len - 1) {
                builder.append(", ");
            } else if (len > 1 && i == len - 1) {
                builder.append(mActivity.getString(R.string._and_));
            }

            builder.append("<b>");
            builder.append(getPermissionLabel(mActivity, permissions[i]));
            builder.append("</b>");
        }

        if (builder.length() > 0) {
            // The previous toast is cancelled first so repeated denials do not queue up several
            // messages.
            if (mToast != null) mToast.cancel();
            mToast = Toast.makeText(mActivity,
                    Html.fromHtml(mActivity.getString(R.string.permissions_denied, builder.toString())),
                    Toast.LENGTH_LONG);
            mToast.show();
        }
    }

    public boolean isAllGranted() {
        return !isM || mDeniedPermissions.size() == 0;
    }

    public boolean shouldShowRationale(String... permissions) {
        boolean show = false;
        for (String permission : permissions) {
            try {
                // The first permission that needs a rationale stops the loop; one that throws is
                // logged and counted as not needing one.
                if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission)) {
                    show = true;
                    break;
                }
            } catch (Exception e) {
                Log.e(TAG, "shouldShowRationale", e);
            }
        }
        return show;
    }

    private void showRationale(final String[] permissions, final IResultListener onOKListener, final IResultListener onCancelListener) {
        if (mDialogHelper == null) mDialogHelper = new DialogHelper(mActivity);
        mDialogHelper.showTwoActionDialog(mActivity.getString(R.string.sgfc_permissions_required),
                getPermissionsMessage(mActivity, permissions),
                mActivity.getString(R.string.sfc_cancel),
                mActivity.getString(R.string.sac_ok),
                onCancelListener, onOKListener, true);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestAllPermissions() {
        // Turn the list to an array
        Object[] objectArray = mDeniedPermissions.toArray();
        // Copying with String[].class gives a typed array the request methods accept, since
        // toArray() without an argument returns Object[].
        String[] fullPermission = Arrays.copyOf(objectArray, objectArray.length, String[].class);
        requestPermissions(fullPermission);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestPermissions(String... permissions) {
        // The first host that is set wins, and the result then reaches that host's
        // onRequestPermissionsResult.
        if (mFragment != null) {
            mFragment.requestPermissions(permissions, mPermissionCode);
        } else if (mV4Fragment != null) {
            mV4Fragment.requestPermissions(permissions, mPermissionCode);
        } else if(mActivity != null) {
            if(mActivity instanceof AppCompatActivity)
                ActivityCompat.requestPermissions(mActivity, permissions, mPermissionCode);
            else
                mActivity.requestPermissions(permissions, mPermissionCode);
        }
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each permission is checked again instead of reading grantResults, and only granted ones
        // still in the list are removed.
        for (String permission : permissions) {
            try {
                if (ActivityCompat.checkSelfPermission(mActivity, permission) == PackageManager.PERMISSION_GRANTED
                        && mDeniedPermissions.contains(permission))
                    mDeniedPermissions.remove(permission);
            } catch (Exception e) {
                Log.e(TAG, "Error in onRequestPermissionsResult. ", e);
            }
        }
    }

    public void onDestroy(boolean clearToast) {
        if (mDialogHelper != null) mDialogHelper.dismissDialog();
        // The dialog is always dismissed, but the toast survives unless clearToast is true so it
        // can outlive the screen.
        if (clearToast && mToast != null) mToast.cancel();
    }

    public void cancelToast() {
        if (mToast != null) mToast.cancel();
    }

    public void setFragment(Fragment fragment) {
        mFragment = fragment;
    }

    public void setFragment(android.support.v4.app.Fragment fragment) {
        mV4Fragment = fragment;
    }

    private CharSequence getPermissionsMessage(Context context, String[] permissions) {
        StringBuilder builder = new StringBuilder();
        int len = permissions.length;
        for (int i = 0; i < len; i++) {
            String permission = permissions[i];
            builder.append("<b>");
            builder.append(getPermissionLabel(context, permission));
            builder.append("</b>");
            builder.append(" : ");
            builder.append(getPermissionDescription(context, permission));
            if (i < len - 1) builder.append("<br/>");
        }
        return Html.fromHtml(builder.toString());
    }

    public String getPermissionLabel(Context context, String permission) {
        // Both location permissions share one label and both storage permissions share another;
        // any other permission returns null.
        switch (permission) {
            case Manifest.permission.ACCESS_COARSE_LOCATION:
            case Manifest.permission.ACCESS_FINE_LOCATION:
                return context.getString(R.string.sfc_location);

            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                return context.getString(R.string.sfc_storage);

            case Manifest.permission.CAMERA:
                return context.getString(R.string.sfc_camera);

        }
        return null;
    }

    public String getPermissionDescription(Context context, String permission) {
        switch (permission) {
            case Manifest.permission.ACCESS_COARSE_LOCATION:
            case Manifest.permission.ACCESS_FINE_LOCATION:
                return context.getString(R.string.permission_location);

            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                return context.getString(R.string.permission_storage);

            case Manifest.permission.CAMERA:
                return context.getString(R.string.permission_camera);
        }
        // Unlisted permissions get an empty description, so the rationale shows only the label and
        // the colon for them.
        return "";
    }

    public void checkAndAsk(final String... permissions) {
        // Without a rationale the system dialog is shown at once, and the toast appears only when
        // the user cancels the rationale dialog.
        if (shouldShowRationale(permissions)) {
            showRationale(permissions, new IResultListener() {
                @Override
                @TargetApi(Build.VERSION_CODES.M)
                public void onResult(Object entity) {
                    requestPermissions(permissions);
                }
            }, new IResultListener() {
                @Override
                public void onResult(Object entity) {
                    showPermissionsToast(permissions);
                }
            });
        } else {
            requestPermissions(permissions);
        }
    }
}
