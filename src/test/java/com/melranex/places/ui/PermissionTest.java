/*
 * Drives the home screen's location-permission flow under Robolectric. Each test launches the
 * activity, triggers a location action and reads the permission request that the shadow activity
 * recorded. It then hands a result back through onRequestPermissionsResult, as the system would. A
 * BillingStandIn is bound through Start.bindStore before every test, so it is in place before
 * Start.launch runs. The first test follows a grant into the map fragment; the second asks the
 * package manager for a rationale and then checks both dialog buttons and a denial.
 */
package com.melranex.places.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;

import com.android.vending.billing.BillingStandIn;
import com.google.android.gms.maps.GoogleMap;
import com.melranex.places.R;
import com.melranex.places.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.melranex.places.Wait.idle;
import static com.melranex.places.Wait.map;
import static com.melranex.places.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runtime location permission: the request, its rationale and denial message, and
 * the grant reaching the screen's fragment.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    /**
     * The one permission every request here must carry; both tests compare the requested array
     * against a one-element list of it.
     */
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    /**
     * The shadow of this application grants permissions, and its package manager decides whether a
     * rationale is wanted.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void bindStore() {
        // Runs before each test, so the Start.launch call inside both tests always finds a store
        // bound.
        Start.bindStore(new BillingStandIn());
    }

    /** The map's location button asks the system; the grant reaches PlaceMapFragment, which turns my-location on. */
    @Test
    public void requestGrantReachesFragment() throws Exception {
        Activity home = Start.launch();
        // Switches from the list to the map, so the screen's frame holds a PlaceMapFragment.
        shadowOf(home).clickMenuItem(R.id.action_uimode);
        idle();
        PlaceMapFragment fragment = (PlaceMapFragment) ((PlaceActivity) home).getSupportFragmentManager()
                .findFragmentById(R.id.frame);
        // Waits for the map inside the fragment's child fragment manager; my-location is still off
        // because nothing has been granted yet.
        GoogleMap map = map(fragment.getChildFragmentManager());
        assertFalse(map.isMyLocationEnabled());

        home.findViewById(R.id.action_enable_location).performClick();
        // The request can be recorded after the click returns, so the test polls until one appears
        // instead of reading it at once.
        until(() -> shadowOf(home).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        // The same code 55 is handed back to onRequestPermissionsResult below, and the second test
        // expects it too.
        assertEquals(55, request.requestCode);
        assertEquals(Arrays.asList(FINE), Arrays.asList(request.requestedPermissions));

        // Granting on the shadow first lets any permission check made while the result is handled
        // see the grant; the callback alone does not change it.
        shadowOf(app).grantPermissions(FINE);
        home.onRequestPermissionsResult(55, new String[]{FINE}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(map.isMyLocationEnabled());
    }

    /** With a rationale wanted the dialog explains; Cancel shows the denied toast, OK asks the system; a denial opens nothing. */
    @Test
    public void rationaleDialogThenRequestOrDeniedToast() throws Exception {
        // Set before launch, so the rationale is wanted for fine location from the very first
        // click.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
        Activity home = Start.launch();

        home.findViewById(R.id.action_alarms).performClick();
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());
        // Cancel, the negative button, must end with only the denied toast and no system request
        // recorded.
        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("Permission denied: Location", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getLastRequestedPermission());

        // A second click opens a fresh rationale dialog, and its OK button goes on to ask the
        // system.
        home.findViewById(R.id.action_alarms).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(55, request.requestCode);
        assertEquals(Arrays.asList(FINE), Arrays.asList(request.requestedPermissions));
        // Under Robolectric the request also shows up as a started activity with the
        // request-permissions action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(home).getNextStartedActivity().getAction());

        // A denied result must start nothing further; the earlier started activity was already
        // taken by getNextStartedActivity above, so null is expected.
        home.onRequestPermissionsResult(55, new String[]{FINE}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
