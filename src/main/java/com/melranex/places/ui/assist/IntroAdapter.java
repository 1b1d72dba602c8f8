/*
 * Shows a single intro card of one of four kinds: sign-in, place alarm, missing location
 * permission or rating. show() picks the kind and turns the item on or off, and binding fills in
 * the texts for that kind. Both buttons act on whichever kind is current at the moment of the
 * click. Dismissing with the checkbox ticked, or accepting the rating card, stores a flag for that
 * kind, which isShowable() reads so callers can skip the card later.
 */
package com.melranex.places.ui.assist;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.melranex.places.R;
import com.melranex.places.assist.IntentHelper;
import com.melranex.places.assist.SingleItemAdapter;
import com.melranex.places.ui.BaseActivity;
import com.melranex.places.ui.PlaceActivity;
import com.melranex.places.ui.viewholder.IntroHolder;
import com.melranex.places.ui.viewholder.ViewHolderFactory;

public class IntroAdapter extends SingleItemAdapter implements
        SingleItemAdapter.IViewBinder<IntroHolder> {
    /**
     * -1 means no kind has been chosen; binding and the Done button then do nothing.
     */
    private int mCurrentIntro = -1;
    public static final int INTRO_LOGIN = 1;
    public static final int INTRO_GEOFENCE = 2;
    public static final int INTRO_PERMISSION = 3;
    public static final int INTRO_RATE = 4;

    public IntroAdapter(Context context) {
        super(context, false, 0, ViewHolderFactory.VHT_INTRO);
        setViewBinder(this);
    }

    public void show (int introId) {
        // Passing -1 hides the card but keeps the last chosen kind.
        if (introId != -1) {
            mCurrentIntro = introId;
            setEnabled(true);
        } else {
            setEnabled(false);
        }

    }
    @Override
    public void onNewViewHolder(int position, final IntroHolder holder) {
        // Listeners are attached once per holder and read mCurrentIntro on each click, so a holder
        // rebound for another kind needs no new listeners.
        holder.actionDismiss.setOnClickListener(mDismissClick);
        holder.actionDo.setOnClickListener(mDoneClick);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(final int position, IntroHolder holder) {
        // An id outside 1 to 4 leaves the holder's texts unchanged.
        if (mCurrentIntro == INTRO_LOGIN) {
            holder.title.setText("Did you know you could login?");
            holder.description.setText("Once logged in you can sync and restore your information.");
            holder.actionDo.setText(R.string.title_sign_in_up);
        } else if (mCurrentIntro == INTRO_GEOFENCE) {
            holder.title.setText("Did you know about Place Alarm ?");
            holder.description.setText("You can get notified when you are near one of your places." +
                    " You have to go to detail page of the app for enabling it.");
            holder.actionDo.setText(R.string.sac_ok);
        } else if (mCurrentIntro == INTRO_PERMISSION) {
            holder.title.setText("Location permission not granted!");
            holder.description.setText(R.string.permission_location);
            holder.actionDo.setText(R.string.sfc_grant);
        } else if (mCurrentIntro == INTRO_RATE) {
            holder.title.setText("Support this app!");
            holder.description.setText("Please give the app a 5-star rating and a good review in playstore");
            holder.actionDo.setText(R.string.sfc_yes);
        }
    }

    private View.OnClickListener mDoneClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The sign-in and permission cases cast mContext, so the adapter must be built with a
            // PlaceActivity or a BaseActivity respectively; neither case hides the card.
            if (mCurrentIntro == INTRO_LOGIN) {
                ((PlaceActivity) mContext).signIn();
            } else if (mCurrentIntro == INTRO_GEOFENCE) {
                Toast.makeText(mContext, "Click on one your places below and find option called \"" +
                        mContext.getString(R.string.featurename_geofence) + "\"",
                        Toast.LENGTH_LONG).show();
            } else if (mCurrentIntro == INTRO_PERMISSION) {
                ((BaseActivity)mContext).requestLocationPermission();
            } else if (mCurrentIntro == INTRO_RATE) {
                // Rating stores the don't-show flag at once, so isShowable returns false for this
                // card afterwards even if it is never dismissed.
                IntentHelper.rate(mContext);
                storeDismissed();
            }
        }
    };

    @Override
    public IntroHolder getViewHolder() {
        return (IntroHolder) super.getViewHolder();
    }
    private View.OnClickListener mDismissClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setEnabled(false);
            // The card is always hidden; it is remembered as dismissed only when the checkbox is
            // ticked.
            if (getViewHolder().dontShowCheckBox.isChecked()) {
                storeDismissed();
            }
        }
    };

    private void storeDismissed() {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putBoolean(getIntroKey(mCurrentIntro), true).apply();
    }

    private static String getIntroKey(int introId) {
        // Id 3, for example, gives the key "dnd_intr_23".
        return "dnd_intr_2" + introId;
    }

    public static boolean isShowable(Context context, int introId) {
        // Returns true until the flag for that kind has been stored, including when the preference
        // does not exist yet.
        return !PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(getIntroKey(introId), false);
    }
}
