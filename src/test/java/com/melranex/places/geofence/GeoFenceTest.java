/*
 * Tests the place-alarm feature under Robolectric: the place helper stores a row, and when given a
 * radius it saves a FenceAlarm through Place.saveAlarm. Each test then acts through the detail
 * screen, GeoFenceHelper, a boot broadcast or a replayed transition. Registered fences are read
 * back from LocationServices.GeofencingApi by request id through fence, and transition resends a
 * kept PendingIntent and runs the GeoFenceTransitionService it starts. The database, preferences
 * and registered fences are state each test sets up itself; steps whose effect lands after the
 * call returns are awaited with until.
 */
package com.melranex.places.geofence;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;
import com.melranex.places.R;
import com.melranex.places.Start;
import com.melranex.places.assist.InAppHelper;
import com.melranex.places.data.DbHelper;
import com.melranex.places.model.Contact;
import com.melranex.places.model.FenceAlarm;
import com.melranex.places.model.Place;
import com.melranex.places.ui.AppScreenActivity;
import com.melranex.places.ui.PlaceDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import static com.melranex.places.Wait.idle;
import static com.melranex.places.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Place alarms: the detail screen's geofence card, registration with the geofencing api, the
 * transition notification and the alarms screen.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoFenceTest {

    /**
     * Robolectric application used as the Context for every helper, query and assertion;
     * permissions are granted on its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The switch saves the chosen radius into the row and registers the fence; off clears both. */
    @Test
    public void alarmSwitchSavesFenceAndRegistersIt() throws Exception {
        // Granted before the click so the switch goes straight to saving and registering instead
        // of the permission-request path.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Place place = place("sw-1", "Home", 0);
        View card = detail(place).findViewById(R.id.container_geofence);

        TextView radius = card.findViewById(R.id.action_radius);
        radius.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Picks the popup item with id 4; the label check that follows expects that choice to read
        // 2.0 KM.
        popup.getMenu().performIdentifierAction(4, 0);
        assertEquals("2.0 KM", radius.getText().toString());

        Switch enable = card.findViewById(R.id.enable);
        enable.performClick();
        // Saving and registering finish after the click returns, so the test polls until a fence
        // with this request id is registered.
        until(() -> fence("sw-1") != null);
        // The 2.0 KM choice is stored as 2000 in the alarm radius, and the geofence below gets the
        // same 2000 metres.
        assertEquals(2000, DbHelper.getPlace(app, "sw-1").getAlarm().radius);
        Place copy = new Place("sw-1"); // the map round trip that opens a new place's detail
        copy.extractFromMap(DbHelper.getPlace(app, "sw-1").toMap());
        assertEquals(2000, copy.getAlarm().radius);
        Geofence fence = fence("sw-1").getKey();
        assertEquals(2000f, fence.getRadius(), 0f);
        // The fence is built from the place's own coordinates, here 12.97 set by the place helper.
        assertEquals(place.latitude, fence.getLatitude(), 0);

        // A second click turns the switch off; the fence must leave the registered set before the
        // row's alarm is checked.
        enable.performClick();
        until(() -> fence("sw-1") == null);
        assertNull(DbHelper.getPlace(app, "sw-1").getAlarm());
    }

    /** Without permission it asks and reverts; a 4th alarm unpaid reverts and opens Upgrade fid=3. */
    @Test
    public void alarmSwitchAsksPermissionThenHoldsFreeLimit() throws Exception {
        // No permission is granted in this test, so the first click must take the request path.
        Place place = place("gate-4", "Office", 0);
        PlaceDetailActivity activity = detail(place);
        View card = activity.findViewById(R.id.container_geofence);
        Switch enable = card.findViewById(R.id.enable);

        enable.performClick();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // The switch reverts at once while the request is pending, and the card's name gains the
        // permission note.
        assertFalse(enable.isChecked());
        assertTrue(((TextView) card.findViewById(R.id.name)).getText().toString()
                .contains("(Requires Location Permission)"));

        // Granting on the shadow and then delivering a granted result mimics the user approving
        // the request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(55, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Three other alarm places use up the three free alarms, so gate-4 would be the fourth.
        place("gate-1", "A", 500);
        place("gate-2", "B", 500);
        place("gate-3", "C", 500);
        enable.performClick();
        // The switch flips on and then back off once the limit is hit, so the test waits for the
        // off state.
        until(() -> !enable.isChecked());
        Intent upgrade = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppScreenActivity.class.getName(), upgrade.getComponent().getClassName());
        assertEquals(6, upgrade.getIntExtra("screenType", 0));
        assertEquals(3, upgrade.getBundleExtra("fragmentArgs").getInt("fid"));
        // The refused alarm is not written to the row.
        assertNull(DbHelper.getPlace(app, "gate-4").getAlarm());
    }

    /** Place.saveAlarm: the geofence pack lifts the 3 free alarms up to 50, never more; clearing is always allowed. */
    @Test
    public void saveAlarmWithGeofencePackStopsAtFifty() throws Exception {
        // The finally block puts back a plain store and waits until the feature reads as
        // unpurchased, so later tests see the free limit.
        try {
            // Subclass that adds the geofence SKU to the inapp purchase list and returns every
            // other purchase type as the base class builds it.
            Start.bindStore(new BillingStandIn() {
                @Override
                public Bundle getPurchases(int v, String pkg, String type, String token) throws RemoteException {
                    Bundle b = super.getPurchases(v, pkg, type, token);
                    if ("inapp".equals(type)) {
                        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST",
                                new ArrayList<>(Collections.singletonList(InAppHelper.SKU_OTP_GEOFENCES)));
                    }
                    return b;
                }
            });
            // A new InAppHelper reads purchases from the bound store; until waits for the feature
            // flag to report the pack as bought.
            new InAppHelper(app, null).create();
            until(() -> InAppHelper.isFeaturePurchased(InAppHelper.FEATURE_GEOFENCES));
            // cap-0 through cap-49 give 50 alarms, the ceiling with the pack.
            for (int i = 0; i < 50; i++) {
                place("cap-" + i, "P" + i, 500);
            }
            // The 51st alarm is refused with -1, even though its plain row was saved first by the
            // helper.
            assertEquals(-1, place("cap-50", "P50", 0).saveAlarm(app, new FenceAlarm(500, 0)));
            assertNull(DbHelper.getPlace(app, "cap-50").getAlarm());
            // Clearing with null returns 0 at the cap and drops the count from 50 to 49.
            assertEquals(0, DbHelper.getPlace(app, "cap-3").saveAlarm(app, null));
            assertEquals(49, DbHelper.getGeoFenceCount(app));
        } finally {
            Start.bindStore(new BillingStandIn());
            new InAppHelper(app, null).create();
            until(() -> !InAppHelper.isFeaturePurchased(InAppHelper.FEATURE_GEOFENCES));
        }
    }

    /** reRegister: skipped within 24 h for the same id set; done after 24 h or when the set changes. */
    @Test
    public void reRegisterFollowsDayAndIdSetRule() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        place("rr-1", "Home", 800);
        // Seeds the last-success time as now and the saved id set as exactly {rr-1}, so the first
        // call sees the same set within 24 h.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("reggftsp", System.currentTimeMillis())
                .putStringSet("reggfapp", new HashSet<>(Collections.singletonList("rr-1"))).commit();
        GeoFenceHelper helper = new GeoFenceHelper(app);

        helper.reRegister();
        // The skip leaves no fence behind, so it is detected through the helper's log line
        // instead.
        until(() -> ShadowLog.getLogsForTag("GeoFenceHelper").stream()
                .anyMatch(l -> l.msg.equals("register request false")));
        assertNull(fence("rr-1"));

        // Moving the timestamp 25 hours back puts it past the 24 h window with the id set
        // unchanged.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("reggftsp", System.currentTimeMillis() - 25L * 60 * 60 * 1000).commit();
        helper.reRegister();
        until(() -> fence("rr-1") != null);
        // Also waits for the helper to record rr-1 as registered, which the next step's comparison
        // rests on.
        until(() -> helper.isRegisterID("rr-1"));

        // rr-2 changes the id set while the timestamp is fresh, so the next call must register
        // again.
        place("rr-2", "Shop", 800);
        helper.reRegister();
        until(() -> fence("rr-2") != null);
    }

    /** After a reboot the fences are registered again, though the last success is within 24 h. */
    @Test
    public void bootRegistersFencesAgain() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        place("bt-1", "Home", 1000);
        GeoFenceHelper helper = new GeoFenceHelper(app);
        helper.reRegister();
        until(() -> fence("bt-1") != null && helper.isRegisterID("bt-1"));
        // The reboot drops every fence the device held.
        PendingIntent kept = fence("bt-1").getValue();
        // Removing the fence by its PendingIntent leaves a fresh success time and the same id set,
        // a state in which reRegister alone would skip.
        LocationServices.GeofencingApi.removeGeofences(null, kept);
        assertNull(fence("bt-1"));

        // Confirms a receiver matches the boot intent, so the fence that returns after the
        // broadcast comes through that receiver.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_BOOT_COMPLETED)));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        until(() -> fence("bt-1") != null);
        // The re-registered fence keeps the 1000 radius saved in the row.
        assertEquals(1000f, fence("bt-1").getKey().getRadius(), 0f);
    }

    /** Entering and leaving notify with the place's actions and speak through Shouter. */
    @Test
    public void transitionNotifiesAndShouts() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Installed first because the assertions below expect a shout broadcast to Shouter.
        installShouter();
        // Built by hand because the place helper sets neither a description nor contacts.
        Place place = new Place("tr-1");
        place.name = "Home";
        place.latitude = 12.97;
        place.longitude = 77.59;
        place.description = "Blue door";
        place.setContacts(Collections.singletonList(new Contact("c1", "Ann", "5551234")));
        assertEquals(0, place.saveAlarm(app, new FenceAlarm(500, 0)));
        new GeoFenceHelper(app).reRegister();
        until(() -> fence("tr-1") != null);
        // The kept PendingIntent is what the geofencing api fires; transition resends it with the
        // event extras.
        PendingIntent kept = fence("tr-1").getValue();
        NotificationManager nm = app.getSystemService(NotificationManager.class);

        transition(kept, Geofence.GEOFENCE_TRANSITION_ENTER, "tr-1");
        // The notification id is the place id's hashCode, so each place has one notification slot.
        until(() -> shadowOf(nm).getNotification("tr-1".hashCode()) != null);
        Notification n = shadowOf(nm).getNotification("tr-1".hashCode());
        assertEquals("Home", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("You are near.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("enter", n.getChannelId());
        // The text lines are the description, then each contact as name : number.
        assertEquals(Arrays.asList("Blue door", "Ann : 5551234"), lines(n));
        Intent content = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(PlaceDetailActivity.class.getName(), content.getComponent().getClassName());
        assertEquals(2, n.actions.length);
        assertEquals(app.getString(R.string.sfc_direction), n.actions[0].title.toString());
        assertEquals(app.getString(R.string.sfc_call), n.actions[1].title.toString());
        assertEquals(R.drawable.ic_action_call, n.actions[1].getIcon().getResId());
        // The second action dials the contact's number as a tel: URI.
        Intent dial = shadowOf(n.actions[1].actionIntent).getSavedIntent();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());
        Intent shout = lastShout();
        assertEquals("com.melranex.shouter", shout.getPackage());
        assertEquals(app.getPackageName(), shout.getStringExtra("pnsrc"));
        // The shout carries this app's package in pnsrc and speaks the same words as the
        // notification with the place name appended.
        assertEquals("You are near Home", shout.getStringExtra("t"));

        transition(kept, Geofence.GEOFENCE_TRANSITION_EXIT, "tr-1");
        until(() -> "you are leaving.".equals(String.valueOf(shadowOf(nm)
                .getNotification("tr-1".hashCode()).extras.getCharSequence(Notification.EXTRA_TEXT))));
        // Exit reuses the enter notification's id, so there is still exactly one notification, now
        // with the exit text and channel.
        assertEquals(1, shadowOf(nm).size());
        assertEquals("exit", shadowOf(nm).getNotification("tr-1".hashCode()).getChannelId());
        assertEquals("you are leaving Home", lastShout().getStringExtra("t"));
    }

    /** Two places' notifications each keep a live tap: the second must not cancel the first's intents. */
    @Test
    public void secondPlaceNotificationKeepsFirstTapAlive() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        for (String id : Arrays.asList("two-1", "two-2")) {
            Place p = place(id, id, 500);
            // Two contacts each; the row is saved again because the place helper saved it before
            // the contacts were set.
            p.setContacts(Arrays.asList(new Contact("c1", "Ann", "555"), new Contact("c2", "Bob", "556")));
            DbHelper.addOrUpdatePlace(app, p);
        }
        new GeoFenceHelper(app).reRegister();
        until(() -> fence("two-1") != null && fence("two-2") != null);
        NotificationManager nm = app.getSystemService(NotificationManager.class);

        transition(fence("two-1").getValue(), Geofence.GEOFENCE_TRANSITION_ENTER, "two-1");
        until(() -> shadowOf(nm).getNotification("two-1".hashCode()) != null);
        transition(fence("two-2").getValue(), Geofence.GEOFENCE_TRANSITION_ENTER, "two-2");
        until(() -> shadowOf(nm).getNotification("two-2".hashCode()) != null);

        Notification first = shadowOf(nm).getNotification("two-1".hashCode());
        // Checked after the second place's notification is posted: the first's content and call
        // intents stay live, and its content intent still carries two-1's Place.
        assertFalse(shadowOf(first.contentIntent).isCanceled());
        assertEquals("two-1", ((Place) shadowOf(first.contentIntent).getSavedIntent()
                .getSerializableExtra(PlaceDetailActivity.EXTRA_PLACE)).id);
        assertFalse(shadowOf(first.actions[1].actionIntent).isCanceled());
    }

    /** Drawer Alarms lists only alarm places under the Shouter card (Install, then Configure). */
    @Test
    public void alarmsScreenListsAlarmPlacesUnderShouterCard() throws Exception {
        // Binds the plain store before launching the home screen.
        Start.bindStore(new BillingStandIn());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        place("al-1", "Home", 500);
        // Shop has no alarm and must not be listed.
        place("al-2", "Shop", 0);
        android.app.Activity home = Start.launch();
        home.findViewById(R.id.action_alarms).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(4, next.getIntExtra("screenType", 0));

        ActivityController<AppScreenActivity> screen = Robolectric.buildActivity(AppScreenActivity.class, next).setup();
        RecyclerView list = screen.get().findViewById(R.id.recyclerview);
        // The list fills after setup returns, so the test lays it out and polls until a place row
        // appears.
        until(() -> texts(list).contains("Home"));
        ArrayList<String> texts = texts(list);
        assertFalse(texts.contains("Shop"));
        // Row 0 is the Shouter card, whose title comes before any place.
        assertEquals("Enable Voice Notification?", texts.get(0));
        Button action = list.getChildAt(0).findViewById(R.id.secondaryAction);
        assertEquals(app.getString(R.string.sfc_install), action.getText().toString());
        action.performClick();
        // Without Shouter installed, the card's button opens the store page for Shouter.
        Intent store = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.melranex.shouter", store.getDataString());

        installShouter();
        // Pausing and resuming makes the card look for the package again, now installed, so the
        // button reads Configure.
        screen.pause().resume();
        assertEquals("Configure", action.getText().toString());
        action.performClick();
        Intent shouter = shadowOf(app).getNextStartedActivity();
        assertEquals("com.melranex.shouter", shouter.getComponent().getPackageName());
        // Configure opens a Shouter activity with the section extra set.
        assertEquals("enlocsht", shouter.getStringExtra("section"));
    }

    /**
     * Every place sits at the same coordinates. A positive radius saves through saveAlarm and
     * asserts it returned 0, so a refusal fails the caller; a radius of 0 stores a plain row with
     * no alarm.
     */
    private Place place(String id, String name, int radius) {
        Place p = new Place(id);
        p.name = name;
        p.latitude = 12.97;
        p.longitude = 77.59;
        if (radius > 0) {
            assertEquals(0, p.saveAlarm(app, new FenceAlarm(radius, 0)));
        } else {
            DbHelper.addOrUpdatePlace(app, p);
        }
        return p;
    }

    private PlaceDetailActivity detail(Place place) {
        // setup runs the activity through create, start and resume; idle then drains posted work
        // so the geofence card is filled before it is read.
        PlaceDetailActivity activity = Robolectric.buildActivity(PlaceDetailActivity.class,
                PlaceDetailActivity.getLaunchIntent(app, place)).setup().get();
        idle();
        return activity;
    }

    /**
     * Linear scan of the registered fences that returns the first entry with the request id, or
     * null. The entry gives both the Geofence and the PendingIntent it fires.
     */
    private static Map.Entry<Geofence, PendingIntent> fence(String id) {
        for (Map.Entry<Geofence, PendingIntent> e : LocationServices.GeofencingApi.getRegisteredGeofences().entrySet()) {
            if (e.getKey().getRequestId().equals(id)) {
                return e;
            }
        }
        return null;
    }

    /** Sends the kept PendingIntent as Play services does and runs the service it starts. */
    private void transition(PendingIntent kept, int transition, String id) throws Exception {
        // The extras are the keys GeofencingEvent reads, with a single request id.
        kept.send(app, 0, new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new ArrayList<>(Collections.singletonList(id))));
        // Robolectric records started services without running them, so the started intent is
        // checked and the service is built and given one start command here.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GeoFenceTransitionService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(GeoFenceTransitionService.class, started).create().startCommand(0, 1);
    }

    /**
     * Converts the notification's text lines to strings in order, so they can be compared with a
     * list.
     */
    private static ArrayList<String> lines(Notification n) {
        ArrayList<String> lines = new ArrayList<>();
        for (CharSequence line : n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)) {
            lines.add(line.toString());
        }
        return lines;
    }

    /**
     * The loop keeps the last matching broadcast, so this returns the most recent shout and fails
     * when there is none.
     */
    private Intent lastShout() {
        Intent found = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.melranex.shout".equals(i.getAction())) {
                found = i;
            }
        }
        assertNotNull(found);
        return found;
    }

    /**
     * Registers Shouter with a launcher Main activity, so the app can resolve and start it.
     */
    private void installShouter() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.melranex.shouter";
        info.versionCode = 40;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(info.packageName, info.packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** The texts of the list's rows, top to bottom, after laying it out. */
    private static ArrayList<String> texts(RecyclerView list) {
        // Exact 320 by 2000 measure and layout so the RecyclerView creates its row views; before
        // layout it has no children to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
        ArrayList<String> texts = new ArrayList<>();
        collect(list, texts);
        return texts;
    }

    private static void collect(View view, ArrayList<String> texts) {
        // Depth-first walk that skips Buttons and views that are not visible; a view taken as a
        // TextView is not walked further.
        if (view instanceof TextView && !(view instanceof Button) && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
