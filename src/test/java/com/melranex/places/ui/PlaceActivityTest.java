/*
 * Exercises the home screen end to end on a tall 360dp-wide configuration. Helpers write places
 * straight into the database through DbHelper. Each launch first marks the changelog as seen and
 * binds a BillingStandIn, then starts the screen through Start. Results are read back by walking
 * the view tree for visible views with id name, and tab pages are found through the frame
 * fragment's child fragment manager by their category argument. Rows appear after the call that
 * triggers them returns, so checks poll with until and drain work with idle. Category hidden
 * flags, Api.isDownloading and the review dialog's static rating outlive a test, so resetStatics
 * restores all three after each one.
 */
package com.melranex.places.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;
import com.melranex.places.R;
import com.melranex.places.Start;
import com.melranex.places.assist.Utils;
import com.melranex.places.data.DbHelper;
import com.melranex.places.data.Tables;
import com.melranex.places.model.Category;
import com.melranex.places.model.CategoryFactory;
import com.melranex.places.model.Contact;
import com.melranex.places.model.Place;
import com.melranex.places.server.Api;
import com.melranex.places.ui.assist.CategoryEditAdapter;
import com.melranex.places.ui.dialog.ReviewDialogFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.melranex.places.Wait.idle;
import static com.melranex.places.Wait.map;
import static com.melranex.places.Wait.row;
import static com.melranex.places.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen (PlaceActivity) and what it offers: category tabs, intro cards, search, the
 * People tab, the category manager, distances, the drawer and the startup prompts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class PlaceActivityTest {
    /**
     * The tab titles in their default order, with All and People ahead of the five category tabs;
     * tests that must find the order unchanged compare against this list.
     */
    private static final List<String> ALL_TABS =
            Arrays.asList("All", "People", "Family", "Friends", "Personal", "Temporary", "Public");
    private final Application app = RuntimeEnvironment.getApplication();

    /** The categories' hidden flags and the review rating are process-wide. */
    @After
    public void resetStatics() throws Exception {
        // Unhides every category, so a test that hid one does not shrink the next test's tabs.
        for (Category c : CategoryFactory.CATEGORIES) c.hidden = false;
        Api.isDownloading = false;
        // mRatingFlag is private and static, so it is reset by reflection; a null target works
        // only because the field is static, and 2f is the starting rating that reviewDialog
        // expects.
        Field rating = ReviewDialogFragment.class.getDeclaredField("mRatingFlag");
        rating.setAccessible(true);
        rating.setFloat(null, 2f);
    }

    /** One tab per category; All lists every live place by name, a category tab only its own. */
    @Test
    public void browseByCategoryTabs() throws Exception {
        // The lower-case alpha comes first in the expected All list (alpha, Bravo, Charlie), so
        // All is ordered by name ignoring case, not by insertion order.
        save("Charlie", 0, 10, 10);
        save("alpha", 1, 11, 11);
        save("Bravo", 2, 12, 12);
        // Delta is trashed before the launch, so no list may show it; it shares category 1 with
        // alpha, so the category 1 page must filter it out too.
        Place gone = save("Delta", 1, 13, 13);
        DbHelper.moveToTrash(app, gone);
        FragmentActivity home = launch();

        assertEquals(ALL_TABS, tabs(home));
        // Each page loads on its own, so the test waits until All has all three rows and both
        // category pages have one before comparing.
        until(() -> names(list(home, 0)).size() == 3 && !names(list(home, 1)).isEmpty()
                && !names(list(home, 2)).isEmpty());
        assertEquals(Arrays.asList("alpha", "Bravo", "Charlie"), names(list(home, 0)));
        assertEquals(Collections.singletonList("alpha"), names(list(home, 1)));
        assertEquals(Collections.singletonList("Bravo"), names(list(home, 2)));

        // Family is the third tab, so clicking its view moves the pager to index 2.
        tabView(home, "Family").performClick();
        assertEquals(2, ((ViewPager) home.findViewById(R.id.container)).getCurrentItem());

        // While a download runs, each reload appends only the places new to the list.
        Api.isDownloading = true;
        save("Echo", 0, 14, 14);
        // Waiting for Echo before saving Golf makes the two saves reach the list as separate
        // reloads.
        until(() -> names(list(home, 0)).contains("Echo"));
        save("Golf", 0, 15, 15);
        until(() -> names(list(home, 0)).contains("Golf"));
        assertEquals(Arrays.asList("alpha", "Bravo", "Charlie", "Echo", "Golf"), names(list(home, 0)));
    }

    /**
     * The first matching intro card shows on All: login when signed out; once a card is
     * not to be shown again, the alarm tip, then (ten days after install) the rating card, which
     * its Yes also ends; the permission card whenever location permission is missing.
     */
    @Test
    public void introCardsOnAllList() throws Exception {
        // A doitsp timestamp eleven days back puts the start past the ten-day mark, so the rating
        // card can show once the earlier cards have been dismissed for good.
        prefs().edit().putLong("doitsp", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(11)).commit();
        // Granted here so the permission card stays away until the last step denies the
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        save("Alpha", 0, 10, 10);
        save("Bravo", 0, 11, 11);
        FragmentActivity home = launch();
        View card = introCard(home);
        assertEquals("Did you know you could login?", text(card, R.id.intro_title));
        // Done on the login card opens the sign-in dialog; dismissing that dialog leaves the card
        // in place.
        card.findViewById(R.id.action_done).performClick();
        assertEquals(app.getString(R.string.title_sign_in_up), title(latestDialog()));
        latestDialog().dismiss();
        // Ticking don't-show before dismissing is what lets the next launch move on to the alarm
        // card.
        card.findViewById(R.id.ctv_dontshow).performClick();
        card.findViewById(R.id.action_dismiss).performClick();
        idle();
        // The card disappears from the same screen once the dismissal has been processed.
        assertNull(introCard(home));

        // Each launch builds a fresh activity that reads the preferences again.
        home = launch();
        card = introCard(home);
        assertEquals("Did you know about Place Alarm ?", text(card, R.id.intro_title));
        card.findViewById(R.id.action_done).performClick();
        // Done on the alarm tip only shows a toast that points to the places below.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Click on one your places below"));
        card.findViewById(R.id.ctv_dontshow).performClick();
        card.findViewById(R.id.action_dismiss).performClick();

        home = launch();
        card = introCard(home);
        assertEquals("Support this app!", text(card, R.id.intro_title));
        // Yes on the rating card opens the store page and, as the launch after it shows, ends the
        // card without ticking don't-show.
        card.findViewById(R.id.action_done).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(),
                shadowOf(home).getNextStartedActivity().getDataString());
        assertNull(introCard(launch()));

        // With the permission now denied, the permission card takes the top slot again on the next
        // launch.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        home = launch();
        card = introCard(home);
        assertEquals("Location permission not granted!", text(card, R.id.intro_title));
        card.findViewById(R.id.action_done).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
    }

    /**
     * The search box lists matching places and their matching contacts; a contact row
     * opens its place; a quote in the query is no fault; closing the search brings the tabs back.
     */
    @Test
    public void searchPlacesAndContacts() throws Exception {
        save("Annex", 0, 10, 10);
        // Farm itself does not match the query, but its contact Hanna does; Bob does not.
        Place farm = save("Farm", 0, 11, 11, new Contact("c1", "Hanna", "5550101"), new Contact("c2", "Bob", "5550102"));
        save("Shed", 0, 12, 12);
        FragmentActivity home = launch();
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        idle();
        assertTrue(frame(home) instanceof SearchFragment);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();

        // ann matches Annex by name and Hanna inside the contact name, so the results are Annex,
        // Farm (through its contact) and Hanna's row, in that order.
        search.setQuery("ann", false);
        until(() -> names(frame(home).getView()).size() == 3);
        // Contact rows show the name and number on two lines, which is how names() reads them.
        assertEquals(Arrays.asList("Annex", "Farm", "Hanna\n5550101"), names(frame(home).getView()));
        // A contact row has no primaryAction, so tap clicks the row itself, and that opens the
        // contact's place.
        tap(row(frame(home).getView(), "Hanna\n5550101"));
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(PlaceDetailActivity.class.getName(), open.getComponent().getClassName());
        // The place travels as a Serializable extra named place; comparing ids ties the opened
        // screen to Farm.
        assertEquals(farm.id, ((Place) open.getSerializableExtra("place")).id);

        // The apostrophe in Ann's must not break the lookup; nothing matches, so the empty label
        // shows instead of rows.
        search.setQuery("Ann's", false);
        until(() -> names(frame(home).getView()).isEmpty());
        assertEquals("No Result Found", text(frame(home).getView(), R.id.empty_points));

        // Collapsing the search action view puts the tab fragment back in the frame.
        toolbar.getMenu().findItem(R.id.action_search).collapseActionView();
        idle();
        assertTrue(frame(home) instanceof PlaceTabFragment);
    }

    /** The People tab lists every contact of live places; a row opens its place; a query filters them. */
    @Test
    public void peopleTab() throws Exception {
        // The contacts sit in places of different categories; the People tab still lists them
        // together.
        save("Farm", 1, 11, 11, new Contact("c1", "Hanna", "5550101"));
        Place office = save("Office", 2, 12, 12, new Contact("c2", "Bob", "bob@mail.example"));
        Place old = save("Old", 2, 13, 13, new Contact("c3", "Zed", "5550199"));
        // Zed's place is trashed, so Zed must be left out and exactly two rows remain.
        DbHelper.moveToTrash(app, old);
        FragmentActivity home = launch();
        tabView(home, "People").performClick();
        View people = people(home).getView();
        // The row order is not checked, only that both contacts are present.
        until(() -> names(people).size() == 2);
        assertTrue(names(people).containsAll(Arrays.asList("Hanna\n5550101", "Bob\nbob@mail.example")));

        tap(row(people, "Bob\nbob@mail.example"));
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(office.id, ((Place) open.getSerializableExtra("place")).id);
        // The upper-case BOB still matches Bob, so the filter ignores case and leaves only the
        // email contact.
        people(home).onQueryChange("BOB");
        until(() -> names(people).equals(Collections.singletonList("Bob\nbob@mail.example")));
    }

    /**
     * The drawer (or a long press on a tab) opens the category manager; a moved and a
     * hidden category are saved on Done, and the home tabs follow.
     */
    @Test
    public void manageCategories() throws Exception {
        FragmentActivity home = launch();
        // A long press on a tab starts the manager for a result with screenType 3, the same as the
        // drawer entry below.
        tabView(home, "Family").performLongClick();
        ShadowActivity.IntentForResult fromTab = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(3, fromTab.intent.getIntExtra("screenType", 0));
        home.findViewById(R.id.action_manage_category).performClick();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(3, request.intent.getIntExtra("screenType", 0));

        // Robolectric only records the started intent, so the manager is built from it here and
        // run through setup.
        AppScreenActivity manager = Robolectric.buildActivity(AppScreenActivity.class, request.intent).setup().get();
        idle();
        RecyclerView rows = findRecycler(manager.findViewById(R.id.frame));
        CategoryEditAdapter adapter = (CategoryEditAdapter) rows.getAdapter();
        // Family dragged from third to first place.
        adapter.onItemMove(2, 1);
        // Two single-step moves, 2 to 1 and then 1 to 0, take the list from All, People, Family to
        // Family, All, People.
        adapter.onItemMove(1, 0);
        idle();
        // People, now third, is hidden with its eye icon.
        eye(rows, 2).performClick();
        ((Toolbar) manager.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_done, 0);
        // Done finishes the manager with RESULT_OK once the order is saved.
        assertTrue(manager.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(manager).getResultCode());
        // cat_order is the comma-joined order that the manager saved; the home tabs below follow
        // it.
        assertEquals("1,0,-6,2,3,4,5", prefs().getString("cat_order", null));

        // The manager's result is handed to the home screen by hand, in the form the system would
        // deliver it.
        shadowOf(home).receiveResult(request.intent, shadowOf(manager).getResultCode(), shadowOf(manager).getResultIntent());
        idle();
        // People is hidden, so six tabs remain, with Family moved in front of All.
        assertEquals(Arrays.asList("Family", "All", "Friends", "Personal", "Temporary", "Public"), tabs(home));
    }

    /** Leaving the manager by back discards a hiding too, not only the order. */
    @Test
    public void leavingCategoryManagerDiscardsHiding() throws Exception {
        FragmentActivity home = launch();
        home.findViewById(R.id.action_manage_category).performClick();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        AppScreenActivity manager = Robolectric.buildActivity(AppScreenActivity.class, request.intent).setup().get();
        idle();
        // In the untouched order, position 2 is People, so this click hides it.
        eye(findRecycler(manager.findViewById(R.id.frame)), 2).performClick();
        // Back leaves without Done, so neither the hiding nor any order change may be kept.
        manager.onBackPressed();
        // Whatever result back left behind is delivered just as after Done.
        shadowOf(home).receiveResult(request.intent, shadowOf(manager).getResultCode(), shadowOf(manager).getResultIntent());

        // The list is rebuilt by switching to the map and back.
        uiMode(home);
        // Map and back again rebuild the tab fragment, so any hiding that had been kept would show
        // now.
        uiMode(home);
        // All seven tabs in their default order show that the hiding was discarded.
        assertEquals(ALL_TABS, tabs(home));
    }

    /**
     * "A point on the map" chosen as origin gives each located row "~N km", or "~N mi"
     * with the mile unit; a place without location shows none.
     */
    @Test
    public void distanceFromPickedPoint() throws Exception {
        // North lies 0.1 degree of latitude north of the point picked below, at the same
        // longitude.
        save("North", 0, 12.1, 77.0);
        // LATLNG_INVALID marks Nowhere as having no location, so its row gets no distance.
        save("Nowhere", 0, Place.LATLNG_INVALID, Place.LATLNG_INVALID);
        FragmentActivity home = launch();
        until(() -> names(list(home, 0)).size() == 2);
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_change_location, 0);
        AlertDialog sources = latestDialog();
        // The fourth entry, index 3, of the location-source dialog is the map-pick choice.
        assertEquals(app.getString(R.string.location_pick_map), sources.getListView().getItemAtPosition(3));
        sources.getListView().performItemClick(null, 3, 3);
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(LocationPickerActivity.class.getName(), request.intent.getComponent().getClassName());

        // The controller is kept so the picker can be recreated below.
        ActivityController<LocationPickerActivity> controller = Robolectric.buildActivity(LocationPickerActivity.class, request.intent).setup();
        // Calling the map's click listener directly picks 12.0, 77.0 without a real tap.
        map(controller.get().getSupportFragmentManager()).getOnMapClickListener().onMapClick(new LatLng(12.0, 77.0));
        // The picked point survives a rotation.
        LocationPickerActivity picker = controller.recreate().get();
        ((Toolbar) picker.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_done, 0);
        // The picker's result is handed back to the home screen by hand, as with the category
        // manager.
        shadowOf(home).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        // Kilometres are the default unit.
        assertEquals("~13 km", distance(home, "North"));
        assertEquals(View.GONE, row(list(home, 0), "Nowhere").findViewById(R.id.text_distance).getVisibility());

        // Setting the distance-unit preference to 1 switches to miles, and a new launch reads it.
        prefs().edit().putString(app.getString(R.string.pk_unit_distance), "1").commit();
        FragmentActivity again = launch();
        until(() -> names(list(again, 0)).size() == 2);
        // ~8 mi is the ~13 km figure in miles: 13 / 1.609 is about 8.1.
        assertEquals("~8 mi", distance(again, "North"));
    }

    /** The drawer's share, feedback, credits and themes, and the list/map switch. */
    @Test
    public void drawerEntriesAndMapSwitch() throws Exception {
        FragmentActivity home = launch();
        // Share sends plain text holding the app's store link.
        home.findViewById(R.id.action_share).performClick();
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Hey check out my app at: https://play.google.com/store/apps/details?id=" + app.getPackageName(),
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Feedback opens a chooser that wraps a mailto intent to the feedback address.
        home.findViewById(R.id.action_feedback).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("feedback@mail.example", mail.getData().getSchemeSpecificPart());
        // The subject starts with the app name, the version name and code, and the Android
        // version.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("PlaceBook v:1.0 (1, Android : "));

        home.findViewById(R.id.action_credits).performClick();
        assertEquals("Credits", title(latestDialog()));
        // Themes only shows a toast.
        home.findViewById(R.id.action_themes).performClick();
        assertEquals("Coming soon", ShadowToast.getTextOfLatestToast());

        // Each call to uiMode toggles the frame between the map and the tabs.
        uiMode(home);
        assertTrue(frame(home) instanceof PlaceMapFragment);
        uiMode(home);
        assertTrue(frame(home) instanceof PlaceTabFragment);

        // Left at once, the map's location check ends after the map is gone.
        List<Runnable> checks = new ArrayList<>();
        // While this executor is set, AsyncTasks are queued in checks instead of running, so the
        // checks from the two quick switches below are held back.
        ShadowPausedAsyncTask.overrideExecutor(checks::add);
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_uimode, 0);
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_uimode, 0);
        // The default executor is restored before the queued tasks run, so nothing else gets
        // queued.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The held checks run only after the map fragment has been replaced; the frame must stay
        // on the tabs.
        checks.forEach(Runnable::run);
        idle();
        assertTrue(frame(home) instanceof PlaceTabFragment);

        // Turning the phone rebuilds the drawer; its summary loader does not stay behind.
        int observers = shadowOf(app.getContentResolver()).getContentObservers(Tables.Places.CONTENT_URI).size();
        home.recreate();
        idle();
        assertEquals(observers, shadowOf(app.getContentResolver()).getContentObservers(Tables.Places.CONTENT_URI).size());
    }

    /**
     * More than ten days after install, once the changelog was seen, a start shows the
     * review dialog; the next start the upgrade screen; then neither.
     */
    @Test
    public void startupPromptsAfterTenDays() throws Exception {
        prefs().edit().putLong("doitsp", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(11)).commit();
        FragmentActivity home = launch();
        // The first start past the mark shows the review dialog under the tag rdf and starts no
        // other screen.
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("rdf") instanceof ReviewDialogFragment);
        assertNull(shadowOf(home).getNextStartedActivity());

        // The second start shows no dialog and opens screenType 6, the upgrade screen.
        home = launch();
        assertNull(home.getSupportFragmentManager().findFragmentByTag("rdf"));
        Intent upgrade = shadowOf(home).getNextStartedActivity();
        assertEquals(6, upgrade.getIntExtra("screenType", 0));

        // The third start shows neither.
        home = launch();
        assertNull(home.getSupportFragmentManager().findFragmentByTag("rdf"));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /** Four stars or more and OK open the Play Store page; fewer just close the dialog. */
    @Test
    public void reviewDialog() throws Exception {
        FragmentActivity home = launch();
        home.findViewById(R.id.action_rate_us).performClick();
        idle();
        AlertDialog dialog = reviewDialog(home);
        RatingBar stars = dialog.findViewById(R.id.rating);
        // The dialog opens at the 2 stars that resetStatics restores.
        assertEquals(2f, stars.getRating(), 0);
        // Three stars and OK only close the dialog.
        rate(stars, 3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());

        home.findViewById(R.id.action_rate_us).performClick();
        idle();
        dialog = reviewDialog(home);
        stars = dialog.findViewById(R.id.rating);
        // The dialog reopens at 3, the rating chosen last time, kept in the static mRatingFlag.
        assertEquals(3f, stars.getRating(), 0);
        // Four stars and OK open the store page.
        rate(stars, 4);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), store.getDataString());
    }

    // ---- helpers ----

    private FragmentActivity launch() throws Exception {
        // As after the first start: this version's changelog has been seen.
        prefs().edit().putBoolean("pkwhatsnew" + Utils.getVersionCode(app, app.getPackageName()), false).commit();
        // Bound before every launch, since this class has no @Before that does it.
        Start.bindStore(new BillingStandIn());
        return (FragmentActivity) Start.launch();
    }

    /**
     * The id is p- plus the name (Delta gives p-Delta), so names must differ within a test; the
     * place is returned so tests can trash it or compare ids.
     */
    private Place save(String name, int category, double lat, double lng, Contact... contacts) {
        Place place = new Place("p-" + name);
        place.name = name;
        place.category_type = category;
        place.latitude = lat;
        place.longitude = lng;
        place.setContacts(Arrays.asList(contacts));
        DbHelper.addOrUpdatePlace(app, place);
        return place;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static Fragment frame(FragmentActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /** Switches list and map; the map is left only once it shows its location-off button. */
    private static void uiMode(FragmentActivity home) {
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_uimode, 0);
        idle();
        // When the switch lands on the map, waits until the location-off button is visible, so the
        // map has finished its check before the next switch.
        if (frame(home) instanceof PlaceMapFragment) {
            View locationOff = frame(home).getView().findViewById(R.id.action_enable_location);
            until(() -> locationOff.getVisibility() == View.VISIBLE);
        }
    }

    private static List<String> tabs(FragmentActivity home) {
        TabLayout tabs = home.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
        return titles;
    }

    private static View tabView(FragmentActivity home, String title) {
        // The TabLayout's first child is the strip with one view per tab, in the order tabs()
        // reports, so the title's index picks its view.
        LinearLayout strip = (LinearLayout) ((TabLayout) home.findViewById(R.id.tabs)).getChildAt(0);
        return strip.getChildAt(tabs(home).indexOf(title));
    }

    /** The view of the tab page listing category id (0 = All). */
    private static View list(FragmentActivity home, int category) {
        // Pages are matched by the category argument they were created with, not by their position
        // in the pager.
        for (Fragment f : frame(home).getChildFragmentManager().getFragments()) {
            if (f instanceof PlaceFragment && f.getArguments().getInt(PlaceFragment.EXTRA_CATEGORY_TYPE) == category) {
                return f.getView();
            }
        }
        // A missing page fails the test with the category in the message.
        throw new AssertionError("no page for category " + category);
    }

    private static PeopleFragment people(FragmentActivity home) {
        for (Fragment f : frame(home).getChildFragmentManager().getFragments()) {
            if (f instanceof PeopleFragment) return (PeopleFragment) f;
        }
        throw new AssertionError("no People page");
    }

    private static View introCard(FragmentActivity home) {
        // Waits until All has a row, so the list has loaded; the card is the parent of its title
        // view, or null when no title is shown.
        until(() -> names(list(home, 0)).size() > 0);
        return list(home, 0).findViewById(R.id.intro_title) == null ? null
                : (View) list(home, 0).findViewById(R.id.intro_title).getParent();
    }

    /** The rows' names (place rows and contact rows) under root, in order. */
    private static List<String> names(View root) {
        List<String> names = new ArrayList<>();
        collect(root, names);
        return names;
    }

    private static void collect(View view, List<String> names) {
        // Only visible name views count, so hidden rows are skipped, and the search does not go
        // inside a view that matched.
        if (view.getId() == R.id.name && view.isShown()) {
            names.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), names);
            }
        }
    }

    /** Taps a row: a place row's primaryAction, or a contact row itself. */
    private static void tap(View row) {
        // Place rows have a primaryAction; contact rows do not, so the row itself is clicked.
        View primary = row.findViewById(R.id.primaryAction);
        (primary != null ? primary : row).performClick();
    }

    private static String title(AlertDialog dialog) {
        // alertTitle is the AlertDialog's own title view.
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    private static String distance(FragmentActivity home, String place) {
        View label = row(list(home, 0), place).findViewById(R.id.text_distance);
        // Null when the label is hidden, as it is for a place without location.
        return label.getVisibility() == View.VISIBLE ? ((TextView) label).getText().toString() : null;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static RecyclerView findRecycler(View view) {
        // Depth-first search that returns the first RecyclerView found, or null when there is
        // none.
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findRecycler(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View eye(RecyclerView rows, int position) {
        // The row at this position must be laid out, or no view holder is found for it.
        return ((CategoryEditAdapter.ItemViewHolder) rows.findViewHolderForAdapterPosition(position)).action_visibility;
    }

    private static AlertDialog reviewDialog(FragmentActivity home) {
        return (AlertDialog) ((ReviewDialogFragment) home.getSupportFragmentManager().findFragmentByTag("rdf")).getDialog();
    }

    /** Steps the rating bar with the arrow keys, as a keyboard user would. */
    private static void rate(RatingBar stars, int rating) {
        // The direction comes from the current rating; for example, going from 2 to 3 presses
        // right once.
        int key = rating > stars.getRating() ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
        // At most ten presses, so a bar that never reaches the rating stops, and the assert below
        // reports it.
        for (int i = 0; i < 10 && stars.getRating() != rating; i++) {
            stars.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        assertEquals(rating, stars.getRating(), 0);
    }
}
