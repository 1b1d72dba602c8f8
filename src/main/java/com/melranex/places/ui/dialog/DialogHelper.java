/*
 * Keeps at most one AlertDialog for the activity. showTwoActionDialog dismisses the dialog it held
 * before it builds and shows a new one. dismissDialog closes the held dialog if it is still
 * showing and drops the reference either way.
 */
package com.melranex.places.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.melranex.places.assist.IResultListener;

/**
 * Shows simple dialogs for an activity and keeps the last one so it can be dismissed.
 */
public class DialogHelper {
    private final Activity mActivity;
    private AlertDialog mDialog;

    public DialogHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * Each button calls its listener with null.
     */
    public void showTwoActionDialog(String title, CharSequence message, String negativeLabel,
                                    String positiveLabel, final IResultListener onNegative,
                                    final IResultListener onPositive, boolean cancelable) {
        // Dismissing first stops a second call from stacking a new dialog over one that could then
        // no longer be dismissed.
        dismissDialog();
        mDialog = new AlertDialog.Builder(mActivity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Neither listener is checked for null, so both must be non-null, even for
                        // a button the caller doesn't care about.
                        onNegative.onResult(null);
                    }
                })
                .setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onPositive.onResult(null);
                    }
                })
                .show();
    }

    public void dismissDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        // The reference is cleared even when the dialog was already closed, so a later call does
        // nothing and the old dialog is not held.
        mDialog = null;
    }
}
