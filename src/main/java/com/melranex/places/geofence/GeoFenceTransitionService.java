/*
 * Turns geofence events delivered through the helper's PendingIntent into notifications.
 * onHandleIntent runs on the IntentService worker thread, logs and drops events carrying an error
 * or a transition other than enter or exit, and for each triggering fence looks up the untrashed
 * place whose _id equals the fence's request id. showNotification passes a sentence to the
 * application's read method and posts an inbox-style notification on an enter or exit channel,
 * with a directions action and a call or contacts action. Fences whose place row is missing or
 * trashed are skipped without a log line.
 */
package com.melranex.places.geofence;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.melranex.places.PlaceApplication;
import com.melranex.places.R;
import com.melranex.places.assist.IntentHelper;
import com.melranex.places.data.Tables;
import com.melranex.places.model.Contact;
import com.melranex.places.model.Place;
import com.melranex.places.ui.PlaceDetailActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

public class GeoFenceTransitionService extends IntentService {

    private static final String TAG = "PlaceFenceService";

    public GeoFenceTransitionService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // The code is turned into text by GeofenceErrorMessages and only logged; no place is
        // looked up.
        if (geofencingEvent.hasError()) {
            String errorMessage = GeofenceErrorMessages.getErrorString(this,
                    geofencingEvent.getErrorCode());
            Log.e(TAG, errorMessage);
            return;
        }

        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER
                || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
            // One event can carry several fences; each gets its own lookup and its own
            // notification.
            for (Geofence geofence : triggeringGeofences) {
                // The request id was set from the place id when the fence was built, so it can be
                // bound as the _id argument.
                Cursor pCursor = getContentResolver().query(Tables.Places.CONTENT_URI,
                        null, "_id = ? AND trashed = 0",
                        new String[]{geofence.getRequestId()},
                        null);
                if (null != pCursor) {
                    if (pCursor.moveToFirst()) {
                        Place place = new Place(pCursor);
                        showNotification(getApplicationContext(), place, geofenceTransition);
                    }
                    pCursor.close();
                }
            }
            // The count covers every triggering fence, including those that matched no place.
            Log.i(TAG, "GEOFENCED "+geofenceTransition+" "+triggeringGeofences.size());
        } else {
            // Log the error.
            Log.e(TAG, "Un-Monitored transition "+geofenceTransition);
        }
    }

    /**
     * All notification work sits inside try, so a failure is logged instead of ending the service
     * call. Any transition other than enter is worded as leaving.
     */
    public void showNotification(Context context, Place place, int transition) {

        boolean enter = (transition == Geofence.GEOFENCE_TRANSITION_ENTER);
        String type = enter ? "You are near" : "you are leaving";
        String result = type + " " + place.name;

        ((PlaceApplication)getApplication()).read(result);

        try {
            // Keyed by place (even codes here, odd for the contacts action below), so
            // FLAG_CANCEL_CURRENT does not cancel another place's notification intents.
            PendingIntent contentIntent = PendingIntent.getActivity(context,
                    place.id.hashCode() * 2,
                    PlaceDetailActivity.getLaunchIntent(context, place)
                            .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY),
                    PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (null == notificationManager) {
                return;
            }
            // Two fixed channel ids, one per direction, shared by all places.
            String id = enter ? "enter" : "exit";
            // Channels exist only from API 26; creating one whose id already exists keeps the
            // settings the user gave it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Configure the notification channel.
                String name = enter ? "Near by" : "Leaving";
                NotificationChannel mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.enableLights(true);
                // Sets the notification light color for notifications posted to this
                // channel, if the device supports this feature.
                mChannel.setLightColor(Color.RED);
                mChannel.enableVibration(true);
                notificationManager.createNotificationChannel(mChannel);
            }

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this, id);
            builder
                    .setContentTitle(place.name)
                    .setContentText(type + ".")
                    .setTicker(result)
                    .setDefaults(Notification.DEFAULT_LIGHTS)
                    .setSmallIcon(R.drawable.ic_stat_notification_pb)
                    .setContentIntent(contentIntent)
                    .build();

            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            style.setBigContentTitle(result);

            // Lines go in the order description, landmark, each contact, address;
            // TextUtils.isEmpty treats null as empty, so missing texts are skipped.
            if (!TextUtils.isEmpty(place.description)) {
                style.addLine(place.description);
            }
            if (!TextUtils.isEmpty(place.landmark)) {
                style.addLine(place.landmark);
            }
            List<Contact> contacts = place.getContacts();
            for (Contact contact : contacts) {
                style.addLine(contact.getDisplayName() + " : " + contact.getNumber());
            }
            if (!TextUtils.isEmpty(place.address)) {
                style.addLine(place.address);
            }
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                    R.mipmap.ic_launcher));
            builder.setStyle(style);

            PendingIntent navigateIntentPi =
                    PendingIntent.getActivity(context, 0, IntentHelper.direction(place),
                            PendingIntent.FLAG_CANCEL_CURRENT);
            // The directions action is added for every place, built from the place by
            // IntentHelper.
            builder.addAction(new NotificationCompat.Action(R.drawable.ic_action_directions,
                    context.getString(R.string.sfc_direction), navigateIntentPi));

            if (contacts.size() > 0) {
                PendingIntent callOrLaunch = null;
                // A single contact with a number gets a dial action; several contacts, or one
                // without a number, get an action opening the detail screen with contacts shown.
                if (contacts.size() == 1 && contacts.get(0).isNumber()) {
                    callOrLaunch =
                            PendingIntent.getActivity(context, 0,
                                    IntentHelper.dial(contacts.get(0).getNumber()),
                                    PendingIntent.FLAG_CANCEL_CURRENT);
                    builder.addAction(new NotificationCompat.Action(R.drawable.ic_action_call,
                            context.getString(R.string.sfc_call), callOrLaunch));
                } else {
                    // Doubling an int hash stays even even when it overflows, and adding one makes
                    // it odd, so the two codes for a place never match. Example: hash 7 gives 14
                    // for the content intent and 15 here.
                    Intent launch = PlaceDetailActivity.getLaunchIntent(context, place);
                    launch.putExtra(PlaceDetailActivity.EXTRA_SHOW_CONTACT, true);
                    // The request code differs from the content intent's because this intent equals
                    // it apart from an extra; with the same code FLAG_CANCEL_CURRENT would replace it.
                    callOrLaunch =
                            PendingIntent.getActivity(context, place.id.hashCode() * 2 + 1, launch,
                                    PendingIntent.FLAG_CANCEL_CURRENT);
                    builder.addAction(new NotificationCompat.Action(R.drawable.ic_action_contact_book,
                            context.getString(R.string.sfc_contacts), callOrLaunch));
                }
            }
            // The id is the place id's hash, so an exit notification replaces the enter one for
            // the same place.
            notificationManager.notify(place.id.hashCode(), builder.build());
        }catch (Exception e){
            Log.e(TAG, "notification failed", e);
        }
    }
}
