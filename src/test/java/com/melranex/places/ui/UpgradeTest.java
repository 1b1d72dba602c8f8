/*
 * Robolectric tests of the upgrade screen and of InAppHelper's purchase checks. Each test binds a
 * BillingStandIn through Start.bindStore before launching the home activity or creating a helper.
 * openUpgrade clicks the drawer row, checks the intent it starts and builds AppScreenActivity from
 * it; cell and proAction then read a row by nested view ids. until and idle let the store's
 * asynchronous answers arrive before anything is asserted. InAppHelper is queried through static
 * methods, so paidStoreLiftsLimits resets it in a finally block.
 */
package com.melranex.places.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;
import com.melranex.places.R;
import com.melranex.places.Start;
import com.melranex.places.assist.InAppHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import static com.melranex.places.Wait.idle;
import static com.melranex.places.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The upgrade screen and the purchase gates, against the billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    /**
     * Robolectric's application, used for the default SharedPreferences and to create InAppHelper
     * instances.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Unpaid: the drawer's upgrade row opens the screen with the free limits, no prices and
     * buy icons; a buy the store refuses starts nothing, and every limit gate stays shut.
     */
    @Test
    public void upgradeScreenUnpaid() throws Exception {
        // A one-element array, because the anonymous store below cannot change a captured local
        // int.
        final int[] buyRequests = {0};
        Start.bindStore(new BillingStandIn() {
            @Override
            public Bundle getBuyIntent(int v, String pkg, String sku, String type, String payload) throws RemoteException {
                buyRequests[0]++;
                // Keeps the superclass answer, BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE with no
                // BUY_INTENT, so a click reaches the store but gets nothing to launch.
                return super.getBuyIntent(v, pkg, sku, type, payload);
            }
        });
        Activity home = Start.launch();
        assertEquals("Free", ((TextView) home.findViewById(R.id.progress_summary)).getText().toString());
        AppScreenActivity upgrade = openUpgrade(home);
        assertEquals("Upgrade your account", ((Toolbar) upgrade.findViewById(R.id.toolbar)).getTitle().toString());
        // Waits until the purchases pref exists, so the checks below run after the store has
        // answered. The third test shows that the pref is written from the store's answer.
        until(() -> PreferenceManager.getDefaultSharedPreferences(app).getStringSet("skus_purchased", null) != null);

        // Free column of each limit row: 40 places, 2 contacts, 3 fences and 1 photo.
        assertEquals("40", cell(upgrade, R.id.container_places, R.id.layout_free).getText().toString());
        assertEquals("2", cell(upgrade, R.id.container_contacts, R.id.layout_free).getText().toString());
        assertEquals("3", cell(upgrade, R.id.container_fences, R.id.layout_free).getText().toString());
        assertEquals("1", cell(upgrade, R.id.container_photos, R.id.layout_free).getText().toString());
        // BillingStandIn answers getSkuDetails with an empty DETAILS_LIST, and the name ends at
        // the space with no price after it.
        assertEquals("One time payment of ", cell(upgrade, R.id.container_full_otp, R.id.layout_name).getText().toString());
        for (int row : new int[]{R.id.container_places, R.id.container_contacts, R.id.container_fences,
                R.id.container_photos, R.id.container_full_otp, R.id.container_full_sub_monthly}) {
            assertEquals("Upgrade", proAction(upgrade, row).getContentDescription());
        }
        // While the store owns nothing, every feature number from 1 to 4 must read as not
        // purchased.
        for (int feature = 1; feature <= 4; feature++) {
            assertFalse(InAppHelper.isFeaturePurchased(feature));
        }
        assertFalse(InAppHelper.isProUser());

        upgrade.findViewById(R.id.container_places).findViewById(R.id.layout_name).findViewById(R.id.info).performClick();
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Number of places you can create per user.",
                ((TextView) info.findViewById(android.R.id.message)).getText().toString());
        info.dismiss();

        // Buying from the places row must ask the store exactly once. With no BUY_INTENT in the
        // answer, no activity starts, no toast shows and places stay unpurchased.
        proAction(upgrade, R.id.container_places).performClick();
        // Runs the work posted by the click before the counts are checked.
        idle();
        assertEquals(1, buyRequests[0]);
        assertNull(shadowOf(upgrade).getNextStartedActivity());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(InAppHelper.isFeaturePurchased(InAppHelper.FEATURE_PLACES));
    }

    /**
     * Paid: a feature SKU lifts only its own limit and the drawer shows semi pro; a
     * subscription makes a pro user, for whom every feature and full-access row counts as owned.
     */
    @Test
    public void paidStoreLiftsLimits() throws Exception {
        // The finally block resets the store and InAppHelper even when an assertion fails, so
        // later tests start with no purchases.
        try {
            // owning() lists SKU_OTP_CONTACTS only for the inapp query; the subs query stays
            // empty.
            Start.bindStore(owning("inapp", InAppHelper.SKU_OTP_CONTACTS));
            Activity home = Start.launch();
            TextView progress = home.findViewById(R.id.progress_summary);
            // The drawer summary changes from Free to Semi pro only after the store answers, so
            // this polls instead of asserting at once.
            until(() -> "Semi pro".equals(progress.getText().toString()));
            assertTrue(InAppHelper.isFeaturePurchased(InAppHelper.FEATURE_CONTACTS));
            assertFalse(InAppHelper.isFeaturePurchased(InAppHelper.FEATURE_PLACES));
            assertFalse(InAppHelper.isFeaturePurchased(InAppHelper.FEATURE_GEOFENCES));
            assertFalse(InAppHelper.isFeaturePurchased(InAppHelper.FEATURE_PHOTOS));
            assertFalse(InAppHelper.isProUser());
            AppScreenActivity upgrade = openUpgrade(home);
            assertEquals("Already purchased", proAction(upgrade, R.id.container_contacts).getContentDescription());
            assertEquals("Upgrade", proAction(upgrade, R.id.container_places).getContentDescription());

            // The new store owns only the monthly subscription. The screen opened next is polled
            // until its places row reads as owned, which shows the new answer has been loaded.
            Start.bindStore(owning("subs", InAppHelper.SKU_SUBSCRIPTION_MONTHLY));
            AppScreenActivity pro = openUpgrade(home);
            until(() -> "Already purchased".equals(proAction(pro, R.id.container_places).getContentDescription()));
            assertTrue(InAppHelper.isProUser());
            // The subscription answer replaces the earlier one, so the contacts SKU is no longer
            // listed. isProUser still makes the contacts row read as owned.
            assertFalse(InAppHelper.isPurchased(InAppHelper.SKU_OTP_CONTACTS));
            for (int row : new int[]{R.id.container_contacts, R.id.container_fences, R.id.container_photos,
                    R.id.container_full_otp, R.id.container_full_sub_yearly}) {
                assertEquals("Already purchased", proAction(pro, row).getContentDescription());
            }
        } finally {
            // Three resetting steps, in order: bind an empty store, create a helper that queries
            // it, then wait until no purchase is left.
            Start.bindStore(new BillingStandIn());
            new InAppHelper(app, null).create();
            until(() -> !InAppHelper.isBuyer());
        }
    }

    /**
     * Stored purchases count only once an InAppHelper loads them, survive a restore whose queries
     * fail, and are replaced (pref too) by what the store answers.
     */
    @Test
    public void storedPurchasesCountUntilTheStoreAnswers() throws Exception {
        // Seeds the pref before any helper has loaded it. The next assertion shows that the pref
        // alone grants nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putStringSet("skus_purchased",
                Collections.singleton(InAppHelper.SKU_OTP_PHOTOS)).commit();
        assertFalse(InAppHelper.isFeaturePurchased(InAppHelper.FEATURE_PHOTOS));

        // No store is bound: the binding brings no billing service, so both queries fail.
        final int[] refreshed = {0};
        // The callback counts refreshes. Each create leads to two, one per query, whether the
        // queries fail or succeed, so the targets are 2 here and 4 after the next create.
        new InAppHelper(app, s -> refreshed[0]++).create();
        // Right after create, the stored photos SKU already counts.
        assertTrue(InAppHelper.isFeaturePurchased(InAppHelper.FEATURE_PHOTOS));
        until(() -> refreshed[0] == 2);
        // Both queries have failed, and the stored purchase survives.
        assertTrue(InAppHelper.isFeaturePurchased(InAppHelper.FEATURE_PHOTOS));

        // With an empty store bound, the next helper's answered queries clear both the purchase
        // and the pref.
        Start.bindStore(new BillingStandIn());
        new InAppHelper(app, s -> refreshed[0]++).create();
        until(() -> refreshed[0] == 4);
        assertFalse(InAppHelper.isFeaturePurchased(InAppHelper.FEATURE_PHOTOS));
        // The pref is emptied, not removed: getStringSet returns a set, and that set is empty.
        Set<String> stored = PreferenceManager.getDefaultSharedPreferences(app).getStringSet("skus_purchased", null);
        assertTrue(stored.isEmpty());
    }

    /** A store owning one SKU of the given type ("inapp" or "subs"). */
    private static BillingStandIn owning(final String type, final String sku) {
        // Starts from the superclass answer, so RESPONSE_CODE and the data and signature lists
        // stay as BillingStandIn sets them; only the item list for the matching type is replaced.
        // For example, owning("subs", SKU_SUBSCRIPTION_MONTHLY) leaves the inapp query empty and
        // lists that one SKU for subs.
        return new BillingStandIn() {
            @Override
            public Bundle getPurchases(int v, String pkg, String t, String token) throws RemoteException {
                Bundle bundle = super.getPurchases(v, pkg, t, token);
                if (type.equals(t)) {
                    bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Collections.singletonList(sku)));
                }
                return bundle;
            }
        };
    }

    /** Clicks the drawer's upgrade row and opens the screen it starts. */
    private static AppScreenActivity openUpgrade(Activity home) throws Exception {
        // Cleared first, so the intent read below is the one this click starts and not one left by
        // an earlier click on the same home activity.
        shadowOf(home).clearNextStartedActivities();
        home.findViewById(R.id.action_upgrade).performClick();
        android.content.Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(AppScreenActivity.class.getName(), intent.getComponent().getClassName());
        // The extra must be 6; 0 is the fallback when the extra is absent.
        assertEquals(6, intent.getIntExtra("screenType", 0));
        // setup() takes the activity through create, start and resume. idle() then runs posted
        // work, such as store answers, before the screen is returned.
        AppScreenActivity activity = Robolectric.buildActivity(AppScreenActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Text of one column in a row: the row container, then the column layout (layout_free or
     * layout_name), then its name TextView.
     */
    private static TextView cell(Activity activity, int row, int column) {
        return (TextView) activity.findViewById(row).findViewById(column).findViewById(R.id.name);
    }

    /**
     * The action icon in a row's pro column. Its content description reads Upgrade or Already
     * purchased, and that is how the tests tell owned rows apart.
     */
    private static ImageView proAction(Activity activity, int row) {
        return (ImageView) activity.findViewById(row).findViewById(R.id.layout_pro).findViewById(R.id.info);
    }
}
