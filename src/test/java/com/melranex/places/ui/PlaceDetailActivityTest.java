/*
 * Robolectric tests drive the place detail screen and the screens it opens. Each test builds
 * places with newPlace and addPhoto, stores them through DbHelper, and launches each next screen
 * from the intent the previous one started. It then checks views, toasts, intents, map markers and
 * stored rows. Asynchronous loading is awaited with Wait.until or idle. attachedMap also advances
 * the main looper 600 ms before looking up the map. The static sNextId counter supplies every
 * place and photo id. The @After hook signs out of Firebase after every test, which undoes the
 * account downloadBackedUpPhoto creates.
 */
package com.melranex.places.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;
import com.melranex.places.Constants;
import com.melranex.places.PlaceApplication;
import com.melranex.places.R;
import com.melranex.places.Start;
import com.melranex.places.Wait;
import com.melranex.places.assist.FireBase;
import com.melranex.places.assist.IntentHelper;
import com.melranex.places.data.DbHelper;
import com.melranex.places.geofence.GeoFenceHelper;
import com.melranex.places.geofence.GeoFenceTransitionService;
import com.melranex.places.model.Contact;
import com.melranex.places.model.FenceAlarm;
import com.melranex.places.model.Photo;
import com.melranex.places.model.Place;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.StorageMetadata;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static com.melranex.places.Wait.idle;
import static com.melranex.places.Wait.row;
import static com.melranex.places.Wait.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The detail screen and what is reached from it: its actions, trash, the full-screen photo, the
 * photo download, the map of all places and the photo cache's clean-up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaceDetailActivityTest {
    /**
     * Only ever pre-incremented, so each place id, photo id or photo index drawn from it is new;
     * for example a seed of 1000 gives place "1001" and then photo 1002.
     */
    private static long sNextId = System.currentTimeMillis();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void signOut() {
        // Runs after every test, including those that never signed in.
        FirebaseAuth.getInstance(FirebaseApp.getInstance()).signOut();
    }

    /** The detail screen shows the place's fields, cards and map; no location hides map actions. */
    @Test
    public void viewDetail() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Place place = newPlace("Home", 12.5, 77.25);
        place.category_type = 1;
        place.description = "Blue gate";
        place.address = "12 Main St";
        place.landmark = "Park";
        place.setContacts(Arrays.asList(new Contact("c1", "Ann", "5551234"),
                new Contact("c2", "Bob", "bob@mail.example")));
        byte[] jpeg = jpeg();
        // Slot index 0 of photosIndex is the one the screen shows in R.id.photo_1.
        place.photosIndex[0] = addPhoto(place, jpeg);
        DbHelper.addOrUpdatePlace(app, place);
        // A return of 0 is taken as success here; the 1000 passed in reappears below as the map
        // circle's radius.
        assertEquals(0, place.saveAlarm(app, new FenceAlarm(1000, 0)));

        PlaceDetailActivity detail = openDetail(place.id);
        assertEquals("Home", ((Toolbar) detail.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Family", text(detail, R.id.category));
        // The landmark shows in parentheses on its own line and is appended under the address as
        // "Near to Park".
        assertEquals("(Park)", text(detail, R.id.landmark));
        assertEquals("Blue gate", text(detail.findViewById(R.id.container_description), R.id.references_content_text));
        assertEquals("12 Main St\nNear to Park", text(detail.findViewById(R.id.container_address), R.id.references_content_text));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.container_maplink).getVisibility());
        assertTrue(((Switch) detail.findViewById(R.id.container_geofence).findViewById(R.id.enable)).isChecked());
        ViewGroup contacts = detail.findViewById(R.id.container_contacts);
        assertEquals(2, contacts.getChildCount());
        assertNotNull(row(contacts, "Ann\n5551234"));
        assertNotNull(row(contacts, "Bob\nbob@mail.example"));
        View slot = detail.findViewById(R.id.photo_1);
        // The slot's image is not set synchronously during setup, so the test polls until the
        // ImageView holds a BitmapDrawable with a bitmap.
        until(() -> hasBitmap(slot.findViewById(R.id.image)));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.card_images).getVisibility());

        // The embedded map gets one marker at the place's coordinates, one circle with the alarm
        // radius, and camera zoom 13.
        GoogleMap map = attachedMap(detail.getSupportFragmentManager());
        assertEquals(1, map.getMarkers().size());
        assertEquals(new LatLng(12.5, 77.25), map.getMarkers().get(0).getPosition());
        assertEquals(1000, map.getCircles().get(0).getRadius(), 0);
        assertEquals(13f, map.getCameraPosition().zoom, 0);

        // LATLNG_INVALID in both coordinates is the no-location case: the latlng text shows the
        // no-location message, the map link, geofence and photo cards are gone, and with no
        // contacts the list holds one placeholder row.
        Place nowhere = newPlace("Nowhere", Place.LATLNG_INVALID, Place.LATLNG_INVALID);
        DbHelper.addOrUpdatePlace(app, nowhere);
        PlaceDetailActivity none = openDetail(nowhere.id);
        assertEquals(app.getString(R.string.message_no_location), text(none, R.id.latlng));
        assertEquals(View.GONE, none.findViewById(R.id.container_maplink).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.container_geofence).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.card_images).getVisibility());
        assertNotNull(row(none.findViewById(R.id.container_contacts), "No Numbers linked"));
        // Show on map without a location only toasts the unsupported-action message and starts no
        // activity.
        menu(none, R.id.action_map);
        assertEquals(app.getString(R.string.toast_unspported_action), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(none).getNextStartedActivity());
    }

    /** Directions, share, copy, the map screen, and the contact rows' call, SMS, mail and contact book. */
    @Test
    public void actOnPlace() {
        Place place = newPlace("Cafe", 48.85, 2.35);
        place.setContacts(Arrays.asList(new Contact("c1", "Ann", "5551234"),
                new Contact("c2", "Bob", "bob@mail.example")));
        DbHelper.addOrUpdatePlace(app, place);
        PlaceDetailActivity detail = openDetail(place.id);
        // Every map action below uses this one string: coordinates after "loc:", then a space, a
        // newline and the name in parentheses. Directions parse it as the data Uri, while share
        // and copy use it as plain text.
        String mapUrl = "http://maps.google.com/maps?q=loc:48.85,2.35 \n(Cafe)";
        View mapLink = detail.findViewById(R.id.container_maplink);

        mapLink.findViewById(R.id.action_one).performClick();
        Intent directions = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertEquals(Uri.parse(mapUrl), directions.getData());
        mapLink.findViewById(R.id.action_two).performClick();
        Intent share = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(mapUrl, share.getStringExtra(Intent.EXTRA_TEXT));
        mapLink.findViewById(R.id.action_three).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(mapUrl, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());
        // A click on the map link row itself starts the same VIEW intent as its first action.
        mapLink.performClick();
        assertEquals(Uri.parse(mapUrl), shadowOf(detail).getNextStartedActivity().getData());

        menu(detail, R.id.action_map);
        assertMapScreen(shadowOf(detail).getNextStartedActivity(), place.id);
        // The overlay on the embedded map starts the same map screen as the menu item.
        detail.findViewById(R.id.map_overlay).performClick();
        assertMapScreen(shadowOf(detail).getNextStartedActivity(), place.id);

        // A phone row's three actions dial, send SMS and open the contact book, all with the
        // number in a tel or smsto Uri.
        View phone = row(detail.findViewById(R.id.container_contacts), "Ann\n5551234");
        phone.findViewById(R.id.action_one).performClick();
        assertIntent(shadowOf(detail).getNextStartedActivity(), Intent.ACTION_DIAL, "tel:5551234");
        phone.findViewById(R.id.action_two).performClick();
        assertIntent(shadowOf(detail).getNextStartedActivity(), Intent.ACTION_SENDTO, "smsto:5551234");
        phone.findViewById(R.id.action_three).performClick();
        assertIntent(shadowOf(detail).getNextStartedActivity(),
                "com.android.contacts.action.SHOW_OR_CREATE_CONTACT", "tel:5551234");
        // openOrCreateContact is checked directly for the e-mail contact, giving a mailto Uri
        // instead of tel.
        assertIntent(IntentHelper.openOrCreateContact(new Contact("c2", "Bob", "bob@mail.example")),
                "com.android.contacts.action.SHOW_OR_CREATE_CONTACT", "mailto:bob@mail.example");
        View mail = row(detail.findViewById(R.id.container_contacts), "Bob\nbob@mail.example");
        // For an e-mail contact the SMS action is hidden, and the first action starts a chooser
        // whose EXTRA_INTENT carries the SENDTO mailto intent.
        assertEquals(View.GONE, mail.findViewById(R.id.action_two).getVisibility());
        mail.findViewById(R.id.action_one).performClick();
        assertIntent(shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT),
                Intent.ACTION_SENDTO, "mailto:bob@mail.example");
    }

    /**
     * A place opened from the home list is moved to trash; it leaves the home list and gets no
     * alarm; the drawer's Trash lists it; a row's trash icon deletes it for good; Empty trash deletes the rest.
     */
    @Test
    public void moveToTrashAndEmptyIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Place attic = newPlace("Attic", 10, 10);
        Place barn = newPlace("Barn", 11, 11);
        Place cellar = newPlace("Cellar", 12, 12);
        for (Place p : Arrays.asList(attic, barn, cellar)) {
            DbHelper.addOrUpdatePlace(app, p);
            assertEquals(0, p.saveAlarm(app, new FenceAlarm(500, 0)));
        }
        // reRegister registers fences for the three places with alarms; the wait only checks that
        // Attic's and Cellar's fences appear.
        new GeoFenceHelper(app).reRegister();
        until(() -> fence(attic.id) != null && fence(cellar.id) != null);
        Start.bindStore(new BillingStandIn());
        Activity home = Start.launch();
        until(() -> listed(home).containsAll(Arrays.asList("Attic", "Barn", "Cellar")));

        // Each place is opened as the home list opens it: the row's primary action is clicked, and
        // the started intent is used to build the detail screen. Then Delete is run from the menu,
        // which toasts and finishes the detail screen.
        for (String name : Arrays.asList("Attic", "Barn")) {
            row(home.getWindow().getDecorView(), name).findViewById(R.id.primaryAction).performClick();
            Intent open = shadowOf(home).getNextStartedActivity();
            PlaceDetailActivity detail = Robolectric.buildActivity(PlaceDetailActivity.class, open).setup().get();
            menu(detail, R.id.action_delete);
            assertEquals("Moved to trash", ShadowToast.getTextOfLatestToast());
            assertTrue(detail.isFinishing());
        }
        // The trashed place stays in the table, flagged isTrashed.
        assertTrue(DbHelper.getPlace(app, attic.id).isTrashed);
        // The home list refreshes asynchronously, so the test polls until both trashed rows are
        // gone and Cellar remains.
        until(() -> !listed(home).contains("Attic") && !listed(home).contains("Barn") && listed(home).contains("Cellar"));

        // Trashing leaves the fences registered; entering both fences notifies only the live place.
        shadowOf(app).clearStartedServices();
        // Started services are cleared first, so getNextStartedService returns the one this send
        // starts. The PendingIntent is sent with an enter transition naming both Attic and Cellar.
        // The resulting service intent is then run by building GeoFenceTransitionService directly.
        fence(attic.id).send(app, 0, new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new ArrayList<>(Arrays.asList(attic.id, cellar.id))));
        Robolectric.buildService(GeoFenceTransitionService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        until(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        // Exactly one notification, titled Cellar: the trashed Attic named in the same event is
        // skipped.
        assertEquals(1, shown.size());
        assertEquals("Cellar", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        home.findViewById(R.id.action_trash).performClick();
        Intent trashIntent = shadowOf(home).getNextStartedActivity();
        // screenType 1 selects the trash list in AppScreenActivity; other values in these tests
        // are 2 for the map, 5 for settings and 7 for the full-screen photo.
        assertEquals(1, trashIntent.getIntExtra("screenType", 0));
        AppScreenActivity trash = Robolectric.buildActivity(AppScreenActivity.class, trashIntent).setup().get();
        until(() -> listed(trash).equals(Arrays.asList("Attic", "Barn")));

        // In the trash list a row's R.id.action_direction deletes for good: the row stays in the
        // table with status DELETED and leaves the list.
        row(trash.getWindow().getDecorView(), "Attic").findViewById(R.id.action_direction).performClick();
        assertEquals(Constants.Status.DELETED, DbHelper.getPlace(app, attic.id).status);
        until(() -> listed(trash).equals(Arrays.asList("Barn")));

        // Empty trash asks for confirmation first; idle runs the posted work from the positive
        // button before Barn's status is read.
        shadowOf(trash).clickMenuItem(R.id.action_delete_all);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Constants.Status.DELETED, DbHelper.getPlace(app, barn.id).status);
        until(() -> listed(trash).isEmpty());
        assertEquals("No trash found", text(trash, R.id.empty_title));
        // Cellar, never trashed, keeps status MODIFIED.
        assertEquals(Constants.Status.MODIFIED, DbHelper.getPlace(app, cellar.id).status);
    }

    /** The photo card opens the full-screen photo; pinch zoom and double tap; save and share need storage permission. */
    @Test
    public void fullScreenPhoto() throws Exception {
        Place place = newPlace("Lake", 1, 1);
        byte[] jpeg = jpeg();
        long photoId = addPhoto(place, jpeg);
        place.photosIndex[0] = photoId;
        DbHelper.addOrUpdatePlace(app, place);
        PlaceDetailActivity detail = openDetail(place.id);
        ImageView slot = detail.findViewById(R.id.photo_1).findViewById(R.id.image);
        until(() -> hasBitmap(slot));
        // photo_2 holds no photo, so tapping it toasts sfc_empty and starts nothing.
        detail.findViewById(R.id.photo_2).findViewById(R.id.image).performClick();
        assertEquals(app.getString(R.string.sfc_empty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(detail).getNextStartedActivity());
        slot.performClick();
        Intent open = shadowOf(detail).getNextStartedActivity();
        // screenType 7 is the full-screen photo.
        assertEquals(7, open.getIntExtra("screenType", 0));
        AppScreenActivity screen = Robolectric.buildActivity(AppScreenActivity.class, open).setup().get();
        idle();
        // The image view is read through the fragment's mImageView field.
        FullScreenImageFragment fragment = (FullScreenImageFragment) screen.getSupportFragmentManager().findFragmentById(R.id.frame);
        ImageView image = fragment.mImageView;
        assertTrue(hasBitmap(image));

        touch(image, 0, MotionEvent.ACTION_DOWN, 100, 100);
        touch(image, 10, MotionEvent.ACTION_UP, 100, 100);
        // base is the x scale of the image matrix after a single tap and before any pinch.
        float base = scale(image);
        touch(image, 1000, MotionEvent.ACTION_DOWN, 100, 100);
        // The second finger goes down at (200,100); its pointer index 1 is encoded by shifting it
        // by ACTION_POINTER_INDEX_SHIFT into the action.
        touch(image, 1010, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
        // Both fingers move outward, to x 50 and 250, so their distance grows from 100 to 200 and
        // the scale is expected to double.
        touch(image, 1020, MotionEvent.ACTION_MOVE, 50, 100, 250, 100);
        assertEquals(2 * base, scale(image), 0.001);
        touch(image, 1030, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 100, 250, 100);
        touch(image, 1040, MotionEvent.ACTION_UP, 50, 100);
        // Two taps with downs 150 ms apart and almost a second after the pinch ended are taken as
        // a double tap, which brings the scale back to base.
        touch(image, 2000, MotionEvent.ACTION_DOWN, 100, 100);
        touch(image, 2050, MotionEvent.ACTION_UP, 100, 100);
        touch(image, 2150, MotionEvent.ACTION_DOWN, 100, 100);
        touch(image, 2200, MotionEvent.ACTION_UP, 100, 100);
        assertEquals(base, scale(image), 0.001);

        // The saved name is the place name, an underscore and the photo id, with .jpg, under
        // PLACEBOOK_IMAGES.
        File saved = new File(Constants.Paths.PLACEBOOK_IMAGES, "Lake_" + photoId + ".jpg");
        // The first save runs without storage permission: it writes nothing and requests
        // READ_EXTERNAL_STORAGE. After the grant, the same item writes the exact JPEG bytes.
        shadowOf(screen).clickMenuItem(R.id.action_save);
        assertFalse(saved.exists());
        assertTrue(Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_EXTERNAL_STORAGE));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(screen).clickMenuItem(R.id.action_save);
        assertArrayEquals(jpeg, Files.readAllBytes(saved.toPath()));
        assertEquals("Saved successfully at\n" + saved.getPath(), ShadowToast.getTextOfLatestToast());

        // As the platform sets up an app that targets API 24 or later: a file:// uri sent out throws.
        StrictMode.VmPolicy policy = StrictMode.getVmPolicy();
        // initVmDefaults is private in StrictMode and reached by reflection; it applies the VM
        // policy for the app info's target SDK. The earlier policy is restored in finally so later
        // tests keep it.
        Method vmDefaults = StrictMode.class.getDeclaredMethod("initVmDefaults", ApplicationInfo.class);
        vmDefaults.setAccessible(true);
        vmDefaults.invoke(null, app.getApplicationInfo());
        try {
            shadowOf(screen).clickMenuItem(R.id.action_share);
        } finally {
            StrictMode.setVmPolicy(policy);
        }
        // Sharing passed under that policy. The chooser wraps a SEND intent of type image/jpeg
        // with a read grant, whose stream Uri has the app's fileprovider authority. Its last path
        // segment names a copy in the image cache dir holding the same bytes.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(app.getPackageName() + ".fileprovider", stream.getAuthority());
        File shared = new File(Constants.Paths.getImageCacheDir(app), stream.getLastPathSegment());
        assertArrayEquals(jpeg, Files.readAllBytes(shared.toPath()));
    }

    /** A backed-up photo is downloaded into its slot; a photo missing from storage loses its link. */
    @Test
    public void downloadBackedUpPhoto() {
        // The address includes nanoTime, so each run creates a new account; creating it signs that
        // user in for the storage calls, and the @After hook signs out.
        FirebaseAuth.getInstance(FirebaseApp.getInstance())
                .createUserWithEmailAndPassword("t-detail-" + System.nanoTime() + "@mail.example", "secret1");
        Place place = newPlace("Villa", 3, 3);
        // Three fresh ids with no local Photo rows: stored and later are uploaded to storage,
        // missing never is.
        long stored = ++sNextId;
        long missing = ++sNextId;
        long later = ++sNextId;
        place.photosIndex[0] = stored;
        place.photosIndex[1] = missing;
        place.photosIndex[2] = later;
        DbHelper.addOrUpdatePlace(app, place);
        byte[] jpeg = jpeg();
        // Each upload goes to the reference FireBase.getPhotoRef gives for that photo id and
        // place, with the image content type.
        for (long id : new long[]{stored, later}) {
            FireBase.getInstance().getPhotoRef(new Photo(id, place.id))
                    .putBytes(jpeg, new StorageMetadata.Builder().setContentType(Photo.CONTENT_IMAGE).build());
        }

        PlaceDetailActivity detail = openDetail(place.id);
        View first = detail.findViewById(R.id.photo_1);
        View second = detail.findViewById(R.id.photo_2);
        // A slot whose index has no local row shows action_add, described as "Download".
        until(() -> first.findViewById(R.id.action_add).getVisibility() == View.VISIBLE
                && second.findViewById(R.id.action_add).getVisibility() == View.VISIBLE);
        assertEquals("Download", first.findViewById(R.id.action_add).getContentDescription());

        // Downloading stored writes a synced Photo row with the same bytes; the slot then shows
        // the bitmap and hides the button.
        first.findViewById(R.id.action_add).performClick();
        until(() -> DbHelper.getPhoto(app, stored) != null);
        Photo downloaded = DbHelper.getPhoto(app, stored);
        assertArrayEquals(jpeg, downloaded.data);
        assertTrue(downloaded.isSynced);
        until(() -> hasBitmap(first.findViewById(R.id.image)));
        assertEquals(View.GONE, first.findViewById(R.id.action_add).getVisibility());

        // missing has no object in storage, so its index 1 is reset to -1 while index 0 is kept.
        // No row is written, the storage error message is toasted, and the slot stays empty with
        // its button hidden.
        second.findViewById(R.id.action_add).performClick();
        until(() -> DbHelper.getPlace(app, place.id).photosIndex[1] == -1);
        assertEquals(stored, DbHelper.getPlace(app, place.id).photosIndex[0]);
        assertNull(DbHelper.getPhoto(app, missing));
        assertEquals("Object does not exist at location.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, second.findViewById(R.id.action_add).getVisibility());
        assertFalse(hasBitmap(second.findViewById(R.id.image)));

        // Removed from the edit form while it downloads: the bytes still reach their own record.
        EditPlaceActivity edit = Robolectric.buildActivity(EditPlaceActivity.class,
                EditPlaceActivity.getLaunchIntent(app, DbHelper.getPlace(app, place.id))).setup().get();
        // The edit form is opened from the reread place, so photo_3 holds index 2, the later id.
        // The download is started and the photo deleted at once.
        View third = edit.findViewById(R.id.photo_3);
        until(() -> "Download".equals(third.findViewById(R.id.action_add).getContentDescription()));
        third.findViewById(R.id.action_add).performClick();
        third.findViewById(R.id.action_delete).performClick();
        until(() -> DbHelper.getPhoto(app, later) != null);
        assertArrayEquals(jpeg, DbHelper.getPhoto(app, later).data);
    }

    /** The map of all places from a detail's Show on map; a marker tapped twice opens its detail. */
    @Test
    public void mapOfAllPlaces() {
        // Four places: Alpha with an 800 m alarm, Beta plain, Gamma without location, and Delta
        // trashed. Only Alpha and Beta get markers and only Alpha a circle. The camera targets
        // Beta, the place the detail screen was opened for.
        Place alarm = newPlace("Alpha", 20, 30);
        DbHelper.addOrUpdatePlace(app, alarm);
        assertEquals(0, alarm.saveAlarm(app, new FenceAlarm(800, 0)));
        Place plain = newPlace("Beta", 21, 31);
        Place nowhere = newPlace("Gamma", Place.LATLNG_INVALID, Place.LATLNG_INVALID);
        Place trashed = newPlace("Delta", 22, 32);
        for (Place p : Arrays.asList(plain, nowhere, trashed)) {
            DbHelper.addOrUpdatePlace(app, p);
        }
        DbHelper.moveToTrash(app, trashed);

        PlaceDetailActivity detail = openDetail(plain.id);
        menu(detail, R.id.action_map);
        AppScreenActivity screen = Robolectric.buildActivity(AppScreenActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        PlaceMapFragment fragment = (PlaceMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.frame);
        GoogleMap map = attachedMap(fragment.getChildFragmentManager());
        until(() -> map.getMarkers().size() == 2);
        List<String> titles = new ArrayList<>();
        for (Marker m : map.getMarkers()) titles.add(m.getTitle());
        assertTrue(titles.containsAll(Arrays.asList("Alpha", "Beta")));
        assertEquals(1, map.getCircles().size());
        Circle circle = map.getCircles().get(0);
        assertEquals(new LatLng(20, 30), circle.getCenter());
        assertEquals(800, circle.getRadius(), 0);
        assertEquals(new LatLng(21, 31), map.getCameraPosition().target);

        Marker alpha = map.getMarkers().get(titles.indexOf("Alpha"));
        // A first click on a marker only shows its info window; a second click on the same marker
        // starts the detail screen with that Place in EXTRA_PLACE.
        map.getOnMarkerClickListener().onMarkerClick(alpha);
        assertTrue(alpha.isInfoWindowShown());
        assertNull(shadowOf(screen).getNextStartedActivity());
        map.getOnMarkerClickListener().onMarkerClick(alpha);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(PlaceDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(alarm.id, ((Place) open.getSerializableExtra(PlaceDetailActivity.EXTRA_PLACE)).id);

        // The map's view made again twice, as on return from a back stack, then the map closed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Location permission is granted before the view is rebuilt. Each detach and attach with
        // commitNow tears down and recreates the map's view. After remove, LocationManager must
        // hold no location update listeners.
        FragmentManager fm = screen.getSupportFragmentManager();
        for (int i = 0; i < 2; i++) {
            fm.beginTransaction().detach(fragment).commitNow();
            fm.beginTransaction().attach(fragment).commitNow();
        }
        fm.beginTransaction().remove(fragment).commitNow();
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .getRequestLocationUpdateListeners().isEmpty());
    }

    /** On low memory the photo blob cache is cleared and image-cache files older than 3 minutes go. */
    @Test
    public void lowMemoryClearsPhotoCache() throws Exception {
        Place place = newPlace("Pier", 5, 5);
        long photoId = addPhoto(place, jpeg());
        assertNotNull(DbHelper.getPhoto(app, photoId).data);
        // With a null cursor, getPhotoBlob answers from the cache, which holds the blob just
        // stored.
        assertNotNull(PlaceApplication.getPhotoBlob(photoId, (Cursor) null));
        File dir = Constants.Paths.getImageCacheDir(app);
        dir.mkdirs();
        File old = new File(dir, "old.jpg");
        File fresh = new File(dir, "fresh.jpg");
        Files.write(old.toPath(), new byte[]{1});
        Files.write(fresh.toPath(), new byte[]{1});
        // old is backdated 4 minutes, past the 3-minute cut-off, while fresh keeps its current
        // time.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 4 * Constants.TIME.MINUTE));

        // Called directly on the application, as the platform would on low memory.
        app.onLowMemory();
        assertNull(PlaceApplication.getPhotoBlob(photoId, (Cursor) null));
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }

    // --- helpers ---

    private static Place newPlace(String name, double lat, double lng) {
        // The id is the next counter value as a string; coordinates are taken as given,
        // LATLNG_INVALID included.
        Place place = new Place(String.valueOf(++sNextId));
        place.name = name;
        place.latitude = lat;
        place.longitude = lng;
        return place;
    }

    /** As the edit screen stores a picked photo. */
    private long addPhoto(Place place, byte[] data) {
        // The photo takes the next counter id and records slot "0" in its metadata before it is
        // stored.
        Photo photo = new Photo(++sNextId, place.id);
        photo.data = data;
        photo.metadata.put("slot", "0");
        DbHelper.addPhoto(app, photo, false);
        return photo.id;
    }

    private static byte[] jpeg() {
        // A 64x48 solid-colour bitmap compressed at quality 100; tests compare stored, saved and
        // downloaded bytes with the array returned here.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 120, 200));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /** As a list row or the notification opens it: the Place read from the table. */
    private PlaceDetailActivity openDetail(String id) {
        // The Place is reread from the table so the screen gets the stored state; idle then runs
        // work already posted to the main looper.
        PlaceDetailActivity activity = Robolectric.buildActivity(PlaceDetailActivity.class,
                PlaceDetailActivity.getLaunchIntent(app, DbHelper.getPlace(app, id))).setup().get();
        idle();
        return activity;
    }

    /**
     * Runs the toolbar menu item with that id, with flags 0, as a tap would.
     */
    private static void menu(PlaceDetailActivity detail, int id) {
        ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    /** The map of the SupportMapFragment R.id.map in fm, once the screen has attached it. */
    private static GoogleMap attachedMap(FragmentManager fm) {
        // Advances the main looper by 600 ms of virtual time before Wait.map looks up the map.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        return Wait.map(fm);
    }

    /** The PendingIntent Play services keeps for the place's fence, or null. */
    private static PendingIntent fence(String placeId) {
        // Matches each registered fence's request id to the place id and returns the first match,
        // or null when none matches.
        for (Map.Entry<Geofence, PendingIntent> e : LocationServices.GeofencingApi.getRegisteredGeofences().entrySet()) {
            if (e.getKey().getRequestId().equals(placeId)) return e.getValue();
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The shown list rows' names, in order. */
    private static List<String> listed(Activity activity) {
        List<String> names = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), names);
        return names;
    }

    private static void collect(View view, List<String> names) {
        // Depth-first walk: a shown primaryAction view counts as one row and its children are not
        // searched, while hidden rows are skipped. Names therefore come in view-tree order.
        if (view.getId() == R.id.primaryAction && view.isShown()) {
            names.add(text(view, R.id.name));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), names);
            }
        }
    }

    private static void assertMapScreen(Intent intent, String placeId) {
        assertEquals(AppScreenActivity.class.getName(), intent.getComponent().getClassName());
        // screenType 2 is the map screen; its fragmentArgs bundle carries the Place under
        // PlaceMapFragment.EXTRA_PLACE.
        assertEquals(2, intent.getIntExtra("screenType", 0));
        Bundle args = intent.getBundleExtra("fragmentArgs");
        assertEquals(placeId, ((Place) args.getSerializable(PlaceMapFragment.EXTRA_PLACE)).id);
    }

    private static void assertIntent(Intent intent, String action, String data) {
        assertEquals(action, intent.getAction());
        // Compares the scheme and the scheme-specific part joined by a colon, so a tel Uri reads
        // "tel:5551234"; an intent without data fails here.
        assertEquals(data, intent.getData().getScheme() + ":" + intent.getData().getSchemeSpecificPart());
    }

    /**
     * xy holds one x,y pair per pointer, with pointer ids 0 to n-1; for example (1020,
     * ACTION_MOVE, 50, 100, 250, 100) moves two fingers to (50,100) and (250,100). All events
     * share downTime 0, and each is recycled after dispatch.
     */
    private static void touch(View view, long time, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        MotionEvent event = MotionEvent.obtain(0, time, action, n, props, coords, 0, 0, 1f, 1f, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static boolean hasBitmap(View image) {
        Drawable drawable = ((ImageView) image).getDrawable();
        // False for a null drawable, a drawable of another type, or a BitmapDrawable without a
        // bitmap.
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null;
    }

    private static float scale(ImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        // Reads MSCALE_X from the 3x3 image matrix.
        return values[Matrix.MSCALE_X];
    }
}
