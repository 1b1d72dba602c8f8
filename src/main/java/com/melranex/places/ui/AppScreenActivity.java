/*
 * Hosts one of several screens in a single frame, chosen by an integer screen type carried in the
 * launch intent. onCreate maps that type to a title and a fragment, attaches the fragment to
 * R.id.frame through the support or framework fragment manager as its class requires, and sets a
 * toolbar whose back icon finishes the activity. The screen type and fragment arguments go into
 * the saved state, so a recreated activity rebuilds the same screen.
 */
package com.melranex.places.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.melranex.places.R;
import com.melranex.places.ui.dialog.UpgradeFragment;

public class AppScreenActivity extends BaseActivity {
    public static final int SCREEN_TRASH = 1;
    public static final int SCREEN_MAP = 2;
    public static final int SCREEN_MANAGE_CATEGORY = 3;
    public static final int SCREEN_GEOFENCED = 4;
    public static final int SCREEN_SETTINGS = 5;
    public static final int SCREEN_UPGRADE = 6;
    public static final int SCREEN_IMAGE = 7;

    private int mScreenType = -1;
    private Bundle mFragmentArgs;
    private Toolbar mToolBar;

    /**
     * Convenience form with no fragment arguments.
     */
    public static Intent getLaunchIntent(Context context, int type) {
        return getLaunchIntent(context, type, null);
    }

    public static Intent getLaunchIntent(Context context, int type, Bundle args) {
        Intent intent = new Intent(context, AppScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The extra keys "screenType" and "fragmentArgs" must match those read in onCreate and
        // written in onSaveInstanceState.
        intent.putExtra("screenType", type);
        if (args != null)
            intent.putExtra("fragmentArgs", args);
        return intent;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("screenType", mScreenType);
        outState.putBundle("fragmentArgs", mFragmentArgs);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A recreated activity reads the type from its saved state; a missing key gives 0, which
        // matches no screen and leaves mFragment null with an empty title.
        Bundle extra = (savedInstanceState == null) ? getIntent().getExtras() : savedInstanceState;
        mScreenType = extra.getInt("screenType");
        String title = "";
        if (mScreenType == SCREEN_TRASH) {
            title = "Trash";
            mFragment = PlaceFragment.newInstance(0, true, PlaceFragment.FILTER_NONE);
        } else if (mScreenType == SCREEN_MAP) {
            title = "Places";
            mFragment = new PlaceMapFragment();
        } else if (mScreenType == SCREEN_MANAGE_CATEGORY) {
            title = "Manage Categories";
            mFragment = new CategoryManagerFragment();
        } else if (mScreenType == SCREEN_GEOFENCED) {
            title = getString(R.string.featurename_geofence);
            mFragment = PlaceFragment.newInstance(0, false, PlaceFragment.FILTER_GEOFENCED);
        } else if (mScreenType == SCREEN_SETTINGS) {
            // setTheme comes before setContentView below, so the settings theme applies to the
            // inflated layout.
            setTheme(R.style.SettingTheme);
            title = "Settings";
            mFragment = new SettingsFragment();
        } else if (mScreenType == SCREEN_UPGRADE) {
            title = "Upgrade your account";
            mFragment = new UpgradeFragment();
        } else if (mScreenType == SCREEN_IMAGE) {
            title = "Photo";
            mFragment = new FullScreenImageFragment();
        }

        setContentView(R.layout.activity_frame);
        if (mFragment != null) {
            // The arguments are always reread from the intent, even when the screen type came from
            // the saved state.
            mFragmentArgs = getIntent().getBundleExtra("fragmentArgs");
            // both support and framework fragments are hosted here
            if (mFragment instanceof Fragment) {
                ((Fragment) mFragment).setHasOptionsMenu(true);
                if (mFragmentArgs != null)
                    ((Fragment) mFragment).setArguments(mFragmentArgs);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // replace swaps out any fragment already in the frame, including one the system
                // restored on recreation.
                transaction.replace(R.id.frame, (Fragment) mFragment);
                transaction.commit();
            } else {
                ((android.app.Fragment) mFragment).setHasOptionsMenu(true);
                if (mFragmentArgs != null)
                    ((android.app.Fragment) mFragment).setArguments(mFragmentArgs);
                android.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.frame, (android.app.Fragment) mFragment);
                transaction.commit();
            }
        }

        mToolBar = ((Toolbar) findViewById(R.id.toolbar));
        setSupportActionBar(mToolBar);
        try {
            // If no support action bar is available the exception is caught and the title is set
            // on the toolbar itself.
            getSupportActionBar().setTitle(title);
        } catch (Exception ex) {
            mToolBar.setTitle(title);
        }
        mToolBar.setBackgroundColor(getResources().getColor(R.color.appTheme));
        mToolBar.setNavigationIcon(R.drawable.ic_menu_back);
        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onLocationPermissionGranted() {
        // Only fragments extending BaseFragment are told of the granted permission; other screens
        // ignore it.
        if (mFragment != null && mFragment instanceof BaseFragment) {
            ((BaseFragment) mFragment).onLocationPermissionGranted();
        }
    }

    /**
     * Typed Object because it may hold either a support or a framework fragment.
     */
    private Object mFragment = null;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
