/*
 * Robolectric tests of the settings screen and of SettingsFragment.getDistanceUnit. The first
 * launches home, opens Settings from the drawer, and builds AppScreenActivity from the started
 * intent. It then clicks the preference list by position: 0 for the unit dialog, 1 for the privacy
 * policy link and 2 for the changelog. The second sets the SIM country on the shadow
 * TelephonyManager and reads the unit with no stored value, then with one stored.
 */
package com.melranex.places.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.android.vending.billing.BillingStandIn;
import com.melranex.places.Constants;
import com.melranex.places.R;
import com.melranex.places.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.melranex.places.Wait.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings screen and the default distance unit.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Drawer Settings: the unit is chosen, stored and shown; privacy policy, version and changelog. */
    @Test
    public void settingsScreenStoresUnitAndOpensLinks() throws Exception {
        Start.bindStore(new BillingStandIn());
        Activity home = Start.launch();
        home.findViewById(R.id.action_preferences).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        // screenType 5 selects the settings screen.
        assertEquals(5, next.getIntExtra("screenType", 0));

        AppScreenActivity screen = open(next);
        SettingsFragment settings = (SettingsFragment) screen.getFragmentManager().findFragmentById(R.id.frame);
        ListPreference unit = (ListPreference) settings.findPreference(R.string.pk_unit_distance);
        // With no stored unit the summary shows KM, and the version summary shows "1.0 (1)".
        assertEquals("KM", unit.getSummary().toString());
        assertEquals("1.0 (1)", settings.findPreference(R.string.pk_app_version).getSummary().toString());

        ListView list = settings.getView().findViewById(android.R.id.list);
        list.performItemClick(null, 0, 0);
        AlertDialog units = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the unit dialog is miles; it is stored as "1", and the up_upd_tsp key is
        // written alongside.
        shadowOf(units).clickOnItem(1);
        // The list dialog posts its dismiss to its window, which is never laid out here.
        units.dismiss();
        idle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("1", prefs.getString(app.getString(R.string.pk_unit_distance), null));
        assertTrue(prefs.contains("up_upd_tsp"));
        assertEquals("MILE", unit.getSummary().toString());
        assertEquals(Constants.DISTANCE_UNITS.MILE, Constants.DISTANCE_UNITS.getUnit(app));
        // A second screen built from the same intent reads the stored value and shows MILE.
        SettingsFragment reopened = (SettingsFragment) open(next).getFragmentManager().findFragmentById(R.id.frame);
        assertEquals("MILE", reopened.findPreference(R.string.pk_unit_distance).getSummary().toString());

        // Positions 1 and 2 of the same list view open the privacy policy and the changelog.
        list.performItemClick(null, 1, 1);
        Intent privacy = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://places.example/tos.html", privacy.getDataString());

        list.performItemClick(null, 2, 2);
        AlertDialog changelog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(changelog.isShowing());
        assertEquals(app.getString(R.string.sfc_changelog), shadowOf(changelog).getTitle().toString());
        assertTrue(shadowOf(changelog).getMessage().toString().contains("Place alarms"));
    }

    /** With no stored unit the SIM country picks it: "us" and "gb" use miles, others km; a stored unit wins. */
    @Test
    public void defaultUnitFollowsSimCountry() {
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimCountryIso("us");
        // "us" and "gb" give 1 (miles), "in" gives 0 (km) while nothing is stored.
        assertEquals(1, SettingsFragment.getDistanceUnit(app));
        shadowOf(tm).setSimCountryIso("gb");
        assertEquals(1, SettingsFragment.getDistanceUnit(app));
        shadowOf(tm).setSimCountryIso("in");
        assertEquals(0, SettingsFragment.getDistanceUnit(app));

        shadowOf(tm).setSimCountryIso("us");
        // commit writes the value before it is read; the stored "0" overrides the "us" SIM
        // country.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pk_unit_distance), "0").commit();
        assertEquals(0, SettingsFragment.getDistanceUnit(app));
    }

    private static AppScreenActivity open(Intent intent) {
        // The screen is built from the intent, and idle runs its posted work before the fragment
        // is read.
        AppScreenActivity screen = Robolectric.buildActivity(AppScreenActivity.class, intent).setup().get();
        idle();
        return screen;
    }
}
