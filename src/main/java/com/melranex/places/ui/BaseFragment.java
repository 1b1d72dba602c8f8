package com.melranex.places.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Base of the screens hosted by a BaseActivity: location permission goes through the host, and the
 * launch arguments can be replaced later through updateArgs.
 */
public abstract class BaseFragment extends Fragment {
    protected BaseActivity mActivity;
    private Bundle mArgs;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (BaseActivity) context;
    }

    protected abstract void onLocationPermissionGranted();

    /**
     * Asks the host, so it may be called from a worker thread.
     */
    public boolean hasLocationPermission() {
        return mActivity.hasLocationPermission();
    }

    /**
     * The bundle last given to updateArgs, otherwise the launch arguments.
     */
    public Bundle getArgs() {
        return mArgs != null ? mArgs : getArguments();
    }

    /**
     * New arguments for a fragment that is already showing.
     */
    protected void updateArgs(Bundle args) {
        mArgs = args;
    }
}
