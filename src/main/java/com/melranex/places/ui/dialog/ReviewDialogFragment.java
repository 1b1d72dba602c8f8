/*
 * Shows a rating dialog with a star bar and a +1 button, and decides whether that dialog is due at
 * startup. onCreateDialog builds the view and a GoogleApiClient. onStart and onStop connect and
 * disconnect that client, and onResume sets up the +1 button. onClick handles the dialog buttons
 * using the rating kept in a static field. The static checkShowOnStartup and setShownOnStartUp
 * helpers read and write a default-preferences flag so the prompt is offered only after the
 * install is more than 10 days old.
 */
package com.melranex.places.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.RatingBar;

import com.melranex.places.PlaceApplication;
import com.melranex.places.R;
import com.melranex.places.assist.IntentHelper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusOneButton;

import java.util.concurrent.TimeUnit;

public class ReviewDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Static, so the last rating the user picked outlives this dialog instance and seeds the star
     * bar the next time the dialog is built in the same process; it starts at 2 stars.
     */
    static float mRatingFlag = 2.0f;
    public static final String KEY_SHOWN_STARTUP = "review_shown_startup";
    private static final int PLUS_ONE_REQUEST_CODE = 100;
    private PlusOneButton mPlusOneSmallButton;
    RatingBar.OnRatingBarChangeListener mRateListener = new RatingBar.OnRatingBarChangeListener() {
        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating,
                                    boolean fromUser) {
            // Programmatic changes report fromUser false and are ignored, so only a touch by the
            // user changes the stored rating.
            if (fromUser) {
                mRatingFlag = rating;
            }
        }
    };
    private RatingBar mRatingBar;
    private GoogleApiClient mGoogleApiClient;

    public ReviewDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity fragmentActivity = getActivity();

        // The client is only built here; onStart connects it afterwards, which relies on the
        // fragment calling onCreateDialog before onStart.
        mGoogleApiClient = new GoogleApiClient.Builder(fragmentActivity)
                .addApi(Plus.API)
                .build();


        AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity);
        builder.setTitle("Review this app");

        View view = View.inflate(fragmentActivity, R.layout.dialog_review, null);
        builder.setView(view);
        // Both buttons route to this class's onClick, and the dialog closes itself after either
        // press.
        builder.setPositiveButton(R.string.sac_ok, this);
        builder.setNeutralButton(R.string.sfc_later, this);

        mPlusOneSmallButton = ((PlusOneButton) view.findViewById(R.id.plusone));
        mRatingBar = ((RatingBar) view.findViewById(R.id.rating));
        // Restores the static rating before the listener is attached, so this initial value never
        // reaches the listener.
        mRatingBar.setRating(mRatingFlag);
        mRatingBar.setOnRatingBarChangeListener(mRateListener);


        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh the state of the +1 button each time the fragment resumes.
        mPlusOneSmallButton.initialize("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName(), PLUS_ONE_REQUEST_CODE);
    }

    @Override
    public void onStop() {
        super.onStop();
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Only a rating of 4 or more calls IntentHelper.rate; for example, 3.5 stars just
                // lets the dialog close.
                if (mRatingFlag >= 4) {
                    IntentHelper.rate(getActivity());
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                dismiss();
                setShownOnStartUp(getActivity(), true);
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                dismiss();
                break;
        }
    }

    /**
     * True only when more than 10 days have passed since the install timestamp and the shown flag
     * is still false. For example, a 9-day-old install gives false, and an 11-day-old install
     * gives true until the flag is set.
     */
    public static boolean checkShowOnStartup(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        PlaceApplication application = PlaceApplication.getInstance(context);
        long installTsp = application.getInstalledTsp();
        return
                (System.currentTimeMillis() - installTsp) > TimeUnit.DAYS.toMillis(10)
                        && !pref.getBoolean(KEY_SHOWN_STARTUP, false);
    }

    /**
     * apply() stores the flag asynchronously, so this call returns before the write is on disk.
     */
    public static void setShownOnStartUp(Context context, boolean shown) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean(KEY_SHOWN_STARTUP, shown).apply();
    }
}
