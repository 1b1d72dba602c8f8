/*
 * Runs the Firebase account flows and Api sync through the app's screens and helpers, and checks
 * the results by reading the database, storage and the local tables directly. signIn and
 * signOutThroughDrawer go through the drawer and its dialogs, while signInQuietly creates an
 * account straight through FirebaseAuth. write sets server state with one updateChildren call;
 * read, storage and fileSynced check results, and settle and until wait for posted callbacks and
 * WorkerThread work. After each test the account is signed out and global/vcl is cleared, so every
 * test starts signed out with no update notice.
 */
package com.melranex.places.server;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.melranex.places.R;
import com.melranex.places.Start;
import com.melranex.places.assist.FireBase;
import com.melranex.places.assist.WorkerThread;
import com.melranex.places.data.DbHelper;
import com.melranex.places.data.Tables;
import com.melranex.places.model.Photo;
import com.melranex.places.model.Place;
import com.melranex.places.ui.assist.FirebaseDataHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.melranex.places.Wait.idle;
import static com.melranex.places.Wait.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Firebase account, backup and restore, the update check and the sync
 * rules in Api they rest on, against the in-process Firebase stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    /**
     * Robolectric application used as the Context for database queries and preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void signOut() {
        FirebaseAuth.getInstance(FirebaseApp.getInstance()).signOut();
        // Writing null removes the node, so a notice left by updateAvailable cannot show in the
        // next test.
        write("global/vcl", null);
    }

    /**
     * A new e-mail creates the account, the drawer shows it and indexSelf writes the
     * user's info; signing out deletes the local places; a wrong password fails with a toast and
     * the right one signs in again.
     */
    @Test
    public void signInAndOut() throws Exception {
        Start.bindStore(new BillingStandIn());
        Activity home = Start.launch();
        // nanoTime makes each run's address unused, so the first sign-in creates the account.
        String email = "t-cloud-" + System.nanoTime() + "@mail.example";
        signIn(home, email, "secret1");
        String uid = FireBase.getInstance().getUserId();
        assertEquals(email, FireBase.getInstance().getUser().getEmail());
        assertEquals("Logged in as \n" + email, text(home, R.id.login_text));
        // The drawer sign-in writes the user's info under data/uid/info, with both buyer flags
        // false for a BillingStandIn store.
        Map<?, ?> info = (Map<?, ?>) read("data/" + uid + "/info");
        assertEquals(email, info.get("email"));
        assertEquals(false, info.get("isBuyer"));
        assertEquals(false, info.get("isPro"));
        home.findViewById(R.id.action_login).performClick();
        assertEquals("Already logged in as " + email, ShadowToast.getTextOfLatestToast());

        // Added just before sign-out so the zero count below proves sign-out removed it.
        DbHelper.addOrUpdatePlace(app, place("out-" + System.nanoTime(), "Kept here"));
        signOutThroughDrawer(home);
        assertTrue(FireBase.getInstance().isNotSignedIn());
        assertEquals(0, DbHelper.getPlaceCount(app));
        assertEquals("Sign in / Sign up", text(home, R.id.login_text));

        signIn(home, email, "wrong");
        // A failed sign-in shows the error as a toast and leaves the user signed out; the right
        // password then returns the same uid.
        assertEquals("The password is invalid.", ShadowToast.getTextOfLatestToast());
        assertTrue(FireBase.getInstance().isNotSignedIn());
        signIn(home, email, "secret1");
        assertEquals(uid, FireBase.getInstance().getUserId());
    }

    /**
     * A sync while signed out sends nothing; after sign-in the place, its
     * photo and the changed prefs are on the server; after sign-out and sign-in again the place
     * and prefs come back from the server.
     */
    @Test
    public void backUpAndRestore() throws Exception {
        Place place = place("bk-" + System.nanoTime(), "Office");
        place.description = "Third floor";
        place.latitude = 53;
        place.longitude = 10;
        byte[] jpeg = {1, 2, 3, 4};
        Photo photo = new Photo(-1, place.id);
        photo.data = jpeg;
        // addPhoto runs before the index is set, because the index reads photo.id after that call.
        DbHelper.addPhoto(app, photo, false);
        place.photosIndex[0] = photo.id;
        DbHelper.addOrUpdatePlace(app, place);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // up_upd_tsp is set locally; the server copy expected below holds the same 5000 under
        // up_ser_tsp.
        prefs.edit().putString("unit_distance", "1").putString("cat_order", "2,0,1,3,4,5,6")
                .putLong("up_upd_tsp", 5000L).commit();

        Start.bindStore(new BillingStandIn());
        Activity home = Start.launch();
        Api.syncToServer(app, null);
        settle();
        // While signed out the photo row exists but its synced column stays 0.
        assertEquals(0, fileSynced(photo.id));

        signIn(home, "t-cloud-" + System.nanoTime() + "@mail.example", "secret1");
        String email = FireBase.getInstance().getUser().getEmail();
        String uid = FireBase.getInstance().getUserId();
        String node = "data/" + uid + "/places/" + place.id;
        // Sync runs after sign-in without the test calling it, so it polls for the place node.
        until(() -> read(node) != null);
        Map<?, ?> server = (Map<?, ?>) read(node);
        Place saved = DbHelper.getPlace(app, place.id);
        assertEquals(saved.lastModified, server.get("lmtsp"));
        assertEquals("Office", server.get("name"));
        assertEquals("Third floor", server.get("desc"));
        // Firebase returns whole-number values as Long, so the coordinates 53 and 10 and the
        // category come back as 53L, 10L and 2L.
        assertEquals(53L, server.get("lat"));
        assertEquals(10L, server.get("lng"));
        assertEquals(2L, server.get("cat_id"));
        assertEquals(false, server.get("trashed"));
        // imgs keeps three slots, with -1 for each empty one.
        assertEquals(Arrays.asList(photo.id, -1L, -1L), server.get("imgs"));
        until(() -> fileSynced(photo.id) == 1);
        // Photos live at data/uid/placeId/photoId.jpg.
        assertArrayEquals(jpeg, storage("data/" + uid + "/" + place.id + "/" + photo.id + ".jpg").getResult());
        Map<String, Object> sentPrefs = new HashMap<>();
        sentPrefs.put("unit_distance", "1");
        sentPrefs.put("cat_order", "2,0,1,3,4,5,6");
        sentPrefs.put("up_ser_tsp", 5000L);
        assertEquals(sentPrefs, read("data/" + uid + "/prefs"));
        // After the upload, up_ser_tsp is also set locally to the sent 5000.
        until(() -> prefs.getLong("up_ser_tsp", 0) == 5000L);

        signOutThroughDrawer(home);
        assertNull(DbHelper.getPlace(app, place.id));
        // Local prefs are changed after sign-out so the restore has to write the server values
        // back.
        prefs.edit().putString("unit_distance", "0").remove("cat_order").commit();

        signIn(home, email, "secret1");
        until(() -> DbHelper.getPlace(app, place.id) != null);
        Place restored = DbHelper.getPlace(app, place.id);
        assertEquals("Office", restored.name);
        assertEquals("Third floor", restored.description);
        assertEquals(53, restored.latitude, 0);
        assertEquals(10, restored.longitude, 0);
        assertEquals(photo.id, restored.photosIndex[0]);
        // Restored rows carry status 3 and are marked synced, the same as rows fromServer
        // replaces.
        assertEquals(3, restored.status);
        assertTrue(restored.isSynced);
        until(() -> "1".equals(prefs.getString("unit_distance", null)));
        assertEquals("2,0,1,3,4,5,6", prefs.getString("cat_order", null));
    }

    /**
     * A newer version code with a positive flag in global/vcl shows the update dialog at
     * start, and its button opens the given link; the installed code or a zero flag show nothing.
     */
    @Test
    public void updateAvailable() throws Exception {
        // AsyncTasks run inline, so the update check finishes during launch.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        write("global/vcl", "2,1,https://example.invalid/placebook,Version 2 is out");
        Start.bindStore(new BillingStandIn());
        Activity home = Start.launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Version 2 is out", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Clears activities started during launch, so the next one read is the one the button
        // starts.
        shadowOf(home).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.invalid/placebook", open.getDataString());

        final List<String> offered = new ArrayList<>();
        for (String vcl : new String[]{"1,1,https://example.invalid/placebook,Same", "3,0,https://example.invalid/placebook,Quiet"}) {
            write("global/vcl", vcl);
            // Fresh helpers are registered directly with a listener that records every offer;
            // assertSame below confirms no new dialog appeared either.
            new FirebaseDataHelper(app, (url, message, flag) -> offered.add(message)).register();
            settle();
        }
        assertEquals(Collections.emptyList(), offered);
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    /**
     * fromServer: a server copy with the same lmtsp keeps the local row, a newer one replaces it
     * (status 3, synced), and a server remove deletes the row.
     */
    @Test
    public void fromServerTakesOnlyNewerCopiesAndRemoves() throws Exception {
        String uid = signInQuietly();
        // Registered so server changes flow into the local table; the finally block unregisters
        // it.
        FirebaseDataHelper helper = new FirebaseDataHelper(app, null);
        helper.register();
        try {
            Place local = place("fs-" + System.nanoTime(), "Local");
            local.lastModified = 2000L;
            DbHelper.savePlaceToDb(app, local, true);
            String node = "data/" + uid + "/places/" + local.id;
            Place server = place(local.id, "Server");
            server.lastModified = 2000L;
            write(node, server.toMap());
            // settle, not until, because the expected result is that nothing changes.
            settle();
            assertEquals("Local", DbHelper.getPlace(app, local.id).name);

            server.lastModified = 3000L;
            write(node, server.toMap());
            // With lmtsp raised from 2000 to 3000 the server copy replaces the row.
            until(() -> "Server".equals(DbHelper.getPlace(app, local.id).name));
            Place row = DbHelper.getPlace(app, local.id);
            assertEquals(3000L, row.lastModified);
            assertEquals(3, row.status);
            assertTrue(row.isSynced);

            // Removing the node on the server must delete the local row through the registered
            // helper.
            write(node, null);
            until(() -> DbHelper.getPlace(app, local.id) == null);
        } finally {
            helper.unRegister();
        }
    }

    /**
     * syncToServer: a place trashed for good (status 2) is removed from the server with its
     * photos in storage and its local photo rows; the server's remove then deletes the row.
     */
    @Test
    public void trashedForGoodLeavesTheServer() throws Exception {
        String uid = signInQuietly();
        FirebaseDataHelper helper = new FirebaseDataHelper(app, null);
        helper.register();
        try {
            Place place = place("tr-" + System.nanoTime(), "Old shed");
            Photo photo = new Photo(-1, place.id);
            photo.data = new byte[]{9, 8, 7};
            DbHelper.addPhoto(app, photo, false);
            place.photosIndex[1] = photo.id;
            DbHelper.addOrUpdatePlace(app, place);
            String node = "data/" + uid + "/places/" + place.id;
            String file = "data/" + uid + "/" + place.id + "/" + photo.id + ".jpg";
            Api.syncToServer(app, null);
            // Waits for both the place node and the uploaded photo before trashing.
            until(() -> read(node) != null && storage(file).isSuccessful());

            DbHelper.moveToTrash(app, place);
            // Moving to trash and then deleting for good gives the place status 2, which the next
            // sync treats as a removal.
            DbHelper.deleteTrashPermanently(app, place);
            Api.syncToServer(app, null);
            until(() -> read(node) == null);
            // The sync removes the photo from storage and its local row, so fileSynced gives -1.
            assertFalse(storage(file).isSuccessful());
            assertEquals(-1, fileSynced(photo.id));
            // The local row goes only after the server removal comes back through the helper.
            until(() -> DbHelper.getPlace(app, place.id) == null);
        } finally {
            helper.unRegister();
        }
    }

    private static Place place(String id, String name) {
        Place place = new Place(id);
        place.name = name;
        place.latitude = 12.5;
        place.longitude = 77.25;
        // category_type 2 is what the server copy shows as cat_id.
        place.category_type = 2;
        return place;
    }

    /** Creates and signs in an account without the app's sign-in screen. */
    private static String signInQuietly() {
        // The uid is read right after the create call, without waiting on its Task.
        FirebaseAuth.getInstance(FirebaseApp.getInstance())
                .createUserWithEmailAndPassword("t-cloud-" + System.nanoTime() + "@mail.example", "secret1");
        return FireBase.getInstance().getUserId();
    }

    /** The drawer's sign-in row, then the dialog PlaceActivity.signIn shows. */
    private static void signIn(Activity home, String email, String password) {
        home.findViewById(R.id.action_login).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> boxes = new ArrayList<>();
        // The dialog's EditTexts are taken in view order: e-mail first, then password.
        collectEditTexts(dialog.getWindow().getDecorView(), boxes);
        boxes.get(0).setText(email);
        boxes.get(1).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs the callbacks and dialog dismissal that the click posts.
        idle();
    }

    private static void signOutThroughDrawer(Activity home) {
        home.findViewById(R.id.action_unlink).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void collectEditTexts(View view, List<EditText> out) {
        if (view instanceof EditText) {
            out.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectEditTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The photo row's synced column, or -1 when there is no row. */
    private int fileSynced(long photoId) {
        // Looks up the photo row by _id and reads only its synced column.
        Cursor c = app.getContentResolver().query(Tables.Files.CONTENT_URI, new String[]{"synced"},
                "_id = ?", new String[]{String.valueOf(photoId)}, null);
        int synced = c.moveToFirst() ? c.getInt(0) : -1;
        c.close();
        return synced;
    }

    private static void write(String path, Object value) {
        Map<String, Object> update = new HashMap<>();
        update.put(path, value);
        // The path is used as a key so one call sets a deep node; a null value deletes it.
        FirebaseDatabase.getInstance(FirebaseApp.getInstance()).getReference().updateChildren(update);
    }

    private static Object read(String path) {
        // One-element array so the anonymous listener can hand the value back; it stays null when
        // the node is absent or the callback has not run by the end of idle.
        final Object[] value = {null};
        FirebaseDatabase.getInstance(FirebaseApp.getInstance()).getReference().child(path)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        value[0] = dataSnapshot.getValue();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
        idle();
        return value[0];
    }

    private static Task<byte[]> storage(String path) {
        // Reads up to 1 << 20, which is 1048576 bytes; the returned Task is checked for success or
        // result by the caller.
        return FirebaseStorage.getInstance(FirebaseApp.getInstance()).getReference().child(path).getBytes(1 << 20);
    }

    /** Lets posted listener calls and the WorkerThread queue run out. */
    private static void settle() throws Exception {
        // Three rounds, because a listener call may post worker work that posts back to the main
        // thread. Each round drains the main looper, then waits up to 5 seconds for a marker
        // posted to WorkerThread.
        for (int i = 0; i < 3; i++) {
            idle();
            final CountDownLatch done = new CountDownLatch(1);
            WorkerThread.getInstance().post(done::countDown);
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
        idle();
    }
}
