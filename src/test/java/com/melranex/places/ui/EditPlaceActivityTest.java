/*
 * Robolectric tests that drive the place form (EditPlaceActivity) and the screens it opens by
 * clicks, menu actions and delivered activity results, then check what ended up in the database,
 * in result intents and in newly started intents. Each test opens the form through open(), which
 * builds it, runs idle() and clears the intents started so far, so later getNextStartedActivity
 * calls see only what the test caused. Recursive view finders and dialog helpers fill in the form,
 * and until() polls for work that may finish later. Two shadows, GeocoderWithAddress and
 * ScannerWithUri, replace reverse geocoding and media scanning only in tests that name them in
 * @Config. All database access goes through the shared app context.
 */
package com.melranex.places.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.media.MediaScannerConnection;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;
import com.google.android.gms.maps.model.LatLng;
import com.melranex.places.Constants;
import com.melranex.places.R;
import com.melranex.places.Start;
import com.melranex.places.data.DbHelper;
import com.melranex.places.data.Tables;
import com.melranex.places.model.Category;
import com.melranex.places.model.Contact;
import com.melranex.places.model.LocationSource;
import com.melranex.places.model.Place;
import com.melranex.places.ui.viewholder.PlaceViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static com.melranex.places.Wait.idle;
import static com.melranex.places.Wait.map;
import static com.melranex.places.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The add/edit place form and its pickers, started where the user starts them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditPlaceActivityTest {

    /**
     * Robolectric's application for the running test; it is the context for every DbHelper call
     * and the source of the shadows for permissions, the content resolver and the location
     * manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The launcher's add button, the two refusals, then a saved place and its detail screen. */
    @Test
    public void addPlace() throws Exception {
        // A store is bound through Start before the home screen is launched. The add button's
        // intent is then taken from the home screen's shadow and opened as the form.
        Start.bindStore(new BillingStandIn());
        Activity home = Start.launch();
        home.findViewById(R.id.action_add_place).performClick();
        EditPlaceActivity edit = open(shadowOf(home).getNextStartedActivity());
        assertEquals("Add Place", toolbar(edit).getTitle().toString());

        // The checks run in a fixed order: the location check comes before the name check, so this
        // first Done must fail on the missing location.
        done(edit);
        assertTrue(shows(edit, "You need select a location"));
        // enterCoordinate returns null when its dialog showed no error, so both coordinates are
        // accepted and written into the form.
        assertNull(enterCoordinate(edit, R.id.action_edit_lat, "12.5"));
        assertNull(enterCoordinate(edit, R.id.action_edit_lng, "77.25"));
        // Once both coordinates are set, the next refusal is the empty name.
        done(edit);
        assertTrue(shows(edit, "Name cant be empty"));
        editBox(edit, R.id.name).setText("Home");
        done(edit);
        until(edit::isFinishing);

        // The form returns the saved Place in its result; only its id is used, to read the stored
        // row back from the database.
        Place result = (Place) shadowOf(edit).getResultIntent().getSerializableExtra(EditPlaceActivity.EXTRA_PLACE);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        Place row = DbHelper.getPlace(app, result.id);
        assertEquals("Home", row.name);
        assertEquals(12.5, row.latitude, 0);
        assertEquals(77.25, row.longitude, 0);
        // A newly added row reads status 0, while editPlace expects 1 after an update.
        assertEquals(0, row.status);
        // Saving a new place also starts the detail screen for it. The edit flow starts nothing
        // (see editPlace).
        Intent detail = shadowOf(edit).getNextStartedActivity();
        assertEquals(PlaceDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(result.id, ((Place) detail.getSerializableExtra(PlaceDetailActivity.EXTRA_PLACE)).id);
        // No address was typed: the detail screen hides the address rather than show "null".
        PlaceDetailActivity shown = Robolectric.buildActivity(PlaceDetailActivity.class, detail).setup().get();
        assertEquals(View.GONE, shown.findViewById(R.id.container_address).getVisibility());
    }

    /** Detail screen's edit action, Done updates the row, the detail screen rebinds. */
    @Test
    public void editPlace() throws Exception {
        // savedPlace writes the row and reads it back, so place.id is the id the database
        // assigned.
        Place place = savedPlace("Old name", 0);
        PlaceDetailActivity detail = Robolectric.buildActivity(PlaceDetailActivity.class,
                PlaceDetailActivity.getLaunchIntent(app, place)).setup().get();
        // The detail screen starts the form for a result, so the request is kept; its intent is
        // needed later to deliver the result back.
        toolbar(detail).getMenu().performIdentifierAction(R.id.action_edit, 0);
        ShadowActivity.IntentForResult request = shadowOf(detail).getNextStartedActivityForResult();
        EditPlaceActivity edit = open(request.intent);
        assertEquals("Edit Place", toolbar(edit).getTitle().toString());

        editBox(edit, R.id.name).setText("New name");
        done(edit);
        until(edit::isFinishing);
        // Unlike adding, saving an edit opens no detail screen.
        assertNull(shadowOf(edit).getNextStartedActivity());
        Place row = DbHelper.getPlace(app, place.id);
        assertEquals("New name", row.name);
        assertEquals(1, row.status);

        // Robolectric does not pass results between activities by itself, so the form's result is
        // handed to the detail screen here. The detail screen then rebinds its title from the
        // returned place.
        shadowOf(detail).receiveResult(request.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        idle();
        assertEquals("New name", toolbar(detail).getTitle().toString());
    }

    /** Places limit: a new place is refused at 40 while unpaid and at 500; edits are never gated. */
    @Test
    public void placeLimitGatesOnlyNewPlaces() throws Exception {
        // This brings the table to exactly 40 places. The 41st add is refused: the upgrade screen
        // opens with feature id 1, the count stays at 40 and the form stays open.
        addRows(40);
        EditPlaceActivity add = open(EditPlaceActivity.getLaunchIntent(app, null));
        enterCoordinate(add, R.id.action_edit_lat, "1");
        enterCoordinate(add, R.id.action_edit_lng, "2");
        editBox(add, R.id.name).setText("Forty-first");
        done(add);
        // The upgrade screen may start only after Done has been handled, so the test polls until
        // an intent is queued.
        until(() -> shadowOf(add).peekNextStartedActivity() != null);
        Intent upgrade = shadowOf(add).getNextStartedActivity();
        assertUpgrade(upgrade, 1);
        assertEquals(40, DbHelper.getPlaceCount(app));
        assertFalse(add.isFinishing());

        // addRows continues from the current count, so this call writes p40 to p499. The same open
        // form then gets the max-limit toast and starts nothing.
        addRows(500);
        done(add);
        until(() -> app.getString(R.string.message_max_limit).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(500, DbHelper.getPlaceCount(app));
        assertNull(shadowOf(add).getNextStartedActivity());

        // "p0" is the id addRows gave its first row. At 500 rows, editing an existing place still
        // saves.
        EditPlaceActivity edit = open(EditPlaceActivity.getLaunchIntent(app, DbHelper.getPlace(app, "p0")));
        editBox(edit, R.id.name).setText("Renamed");
        done(edit);
        until(edit::isFinishing);
        assertEquals("Renamed", DbHelper.getPlace(app, "p0").name);
    }

    /**
     * The PlacePicker is gone, so the app's own map picker opens; its point is applied to
     * the form and reverse-geocoded into the address.
     */
    @Test
    @Config(shadows = GeocoderWithAddress.class)
    public void pickLocationOnMap() throws Exception {
        // The form joins address lines with ", ", which gives the "Champ de Mars, Paris" expected
        // below.
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "Champ de Mars");
        address.setAddressLine(1, "Paris");
        // This is set before the form opens, so any reverse lookup from now on answers with this
        // single address.
        GeocoderWithAddress.sAddresses = Collections.singletonList(address);
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        EditPlaceActivity edit = open(EditPlaceActivity.getLaunchIntent(app, null));

        edit.findViewById(R.id.action_pick).performClick();
        ShadowActivity.IntentForResult request = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(LocationPickerActivity.class.getName(), request.intent.getComponent().getClassName());
        LocationPickerActivity picker = Robolectric.buildActivity(LocationPickerActivity.class, request.intent).setup().get();
        idle();
        // map() reaches the picker's map. Calling its click listener directly stands in for a tap
        // at that point, and Done then finishes the picker with the point as its result.
        map(picker.getSupportFragmentManager()).getOnMapClickListener().onMapClick(new LatLng(48.8584, 2.2945));
        toolbar(picker).getMenu().performIdentifierAction(R.id.action_done, 0);
        assertTrue(picker.isFinishing());

        // The coordinates appear as the doubles' own text. The address is filled later by the
        // reverse lookup, which is why it is awaited with until rather than asserted at once.
        shadowOf(edit).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        assertEquals("48.8584", ((EditText) edit.findViewById(R.id.latitude)).getText().toString());
        assertEquals("2.2945", ((EditText) edit.findViewById(R.id.longitude)).getText().toString());
        until(() -> "Champ de Mars, Paris".equals(editBox(edit, R.id.address).getText().toString()));

        editBox(edit, R.id.name).setText("Tower");
        done(edit);
        until(edit::isFinishing);
        // The result's place is read here by the key "place", and its id locates the stored row.
        Place row = DbHelper.getPlace(app, ((Place) shadowOf(edit).getResultIntent().getSerializableExtra("place")).id);
        assertEquals(48.8584, row.latitude, 0);
        assertEquals("Champ de Mars, Paris", row.address);
    }

    /** The map picker with location off: the dialog's "Later" still opens the map picker. */
    @Test
    public void pickLocationWithLocationOff() throws Exception {
        // With permission granted but location switched off, tapping the map overlay first asks
        // whether to enable location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager().setLocationEnabled(false);
        EditPlaceActivity edit = open(EditPlaceActivity.getLaunchIntent(app, null));
        edit.findViewById(R.id.map_overlay).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Enable location (Optional)?", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // Declining with the negative button still leads to the map picker.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent intent = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(LocationPickerActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(LocationPickerActivity.class, intent).setup();
        idle();
        // The picker opens with no point selected and tells the user to tap the map.
        assertEquals("Click on map to select location.", ShadowToast.getTextOfLatestToast());
    }

    /** With permission and a provider on, the first GPS fix fills empty coordinates only. */
    @Test
    public void gpsFixFillsEmptyCoordinates() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        EditPlaceActivity edit = open(EditPlaceActivity.getLaunchIntent(app, null));
        // A new form with permission and an enabled provider shows a progress indicator while it
        // waits for a fix.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.progress_mylocation).getVisibility());
        // simulateLocation delivers the fix to registered listeners. Both fields are empty here,
        // so both are filled and the progress indicator is hidden.
        locationManager().simulateLocation(fix(10.5, 20.25));
        idle();
        assertEquals("10.5", ((EditText) edit.findViewById(R.id.latitude)).getText().toString());
        assertEquals("20.25", ((EditText) edit.findViewById(R.id.longitude)).getText().toString());
        assertEquals(View.GONE, edit.findViewById(R.id.progress_mylocation).getVisibility());

        // This second form already has a typed latitude of 33. The same fix then changes nothing:
        // latitude stays "33" and longitude stays empty. A fix is therefore applied only when both
        // fields are empty, not field by field.
        EditPlaceActivity typed = open(EditPlaceActivity.getLaunchIntent(app, null));
        enterCoordinate(typed, R.id.action_edit_lat, "33");
        locationManager().simulateLocation(fix(10.5, 20.25));
        idle();
        assertEquals("33", ((EditText) typed.findViewById(R.id.latitude)).getText().toString());
        assertEquals("", ((EditText) typed.findViewById(R.id.longitude)).getText().toString());
    }

    /** Manual lat/lng dialog: ranges are inclusive, an out-of-range value shows "In Valid" and is not applied. */
    @Test
    public void manualCoordinatesRangeChecks() throws Exception {
        EditPlaceActivity edit = open(EditPlaceActivity.getLaunchIntent(app, null));
        // Latitude 90.5 is above 90, so it is refused and the field stays empty. -90 is accepted
        // because the bound is inclusive.
        assertEquals("In Valid", enterCoordinate(edit, R.id.action_edit_lat, "90.5"));
        assertEquals("", ((EditText) edit.findViewById(R.id.latitude)).getText().toString());
        assertNull(enterCoordinate(edit, R.id.action_edit_lat, "-90"));
        // Longitude 180.1 is refused and 180 is accepted.
        assertEquals("In Valid", enterCoordinate(edit, R.id.action_edit_lng, "180.1"));
        assertEquals("", ((EditText) edit.findViewById(R.id.longitude)).getText().toString());
        assertNull(enterCoordinate(edit, R.id.action_edit_lng, "180"));
        // Accepted values are stored as doubles and shown in Double's text form, so "-90" becomes
        // "-90.0" and "180" becomes "180.0".
        assertEquals("-90.0", ((EditText) edit.findViewById(R.id.latitude)).getText().toString());
        assertEquals("180.0", ((EditText) edit.findViewById(R.id.longitude)).getText().toString());
    }

    /** From the launcher's "Show distance from" choice, pick one of my saved places. */
    @Test
    public void pickSavedPlace() throws Exception {
        // Two places have coordinates and the third is never given any. The picker lists only two,
        // so places without a location are left out.
        savedPlace("Cafe Roma", 0);
        savedPlace("Book Store", 0);
        Place noLocation = new Place("nowhere");
        noLocation.name = "Cafe Nowhere";
        DbHelper.addOrUpdatePlace(app, noLocation);
        Start.bindStore(new BillingStandIn());
        Activity home = Start.launch();

        shadowOf(home).clickMenuItem(R.id.action_change_location);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog lists its items in LocationSource.values() order, so the PICKED_PLACE
        // position is looked up instead of written as a number.
        choice.getListView().performItemClick(null, Arrays.asList(LocationSource.values()).indexOf(LocationSource.PICKED_PLACE), 0);
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        PlacePickerActivity picker = Robolectric.buildActivity(PlacePickerActivity.class, request.intent).setup().get();
        RecyclerView list = picker.findViewById(R.id.recyclerview);
        until(() -> list.getAdapter().getItemCount() == 2);

        Toolbar toolbar = toolbar(picker);
        toolbar.getMenu().findItem(R.id.action_search).expandActionView();
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("cafe", false);
        until(() -> list.getAdapter().getItemCount() == 1);
        // findViewHolderForAdapterPosition finds only laid-out holders, so the list is measured
        // and laid out at a fixed 320x470 first.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 470);
        ((PlaceViewHolder) list.findViewHolderForAdapterPosition(0)).primaryAction.performClick();

        // The row's primary action returns the chosen place to the caller and finishes the picker.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Place picked = (Place) shadowOf(picker).getResultIntent().getSerializableExtra(PlacePickerActivity.EXTRA_PLACE);
        assertEquals("Cafe Roma", picked.name);
    }

    /** The spinner shows the stored category, and the chosen one is saved as cat_id. */
    @Test
    public void chooseCategory() throws Exception {
        Place place = savedPlace("Gym", 3);
        EditPlaceActivity edit = open(EditPlaceActivity.getLaunchIntent(app, place));
        Spinner categories = edit.findViewById(R.id.categories);
        // The spinner starts on the stored category, id 3. In this list position 2 holds the
        // category with id 2, which is what the save writes.
        assertEquals(3, ((Category) categories.getSelectedItem()).id);
        categories.setSelection(2);
        done(edit);
        until(edit::isFinishing);
        assertEquals(2, DbHelper.getPlace(app, place.id).category_type);
    }

    /** Add two contacts, edit one, remove the other, and save. */
    @Test
    public void attachEditRemoveContacts() throws Exception {
        Place place = savedPlace("Office", 0);
        EditPlaceActivity edit = open(EditPlaceActivity.getLaunchIntent(app, place));
        assertTrue(addContact(edit, "Mom", "+1 555 0100"));
        assertTrue(addContact(edit, "Work", "work@example.com"));
        // The card shows one row per contact with the add row last, so two contacts give three
        // children.
        assertEquals(3, contactRows(edit).getChildCount());

        // On a contact row, action_two opens the edit dialog filled with that contact. On row 1
        // (Work), action_one removes the contact.
        contactRows(edit).getChildAt(0).findViewById(R.id.action_two).performClick();
        idle();
        AlertDialog dialog = contactDialog(edit);
        assertEquals("Mom", ((EditText) dialog.findViewById(R.id.contact_name)).getText().toString());
        ((EditText) dialog.findViewById(R.id.contact_number)).setText("+1 555 0199");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        contactRows(edit).getChildAt(1).findViewById(R.id.action_one).performClick();
        assertEquals(2, contactRows(edit).getChildCount());

        done(edit);
        until(edit::isFinishing);
        // Only the edited contact is stored, with its new number.
        List<Contact> contacts = DbHelper.getPlace(app, place.id).getContacts();
        assertEquals(1, contacts.size());
        assertEquals("Mom", contacts.get(0).getDisplayName());
        assertEquals("+1 555 0199", contacts.get(0).getNumber());
    }

    /** Contacts: an invalid number is refused in the dialog; a 3rd contact needs the upgrade (fid=2). */
    @Test
    public void contactChecksAndLimit() throws Exception {
        EditPlaceActivity edit = open(EditPlaceActivity.getLaunchIntent(app, savedPlace("Club", 0)));
        // "call me" is neither a phone number nor an e-mail, so the dialog stays open, the number
        // field shows the error and addContact returns false.
        assertFalse(addContact(edit, "Bob", "call me"));
        AlertDialog dialog = contactDialog(edit);
        assertTrue(dialog.isShowing());
        assertEquals("Enter a phone number or an e-mail",
                ((EditText) dialog.findViewById(R.id.contact_number)).getError().toString());
        dialog.dismiss();
        idle();
        // The refused contact added no row; only the add row remains.
        assertEquals(1, contactRows(edit).getChildCount());

        assertTrue(addContact(edit, "Ann", "ann@example.org"));
        assertTrue(addContact(edit, "Bob", "555 0101"));
        // With two contacts, the add row's action opens the upgrade screen (feature 2) instead of
        // a dialog, and the count stays at two contacts plus the add row.
        addRow(edit).findViewById(R.id.action_one).performClick();
        idle();
        assertUpgrade(shadowOf(edit).getNextStartedActivity(), 2);
        assertEquals(3, contactRows(edit).getChildCount());
    }

    /**
     * Slot 0 takes a gallery image into a Files row; slot 1 leads to the upgrade (fid=4).
     * A pick removed with its X before Done does not come back once the place is saved; a saved
     * photo removed is deleted only when the place is saved, not on a refused Done.
     */
    @Test
    public void attachPhoto() throws Exception {
        // Read permission is granted up front so that a gallery pick goes ahead without a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Place place = savedPlace("Garden", 0);
        EditPlaceActivity edit = open(EditPlaceActivity.getLaunchIntent(app, place));

        // The second slot shows the buy icon in place of the add icon, and tapping it opens the
        // upgrade screen instead of the source dialog.
        ImageView buy = edit.findViewById(R.id.photo_2).findViewById(R.id.action_add);
        assertEquals(R.drawable.ic_action_buy, shadowOf(buy.getDrawable()).getCreatedFromResId());
        buy.performClick();
        assertUpgrade(shadowOf(edit).getNextStartedActivity(), 4);

        View slot = edit.findViewById(R.id.photo_1);
        ContentResolver resolver = app.getContentResolver();
        // Two gallery picks go into the first slot, using content ids 7 and 8. The pick with id 7
        // is removed with its X before Done; the pick with id 8 stays.
        for (int n = 7; n <= 8; n++) {
            slot.findViewById(R.id.action_add).performClick();
            idle();
            // Item 0 of the source dialog is Gallery, which starts an ACTION_PICK request.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            ShadowActivity.IntentForResult request = shadowOf(edit).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_PICK, request.intent.getAction());

            // A 40x30 image gives the width of 40 that the metadata check looks for below.
            Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xFF3366CC);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            Uri image = Uri.parse("content://media/external/images/media/" + n);
            // The resolver gets the image bytes and a one-row orientation cursor at the picked
            // uri, so the form can decode the image and read its rotation (0).
            shadowOf(resolver).registerInputStream(image, new ByteArrayInputStream(png.toByteArray()));
            RoboCursor orientation = new RoboCursor();
            orientation.setColumnNames(Collections.singletonList("orientation"));
            orientation.setResults(new Object[][]{{0}});
            shadowOf(resolver).setCursor(image, orientation);

            shadowOf(edit).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(image));
            // The delete button appears only once the image is loaded into the slot.
            until(() -> slot.findViewById(R.id.action_delete).getVisibility() == View.VISIBLE);
            if (n == 7) {
                slot.findViewById(R.id.action_delete).performClick();
            }
        }
        // Both picks already have Files rows before Done, including the removed one. Only after
        // the save does a single row remain, so removing an unsaved pick takes effect when the
        // place is saved.
        assertEquals(2, fileRows(place.id));
        done(edit);
        until(edit::isFinishing);

        Place saved = DbHelper.getPlace(app, place.id);
        // photosIndex[0] holds the Files row id for slot 0.
        long photoId = saved.photosIndex[0];
        assertEquals(photoId, DbHelper.getPhotos(app, saved)[0].id);
        assertEquals(1, fileRows(place.id));
        // The Files provider is read directly to check the row's owner, its JSON metadata (width,
        // slot, source) and that image data was stored.
        Cursor c = resolver.query(Tables.Files.CONTENT_URI, null, "_id = ?", new String[]{String.valueOf(photoId)}, null);
        assertTrue(c.moveToFirst());
        assertEquals(place.id, c.getString(c.getColumnIndex("place_id")));
        String metadata = c.getString(c.getColumnIndex("metadata"));
        assertTrue(metadata, metadata.contains("\"w\":\"40\"") && metadata.contains("\"slot\":\"0\"")
                && metadata.contains("\"src\":\"gallery\""));
        assertTrue(c.getBlob(c.getColumnIndex("data")).length > 0);
        c.close();

        EditPlaceActivity again = open(EditPlaceActivity.getLaunchIntent(app, saved));
        View savedSlot = again.findViewById(R.id.photo_1);
        until(() -> savedSlot.findViewById(R.id.action_delete).getVisibility() == View.VISIBLE);
        savedSlot.findViewById(R.id.action_delete).performClick();
        // An empty name makes Done fail. The removed saved photo keeps status ADDED, so the
        // removal is held until a save succeeds.
        editBox(again, R.id.name).setText("");
        done(again);
        assertEquals(Constants.Status.ADDED, DbHelper.getPhoto(app, photoId).status);
        editBox(again, R.id.name).setText("Garden");
        // With the name restored the save goes through, and slot 0 then has no photo.
        done(again);
        until(again::isFinishing);
        assertNull(DbHelper.getPhotos(app, DbHelper.getPlace(app, place.id))[0]);
    }

    /**
     * Other photo sources: an unreadable gallery image attaches nothing; a file from the gallery
     * and a camera shot taken while read permission went away are attached.
     */
    @Test
    @Config(shadows = ScannerWithUri.class)
    public void attachPhotoFromFileAndCamera() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Place place = savedPlace("Shed", 0);
        EditPlaceActivity edit = open(EditPlaceActivity.getLaunchIntent(app, place));
        View slot = edit.findViewById(R.id.photo_1);
        // No stream is registered for media id 5, so loading fails, a toast is shown and nothing
        // is attached.
        shadowOf(edit).receiveResult(pick(edit, 0), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/5")));
        idle();
        assertEquals("Cannot load image from gallery", ShadowToast.getTextOfLatestToast());

        // A file uri from the cache folder is decoded directly. It attaches, and its X is then
        // pressed; the place is not saved.
        File file = new File(app.getCacheDir(), "shot.png");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(png());
        }
        shadowOf(edit).receiveResult(pick(edit, 0), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        until(() -> slot.findViewById(R.id.action_delete).getVisibility() == View.VISIBLE);
        slot.findViewById(R.id.action_delete).performClick();

        // FileProvider keeps the first roots it sees, and each test has its own folders.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        Intent camera = pick(edit, 1);
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // Read permission is taken away only after the camera intent exists. The shot below must
        // still be attached.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The test plays the camera by writing a PNG into the app's external Pictures folder under
        // the output uri's last path segment.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = new FileOutputStream(new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()))) {
            out.write(png());
        }
        // The camera result carries no data, so the form relies on the output uri it supplied.
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
        // The first photo's reload can show a photo in the slot again before the shot is stored,
        // so the wait is for the shot's row.
        until(() -> fileRows(place.id) == 2);
        until(() -> slot.findViewById(R.id.action_delete).getVisibility() == View.VISIBLE);
        // Two rows: the file pick, which was removed but never saved, and the camera shot.
        assertEquals(2, fileRows(place.id));
    }

    // ---- helpers ----

    /** Media scanner that answers a scan with the file's uri. */
    @Implements(MediaScannerConnection.class)
    public static class ScannerWithUri {
        /**
         * Completes the scan at once by calling back with the first path and its file uri; any
         * further paths are ignored.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            callback.onScanCompleted(paths[0], Uri.fromFile(new File(paths[0])));
        }
    }

    /** Picks Gallery (0) or Camera (1) in the first photo slot; returns the started intent. */
    private static Intent pick(EditPlaceActivity edit, int source) {
        // The add button of the first slot opens the source dialog, and the chosen item starts the
        // picker or camera for a result.
        edit.findViewById(R.id.photo_1).findViewById(R.id.action_add).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
        return shadowOf(edit).getNextStartedActivityForResult().intent;
    }

    /**
     * A solid 40x30 PNG that the form can decode. The quality argument has no effect because PNG
     * is lossless.
     */
    private static byte[] png() {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** Geocoder whose lookups answer with the addresses a test gives it. */
    @Implements(Geocoder.class)
    public static class GeocoderWithAddress {
        /**
         * Static so that a test can set it before the form exists. It is assigned only in
         * pickLocationOnMap and is empty by default.
         */
        static List<Address> sAddresses = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Returns the same list for any coordinates and ignores maxResults.
            return sAddresses;
        }
    }

    /**
     * setup() takes the activity through create, start, resume and visible before idle() runs.
     */
    private static EditPlaceActivity open(Intent intent) {
        EditPlaceActivity activity = Robolectric.buildActivity(EditPlaceActivity.class, intent).setup().get();
        idle();
        // Drops the location-permission request a new place's form makes.
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    private static Toolbar toolbar(Activity activity) {
        return activity.findViewById(R.id.toolbar);
    }

    /**
     * performIdentifierAction runs the menu handler just as tapping Done would.
     */
    private static void done(EditPlaceActivity edit) {
        toolbar(edit).getMenu().performIdentifierAction(R.id.action_done, 0);
        idle();
    }

    /**
     * section is a container; the first EditText found depth-first under it is returned.
     */
    private static EditText editBox(Activity activity, int section) {
        return find(activity.findViewById(section), EditText.class);
    }

    /** Types into the manual latitude/longitude dialog and presses Done; returns the error it showed. */
    private static String enterCoordinate(EditPlaceActivity edit, int button, String value) {
        edit.findViewById(button).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        find(root, EditText.class).setText(value);
        // The error is read after typing but before the button is pressed, so it reflects
        // validation while typing. The button is pressed either way, and the tests show that an
        // invalid value is not applied.
        CharSequence error = find(root, TextInputLayout.class).getError();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return error == null ? null : error.toString();
    }

    /** True when a TextView (a Snackbar's, say) in the window shows the text. */
    private static boolean shows(Activity activity, String text) {
        // Runs the main looper 500 ms so the message can appear, checks for it, then runs 5 more
        // seconds so later checks happen after this message's timed work.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        boolean found = findText(activity.getWindow().getDecorView(), text);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        return found;
    }

    /**
     * A depth-first search that counts only views that are shown, so hidden views holding the same
     * text do not match.
     */
    private static boolean findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
                && view.isShown()) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (findText(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /**
     * A depth-first, pre-order search: the view itself is tested first, then each child in order.
     * Returns null when no view matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T t = find(group.getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    private ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * The fix is stamped with the current time, so it is recent.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }


    /**
     * The place is created with a null id. addOrUpdatePlace sets place.id, which is then used to
     * read the stored row back. Fixed coordinates give every such place a location.
     */
    private Place savedPlace(String name, int category) {
        Place place = new Place((String) null);
        place.name = name;
        place.latitude = 12.97;
        place.longitude = 77.59;
        place.category_type = category;
        DbHelper.addOrUpdatePlace(app, place);
        return DbHelper.getPlace(app, place.id);
    }

    /** Stored places p0..p(total-1), without notifying observers. */
    private void addRows(int total) {
        // Starting at the current count makes repeated calls top up: 40 then 500 writes p40 to
        // p499. The ids follow on only when the existing rows came from addRows.
        for (int i = DbHelper.getPlaceCount(app); i < total; i++) {
            Place place = new Place("p" + i);
            place.name = "Place " + i;
            place.latitude = 1;
            place.longitude = 2;
            DbHelper.savePlaceToDb(app, place, false);
        }
    }

    /**
     * Counts Files rows for the place, including rows not yet removed by a save.
     */
    private int fileRows(String placeId) {
        Cursor c = app.getContentResolver().query(Tables.Files.CONTENT_URI, null, "place_id = ?", new String[]{placeId}, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * The upgrade screen is AppScreenActivity with screenType 6, and the feature id travels as
     * "fid" inside the "fragmentArgs" bundle.
     */
    private static void assertUpgrade(Intent intent, int featureId) {
        assertNotNull(intent);
        assertEquals(AppScreenActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(6, intent.getIntExtra("screenType", -1));
        Bundle args = intent.getBundleExtra("fragmentArgs");
        assertEquals(featureId, args.getInt("fid"));
    }

    private static ViewGroup contactRows(EditPlaceActivity edit) {
        return edit.findViewById(R.id.card_contacts).findViewById(R.id.container_contacts);
    }

    /**
     * The add row is always the last child of the contact rows.
     */
    private static View addRow(EditPlaceActivity edit) {
        ViewGroup rows = contactRows(edit);
        return rows.getChildAt(rows.getChildCount() - 1);
    }

    /**
     * The contact dialog is a DialogFragment tagged "ecd". Returns null when none is shown.
     */
    private static AlertDialog contactDialog(EditPlaceActivity edit) {
        android.support.v4.app.DialogFragment f = (android.support.v4.app.DialogFragment)
                edit.getSupportFragmentManager().findFragmentByTag("ecd");
        return f == null ? null : (AlertDialog) f.getDialog();
    }

    /** Adds a contact through the card's add row; true when the dialog accepted it. */
    private static boolean addContact(EditPlaceActivity edit, String name, String number) {
        addRow(edit).findViewById(R.id.action_one).performClick();
        idle();
        AlertDialog dialog = contactDialog(edit);
        ((EditText) dialog.findViewById(R.id.contact_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.contact_number)).setText(number);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The dialog stays open when it refuses the input, so a closed dialog means the contact
        // was accepted.
        return !dialog.isShowing();
    }
}
