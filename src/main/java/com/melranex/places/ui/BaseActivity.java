/*
 * Base activity that owns one PermissionsManager for location, storage and camera and routes
 * permission results through it. Subclasses implement onLocationPermissionGranted, which runs when
 * a result for this activity's request code shows fine location granted.
 */
package com.melranex.places.ui;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.melranex.places.assist.PermissionsManager;

import java.util.Arrays;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity {
    private static final int PERMISSION_REQUEST_CODE = 55;
    private PermissionsManager mPermissionsManager;

    /**
     * mPermissionsManager is only set in onCreate, so this and hasLocationPermission need onCreate
     * to have run.
     */
    public void requestLocationPermission() {
        mPermissionsManager.checkAndAsk(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPermissionsManager = getPermissionManager();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The manager sees every result first, then this code checks for its own request and fine
        // location.
        if (mPermissionsManager != null) {
            mPermissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (mPermissionsManager != null) {
                List<String> permissionList = Arrays.asList(permissions);
                if (mPermissionsManager.isPermitted(permissionList, grantResults, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    onLocationPermissionGranted();
                }
            }
        }
    }

    protected abstract void onLocationPermissionGranted();

    public boolean hasLocationPermission() {
        return mPermissionsManager.isGranted(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public PermissionsManager getPermissionManager() {
        // Built lazily and then reused, so onCreate and any earlier caller share one manager using
        // request code 55.
        if (mPermissionsManager == null)
            mPermissionsManager = new PermissionsManager(this, null,
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA
                    },
                    PERMISSION_REQUEST_CODE);
        return mPermissionsManager;
    }
}
