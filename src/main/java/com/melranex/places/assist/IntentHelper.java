/*
 * Static factories for the Intents the app uses to call, dial, message, view the call log, edit
 * contacts, open maps and mail, and open the Play Store listing. call, dial, callLog, message,
 * getAddToContactIntent and createContact catch construction exceptions and return null, so
 * callers must check for null. The others build their Intent directly.
 */
package com.melranex.places.assist;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.melranex.places.R;
import com.melranex.places.model.Contact;
import com.melranex.places.model.Place;
import com.melranex.places.ui.AppScreenActivity;
import com.melranex.places.ui.PlaceMapFragment;

public class IntentHelper {

    public static final String PLAYSTORE_URL = "https://play.google.com/store/apps/details?id=";

    /**
     * Returns null when Utils.isM holds and CALL_PHONE is denied. A null number becomes an empty
     * tel URI. NEW_TASK lets a non-activity context start the result.
     */
    public static Intent call(Context context, String number) {
        Intent intent = null;
        try {
            // Check if permission is denied
            if (Utils.isM && PackageManager.PERMISSION_DENIED ==
                    ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number == null ? "" : number, null));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return intent;
    }

    /**
     * Dialing needs no call permission; the number is concatenated into the URI as given, without
     * encoding.
     */
    public static Intent dial(String number) {
        Intent intent = null;
        try {
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return intent;
    }

    /**
     * Targets the call log by MIME type and sets no NEW_TASK flag, unlike call and dial.
     */
    public static Intent callLog() {
        Intent intent;
        try {
            intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setType(CallLog.Calls.CONTENT_TYPE);
        } catch (Exception e) {
            e.printStackTrace();
            intent = null;
        }
        return intent;
    }

    /**
     * Opens an SMS composer addressed through an smsto: URI.
     */
    public static Intent message(String number) {
        Intent msg = null;
        try {
            msg = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
            msg.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * Opens this app's own store listing; NEW_TASK from playstore allows an application context.
     */
    public static void rate(Context appContext) {
        appContext.startActivity(playstore(appContext.getPackageName()));

    }

    public static Intent playstore(String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(PLAYSTORE_URL + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Tries the insert-or-edit screen first. Any exception falls back to an explicit contact
     * insert, and if that also fails a short unsupported-action toast is shown.
     */
    public static void startActivityForAddContact(final String number, final String name,
                                                  final Context ctx) {
        //action ACTION_INSERT_OR_EDIT
        try {
            ctx.startActivity(getAddToContactIntent(number, name));
        } catch (Exception e) {
            try {
                ctx.startActivity(createContact(name, number));
            } catch (Exception e1) {
                Toast.makeText(ctx, R.string.toast_unspported_action, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A null place is passed on to the map screen unchanged. A place without coordinates is
     * rejected with a toast instead.
     */
    public static void goToMapActivity(Context context, Place place) {
        if(place != null && !place.hasLatLng()) {
            Toast.makeText(context, R.string.toast_unspported_action, Toast.LENGTH_SHORT).show();
            return;
        }
        Bundle b = new Bundle();
        b.putSerializable(PlaceMapFragment.EXTRA_PLACE, place);
        context.startActivity(AppScreenActivity.getLaunchIntent(context, AppScreenActivity.SCREEN_MAP, b));
    }

    /**
     * Passes the number and optional name as plain "phone" and "name" extras on a contact item of
     * the given MIME type.
     */
    public static Intent getAddToContactIntent(CharSequence contact, String name) {
        Intent intent;
        try {
            intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            intent.putExtra("phone", contact);
            if (name != null) {
                intent.putExtra("name", name);
            }
            intent.setType("vnd.android.cursor.item/contact");
        } catch (Exception e) {
            intent = null;
            e.printStackTrace();
        }
        return intent;
    }

    /**
     * Uses the ContactsContract insert extras and leaves out any that are null.
     */
    public static Intent createContact(String name, String contact) {
        Intent intent;
        try {
            intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
            if (name != null) {
                intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
            }
            if (contact != null) {
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, contact);
            }
        } catch (Exception e) {
            intent = null;
            e.printStackTrace();
        }
        return intent;
    }

    /**
     * A contact whose value is a valid email gets mailto data plus the EMAIL extra; any other
     * value is treated as a phone number. c must not be null.
     */
    public static Intent openOrCreateContact(Contact c) {
        Intent intent = new Intent();
        intent.setAction("com.android.contacts.action.SHOW_OR_CREATE_CONTACT");
        if (c.isValidEmail()) {
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            intent.setData(Uri.fromParts("mailto", c.getNumber(), null));
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, c.getNumber());
        } else {
            intent.setData(Uri.fromParts("tel", c.getNumber(), null));
        }
        return intent;
    }

    /**
     * Hands the place's map URL to whichever app handles it.
     */
    public static Intent direction(Place place) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(place.getMapUrl()));
    }

    /**
     * Wraps the mailto intent in a chooser and sets NEW_TASK on the chooser itself.
     */
    public static Intent mail(String email) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", email, null));
        String title = "Send email...";
        Intent chooser = Intent.createChooser(emailIntent, title);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return chooser;
    }

}
