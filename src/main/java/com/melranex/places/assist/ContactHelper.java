/*
 * Opens the system quick-contact card for a contact, resolving a phone number to a contact id
 * through ContactInfoCache when no id is given. When no contact can be found, it offers a dialog
 * that starts the add-contact flow with the number and name. On the flagged devices, or when
 * showing the card fails, it shows an unsupported-action toast instead.
 */
package com.melranex.places.assist;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.melranex.places.R;

public class ContactHelper {

    /**
     * True only on Sony devices running API 15 (ICE_CREAM_SANDWICH_MR1) or lower; there the
     * quick-contact card is never attempted.
     */
    static final boolean QCBBUG = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && Build.MANUFACTURER.equalsIgnoreCase("sony"));

    public void showContactBadge(final Context context, View view, long contactId,
                                 final String number, final String name) {
        // Because && binds tighter than ||, this rejects a null context, or an empty number
        // combined with no valid id.
        if (context == null || TextUtils.isEmpty(number) && contactId <= 0) {
            Toast.makeText(context, R.string.toast_unspported_action, Toast.LENGTH_SHORT).show();
            return;
        }
        // An id of 0 or below is treated as missing and looked up from the number.
        if (contactId <= 0) {
            contactId = getContactIDFromNumber(number, context);
        }
        // Still unresolved, so the user is asked whether to create a contact; OK passes the number
        // and name on to IntentHelper.
        if (contactId <= 0) {
            AlertDialog dialog = new AlertDialog.Builder(context).create();
            dialog.setTitle("Create Contact");
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    IntentHelper.startActivityForAddContact(number, name, context);
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId));

            if (QCBBUG) {
                showUnsupportedMessage(context);
            } else {
                try {
                    Rect location;
                    // The anchor rect is the view's on-screen bounds: a 50x40 view at (100,200)
                    // gives Rect(100,200,150,240). Without a view an empty rect at the origin is
                    // used.
                    if (view != null) {
                        int pos[] = new int[2];
                        view.getLocationOnScreen(pos);
                        location = new Rect(pos[0], pos[1], pos[0] + view.getWidth(), pos[1] + view.getHeight());
                    } else {
                        location = new Rect(0, 0, 0, 0);
                    }
                    ContactsContract.QuickContact.showQuickContact(context, location, uri,
                            ContactsContract.QuickContact.MODE_SMALL, null);
                } catch (Exception e) {
                    showUnsupportedMessage(context);
                }
            }
        }
    }

    private void showUnsupportedMessage(Context context) {
        Toast.makeText(context, context.getString(R.string.toast_unspported_action), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns -1 when the cache has no entry for the number, which showContactBadge reads as "no
     * contact".
     */
    private long getContactIDFromNumber(String contactNumber, Context context) {
        ContactInfoCache.ContactInfo info = ContactInfoCache.getInstance(context).getContactInfo(contactNumber, true);
        return info == null ? -1 : info.contact_id;
    }
}
