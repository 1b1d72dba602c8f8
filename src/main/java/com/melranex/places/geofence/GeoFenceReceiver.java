/*
 * Turns geofence broadcasts into notifications about saved places. onReceive drops error events
 * and any transition other than enter or exit, then looks up each triggering fence's request id as
 * a place row that is not trashed and passes each place found to showNotification.
 * showNotification first shows a message through the application, then posts a notification whose
 * tap opens the place's detail screen, with a detail list in its expanded view and directions and
 * contact actions.
 */
package com.melranex.places.geofence;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.melranex.places.PlaceApplication;
import com.melranex.places.R;
import com.melranex.places.util.DirectionsHelper;
import com.melranex.places.data.PlacesContract;
import com.melranex.places.model.Contact;
import com.melranex.places.model.Place;
import com.melranex.places.ui.PlaceDetailActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

public class GeoFenceReceiver extends BroadcastReceiver {

    public void showNotification(Context context, Place place, int transition) {
        // Every transition that is not ENTER, including EXIT, is worded as leaving.
        boolean isEntering = transition == Geofence.GEOFENCE_TRANSITION_ENTER;
        String locationState = isEntering ? "You are near" : "you are leaving";
        String tickerMessage = locationState + " " + place.name;
        ((PlaceApplication) context.getApplicationContext()).showMessage(tickerMessage);

        try {
            Intent detailIntent = PlaceDetailActivity.createIntent(context, place);
            detailIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            // FLAG_CANCEL_CURRENT replaces any matching earlier PendingIntent, so the tap always
            // carries the current place rather than stale extras.
            PendingIntent pending_intent = PendingIntent.getActivity(context, 0, detailIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // With no manager nothing is posted, though the message above was already shown.
            if (notificationManager == null) {
                return;
            }

            String CHANNEL_ID = "" ;
            // Enter and exit use separate channels, so from API 26 the user can set each one's
            // sound and importance on its own.
            if (isEntering) {
                CHANNEL_ID = "enter";
            } else {
                CHANNEL_ID = "exit";
            }
            // Channels exist only from API 26. Creating one again with an id that already exists
            // keeps the user's settings for that channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = isEntering ? "Near by" : "Leaving";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                mChannel.enableVibration(true);
                notificationManager.createNotificationChannel(mChannel);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
            builder.setContentTitle(place.name);
            builder.setContentText(locationState + ".");
            builder.setTicker(tickerMessage);
            builder.setPriority(4);
            builder.setSmallIcon(R.drawable.ic_stat_notification_pb);
            builder.setContentIntent(pending_intent);
            builder.build();

            // The expanded view lists address, description, one "label : value" line for each
            // contact, and then notes. Empty text fields are skipped, but contacts are added
            // unfiltered.
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            style.setBigContentTitle(tickerMessage);

            if (!TextUtils.isEmpty(place.address)) {
                style.addLine(place.address);
            }
            if (!TextUtils.isEmpty(place.description)) {
                style.addLine(place.description);
            }
            // A null contact list would throw in the loop, and the catch below would absorb it.
            List<Contact> contacts = place.getContacts();
            for (Contact contact : contacts) {
                style.addLine(contact.getLabel() + " : " + contact.getValue());
            }
            if (!TextUtils.isEmpty(place.notes)) {
                style.addLine(place.notes);
            }

            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
            builder.setStyle(style);

            // The directions action is added for every place, whatever its contacts.
            Intent directionsIntent = DirectionsHelper.getDirectionsIntent(place);
            PendingIntent directions_intent = PendingIntent.getActivity(context, 0, directionsIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationCompat.Action action = new NotificationCompat.Action(
                    R.drawable.ic_action_directions,
                    context.getString(R.string.sfc_direction), directions_intent);
            builder.addAction(action);
            // With exactly one contact and that contact an address, a second directions action
            // leads to it. With any other non-empty list, a contacts action opens the detail
            // screen with contacts shown.
            if(contacts.size() > 0 ) {
                if(contacts.size() == 1 && contacts.get(0).isAddress()) {
                    Intent contactIntent = DirectionsHelper.getDirectionsIntent(contacts.get(0).getValue());
                    PendingIntent contact_intent = PendingIntent.getActivity(context, 0, contactIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                    NotificationCompat.Action action1 = new NotificationCompat.Action(
                            R.drawable.ic_action_directions,
                            context.getString(R.string.sfc_direction), contact_intent);
                    builder.addAction(action1);
                } else {
                    Intent contactsIntent = PlaceDetailActivity.createIntent(context, place);
                    contactsIntent.putExtra(PlaceDetailActivity.EXTRA_SHOW_CONTACTS, true);
                    // Request code 1 keeps this PendingIntent apart from the tap intent at code 0.
                    // Both target the same activity and differ only in extras, which PendingIntent
                    // matching ignores, so a shared code would let FLAG_CANCEL_CURRENT cancel the
                    // tap intent.
                    PendingIntent contacts_intent = PendingIntent.getActivity(context, 1, contactsIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                    NotificationCompat.Action action2 = new NotificationCompat.Action(R.drawable.ic_action_contact_book,
                            context.getString(R.string.sfc_contacts), contacts_intent);
                    builder.addAction(action2);
                }
            }
            Notification built_notification = builder.build();
            // The id comes from the place id's hash, so a later transition for the same place
            // replaces its earlier notification.
            notificationManager.notify(place.id.hashCode(), built_notification);
        }catch (Exception e) {
            Log.e("GeoFenceReceiver", "notification failed", e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("GeoFenceReceiver", "onReceive");
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event.hasError()) {
            Log.e("GeoFenceReceiver", GeofenceErrorMessages.getErrorString(context, event.getErrorCode()));
            return;
        }

        // Dwell and any other transition codes are logged and ignored.
        int transition = event.getGeofenceTransition();
        if (!(transition == Geofence.GEOFENCE_TRANSITION_ENTER
                || transition == Geofence.GEOFENCE_TRANSITION_EXIT)) {
            Log.e("GeoFenceReceiver", "Un-Monitored transition " + transition);
            return;
        }

        List<Geofence> triggeredFences = event.getTriggeringGeofences();
        for (Geofence geofence : triggeredFences) {
            // Each fence's request id is used as the place _id. Trashed places return no row and
            // so get no notification.
            Cursor cursor = context.getContentResolver().query(
                    PlacesContract.Places.CONTENT_URI, null, "_id = ? AND trashed = 0", new String[] { geofence.getRequestId() }, null);

            // A null cursor or an empty result is skipped. A non-null cursor is closed whether or
            // not a row was found.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    Place place = new Place(cursor);
                    showNotification(context.getApplicationContext(), place, transition);
                }
                cursor.close();
            }
        }

        // Logs the transition code and how many fences fired, including fences that matched no
        // place.
        Log.i("GeoFenceReceiver", "GEOFENCED " + transition + " " + triggeredFences.size());
    }
}
