/*
 * Adds nothing to ProgressDialog and only passes the context on to the framework constructor.
 */
package com.melranex.places.ui.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The app's progress dialog.
 */
public class PlaceProgressDialog extends ProgressDialog {

    public PlaceProgressDialog(Context context) {
        super(context);
    }
}
