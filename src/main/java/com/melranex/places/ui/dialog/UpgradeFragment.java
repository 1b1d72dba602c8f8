/*
 * Shows the upgrade screen, which compares free and pro limits for each feature and lists the paid
 * plans with their prices. onViewCreated builds one row holder per feature or plan and fills in
 * the static texts. It then starts an InAppHelper whose result callback runs bindProUI to fill in
 * prices and purchase states. For non-pro users it also reads an offer text once from FireBase,
 * and that text is added under the offer plan's price. A feature id passed through getExtras
 * briefly flashes the matching row, and the static startup helpers gate an automatic showing after
 * 10 days.
 */
package com.melranex.places.ui.dialog;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melranex.places.PlaceApplication;
import com.melranex.places.R;
import com.melranex.places.assist.FireBase;
import com.melranex.places.assist.IResultListener;
import com.melranex.places.assist.InAppHelper;
import com.melranex.places.ui.viewholder.ProRowHolder;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.concurrent.TimeUnit;

public class UpgradeFragment extends Fragment {

    /**
     * This key differs from the review dialog's, so the two startup prompts are tracked
     * independently.
     */
    public static final String KEY_SHOWN_STARTUP = "upd_shown_startup";
    private InAppHelper mInAppHelper;
    /**
     * Written by the FireBase listener and read by getPriceText; null or empty means no offer line
     * is shown.
     */
    private String mOfferText;
    private CardView mProCard;
    private ProRowHolder mPhotosVh;
    private ProRowHolder mGeoFencesVh;
    private ProRowHolder mContactsVh;
    private ProRowHolder mPlacesVh;
    private ProRowHolder mOnlineBackupVh;
    private Context mContext;
    private ProRowHolder mFullOTPVH;
    private ProRowHolder mFullSubOffer;
    private ProRowHolder mFullSubYearly;
    private ProRowHolder mFullHalfYearly;
    private ProRowHolder mFullSubQuarterly;
    private ProRowHolder mFullSubMonthly;
    /**
     * -1 means no feature is highlighted; ids 1–4 select the places, contacts, geofence and photo
     * rows in highlightFeature.
     */
    private int mHiglightFeatureId = -1;
    private DatabaseReference mOfferRef;

    private ValueEventListener mSubOfferListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // The read can complete after the fragment has left the screen; without this guard,
            // getView() could be null below.
            if (isRemoving() || !isVisible() || getView() == null) {
                return;
            }

            // Any non-String value, including a missing node, is treated the same as no offer.
            mOfferText = dataSnapshot != null && dataSnapshot.getValue() != null && dataSnapshot.getValue() instanceof String ? (String) dataSnapshot.getValue() : null;
            if (TextUtils.isEmpty(mOfferText)) {
                getView().findViewById(R.id.limited_period_offer).setVisibility(View.GONE);
            } else {
                getView().findViewById(R.id.limited_period_offer).setVisibility(View.VISIBLE);
                // Rebuilds the offer plan's price text so it now includes mOfferText under the
                // yearly price.
                mFullSubOffer.setFeatureText(getPriceText("pb_subscription"), null);
            }
            Log.d("OFFERPLACE", "onDataChange " + dataSnapshot.getValue());
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            Log.d("OFFERPLACE", "onCancelled " + databaseError.getMessage());
        }
    };

    public UpgradeFragment() {
    }

    /**
     * Produces the arguments bundle whose "fid" entry onCreateView reads back as the feature to
     * highlight.
     */
    public static Bundle getExtras(int featureId) {
        Bundle bundle = new Bundle();
        bundle.putInt("fid", featureId);
        return bundle;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Saved state takes priority over the arguments when it holds "fid". With no "fid" in
        // either, the id stays -1 and nothing flashes.
        if (savedInstanceState == null || !savedInstanceState.containsKey("fid")) {
            savedInstanceState = getArguments();
        }
        if (savedInstanceState != null) {
            mHiglightFeatureId = savedInstanceState.getInt("fid", -1);
        }

        return inflater.inflate(R.layout.fragment_upgrade, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mContext = getActivity();


        mProCard = (CardView) view.findViewById(R.id.card_pro);

        // Each plan row gets its SKU string; the online-backup row gets none because bindProUI
        // marks it as purchased with no buy click.
        mOnlineBackupVh = new ProRowHolder(view.findViewById(R.id.container_online_backup), null);
        mPlacesVh = new ProRowHolder(view.findViewById(R.id.container_places), "pb_otp_places");
        mContactsVh = new ProRowHolder(view.findViewById(R.id.container_contacts), "pb_otp_contacts");
        mPhotosVh = new ProRowHolder(view.findViewById(R.id.container_photos), "pb_otp_photos");
        mGeoFencesVh = new ProRowHolder(view.findViewById(R.id.container_fences), "pb_otp_geofences");

        mFullOTPVH = new ProRowHolder(view.findViewById(R.id.container_full_otp), "pb_otp_full_placebook");
        mFullSubOffer = new ProRowHolder(view.findViewById(R.id.container_full_subscription_offer), "pb_subscription");
        mFullSubYearly = new ProRowHolder(view.findViewById(R.id.container_full_sub_yearly), "pb_subs_yearly");
        mFullHalfYearly = new ProRowHolder(view.findViewById(R.id.container_full_sub_half_yearly), "pb_subs_halfyearly");
        mFullSubQuarterly = new ProRowHolder(view.findViewById(R.id.container_full_sub_quarterly), "pb_subs_quarterly");
        mFullSubMonthly = new ProRowHolder(view.findViewById(R.id.container_full_sub_monthly), "pb_subs_monthly");


        mOnlineBackupVh.setFeatureText("Online Backup", "Syncing your personal data to secure cloud so that it can be restored using your account.");
        mPlacesVh.setFeatureText("Places Limit", "Number of places you can create per user.");
        mGeoFencesVh.setFeatureText("Location Alarm", "Number of location based alarms you can set.");
        mContactsVh.setFeatureText("Contacts Limit", "Number of contacts(Phone or email) you can link with a place.");
        mPhotosVh.setFeatureText("Photos Limit", "Number of photos you can link with a place.");

        mOnlineBackupVh.setFreeText("Limited");
        mPlacesVh.setFreeText("40");
        mGeoFencesVh.setFreeText("3");
        mContactsVh.setFreeText("2");
        mPhotosVh.setFreeText("1");

        // bindProUI runs only when the helper reports a result, so prices and purchase states stay
        // unset until then.
        mInAppHelper = new InAppHelper(mContext, new IResultListener<String>() {
            @Override
            public void onResult(String resultType) {
                bindProUI();
            }
        });

        mInAppHelper.setFragment(this);

        mInAppHelper.create();

        // Runs after the holders exist, because the animation writes to their item views.
        if (mHiglightFeatureId != -1) {
            highlightFeature();
        }

        // Pro users never see the offer, so no FireBase read is made for them.
        if (!InAppHelper.isProUser()) {
            registerServerListener();
        }
    }

    public void registerServerListener() {
        mOfferRef = FireBase.getInstance().getGlobalReference("offer_sub");
        // Removing the listener first means repeated calls never leave it attached twice; the
        // single-value read then fires once per call.
        mOfferRef.removeEventListener(mSubOfferListener);
        mOfferRef.addListenerForSingleValueEvent(mSubOfferListener);
    }

    private void highlightFeature() {
        int colorFrom = getResources().getColor(R.color.highlight_buy);
        int colorTo = getResources().getColor(R.color.cardview_light_background);
        // Fades from the highlight colour to the normal card background over 2 seconds, moving the
        // card and the chosen row together.
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(2000); // milliseconds
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                mProCard.setBackgroundColor((Integer) animator.getAnimatedValue());
                // An id outside 1–4 flashes only the card and none of the rows.
                if (mHiglightFeatureId == 2) {
                    mContactsVh.itemView.setBackgroundColor((Integer) animator.getAnimatedValue());
                } else if (mHiglightFeatureId == 4) {
                    mPhotosVh.itemView.setBackgroundColor((Integer) animator.getAnimatedValue());
                } else if (mHiglightFeatureId == 3) {
                    mGeoFencesVh.itemView.setBackgroundColor((Integer) animator.getAnimatedValue());
                } else if (mHiglightFeatureId == 1) {
                    mPlacesVh.itemView.setBackgroundColor((Integer) animator.getAnimatedValue());
                }
            }
        });
        colorAnimation.start();
    }

    /**
     * Feature rows show their pro limit and a purchased state keyed by the same ids used for
     * highlighting; the backup row is always shown as purchased.
     */
    private void bindProUI() {

        mOnlineBackupVh.setProText("Unlimited", true, null);
        mPlacesVh.setProText("500", InAppHelper.isFeaturePurchased(1), mBuyClick);
        mGeoFencesVh.setProText("50", InAppHelper.isFeaturePurchased(3), mBuyClick);
        mContactsVh.setProText("10", InAppHelper.isFeaturePurchased(2), mBuyClick);
        mPhotosVh.setProText("3", InAppHelper.isFeaturePurchased(4), mBuyClick);


        mFullOTPVH.setFeatureText(getPriceText("pb_otp_full_placebook"), null);
        mFullSubOffer.setFeatureText(getPriceText("pb_subscription"), null);
        mFullSubYearly.setFeatureText(getPriceText("pb_subs_yearly"), null);
        mFullHalfYearly.setFeatureText(getPriceText("pb_subs_halfyearly"), null);
        mFullSubQuarterly.setFeatureText(getPriceText("pb_subs_quarterly"), null);
        mFullSubMonthly.setFeatureText(getPriceText("pb_subs_monthly"), null);


        // A pro user sees every plan row as purchased; otherwise each row checks its own SKU.
        boolean isProUser = InAppHelper.isProUser();
        mFullOTPVH.setProText(null, isProUser || InAppHelper.isPurchased("pb_otp_full_placebook"), mBuyClick);
        mFullSubOffer.setProText(null, isProUser || InAppHelper.isPurchased("pb_subscription"), mBuyClick);
        mFullSubYearly.setProText(null, isProUser || InAppHelper.isPurchased("pb_subs_yearly"), mBuyClick);
        mFullHalfYearly.setProText(null, isProUser || InAppHelper.isPurchased("pb_subs_halfyearly"), mBuyClick);
        mFullSubQuarterly.setProText(null, isProUser || InAppHelper.isPurchased("pb_subs_quarterly"), mBuyClick);
        mFullSubMonthly.setProText(null, isProUser || InAppHelper.isPurchased("pb_subs_monthly"), mBuyClick);

    }

    /**
     * One span instance shared by all price texts; each call attaches it to a new builder.
     */
    final StyleSpan BOLD = new StyleSpan(Typeface.BOLD);

    /**
     * Builds a price label for the given SKU with the price part in bold. For example, a monthly
     * price of X gives "X / Month" with X bold. An unknown SKU returns an empty text.
     */
    private CharSequence getPriceText(String sku) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        String price = InAppHelper.getPrice(sku);
        if ("pb_otp_full_placebook".equals(sku)) {
            ssb.append("One time payment of ");
            int start = ssb.length();
            ssb.append(price);
            ssb.setSpan(BOLD, start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if ("pb_subscription".equals(sku)) {
            ssb.append(price);
            ssb.setSpan(BOLD, 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.append(" / Year");
            // The offer line goes on a new line at 60% text size, so "X / Year" is followed by the
            // smaller offer text.
            if (!TextUtils.isEmpty(mOfferText)) {
                ssb.append("\n");
                int start = ssb.length();
                ssb.append(mOfferText);
                ssb.setSpan(new RelativeSizeSpan(0.6f), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else if ("pb_subs_yearly".equals(sku)) {
            ssb.append(price);
            ssb.setSpan(BOLD, 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.append(" / Year");
        } else if ("pb_subs_quarterly".equals(sku)) {
            ssb.append(price);
            ssb.setSpan(BOLD, 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.append(" / 3 Months");
        } else if ("pb_subs_halfyearly".equals(sku)) {
            ssb.append(price);
            ssb.setSpan(BOLD, 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.append(" / 6 Months");
        } else if ("pb_subs_monthly".equals(sku)) {
            ssb.append(price);
            ssb.setSpan(BOLD, 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.append(" / Month");
        }
        return ssb;
    }

    private View.OnClickListener mBuyClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The SKU to buy is taken from the clicked view's tag.
            mInAppHelper.buy((String) view.getTag(), new IResultListener<Boolean>() {
                @Override
                public void onResult(Boolean aBoolean) {
                }
            });
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mOfferRef is null when no read was started, as for pro users.
        if (mOfferRef != null) {
            mOfferRef.removeEventListener(mSubOfferListener);
        }
        mInAppHelper.destroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // InAppHelper handles the result first; the result is passed to super only when
        // InAppHelper reports it did not handle it.
        if (!mInAppHelper.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Uses the same rule as the review dialog: more than 10 days since install and this fragment's
     * own flag unset.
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
     * Stores the flag asynchronously with apply(); passing false lets the startup check pass
     * again.
     */
    public static void setShownOnStartUp(Context context, boolean shown) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean(KEY_SHOWN_STARTUP, shown).apply();
    }
}
