/*
 * Tracks which in-app products and subscriptions the user owns, gates app features on them, and
 * drives purchases through the Play billing service using billing API version 3. The owned SKUs
 * live in a static set shared by every instance and by the static checks. The constructor seeds
 * that set from preferences, and create() binds the service. Once connected, restorePurchases
 * re-reads ownership and prices on a worker thread, then notifies the refresh listener on the UI
 * thread. buy() starts the purchase screen, and the host must forward its result to
 * onActivityResult, which records the product; destroy() unbinds.
 */
package com.melranex.places.assist;

import android.app.Activity;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.melranex.places.PlaceApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppHelper {

    public static final boolean DEBUG = false;
    public static final String TAG = "InAppHelper";
    /**
     * Request code for the purchase flow; onActivityResult compares against the same value, 1023,
     * so the two must stay equal.
     */
    private static final int RC_BUY = 1023;

    public static final String SKU_OTP_CONTACTS = "pb_otp_contacts";
    public static final String SKU_OTP_PHOTOS = "pb_otp_photos";
    public static final String SKU_OTP_GEOFENCES = "pb_otp_geofences";
    public static final String SKU_OTP_PLACES = "pb_otp_places";

    public static final String SKU_OTP_FULL_PLACEBOOK = "pb_otp_full_placebook";

    public static final String SKU_SUBSCRIPTION_OFFER = "pb_subscription";
    public static final String SKU_SUBSCRIPTION_YEARLY = "pb_subs_yearly";
    public static final String SKU_SUBSCRIPTION_HALF_YEARLY = "pb_subs_halfyearly";
    public static final String SKU_SUBSCRIPTION_QUARTERLY = "pb_subs_quarterly";
    public static final String SKU_SUBSCRIPTION_MONTHLY = "pb_subs_monthly";

    public static final int FEATURE_PLACES = 1;
    public static final int FEATURE_CONTACTS = 2;
    public static final int FEATURE_GEOFENCES = 3;
    public static final int FEATURE_PHOTOS = 4;

    /**
     * Static so that isPurchased, isProUser and isBuyer work without an instance. It is filled by
     * the constructor, replaced wholesale by restorePurchases on its worker thread, and added to
     * by onActivityResult on the UI thread.
     */
    private static final Set<String> mUpgradePack = new HashSet<>(3);
    /**
     * Maps productId to the store's formatted price string, filled by restorePurchases and read by
     * getPrice.
     */
    private static final HashMap<String, String> mSKUDetails = new HashMap<>(3);

    /**
     * Pro users get every feature. Otherwise each feature needs its own one-time SKU, for example
     * FEATURE_PHOTOS (4) with only pb_otp_photos owned gives true. An unknown feature number gives
     * false for non-pro users.
     */
    public static boolean isFeaturePurchased(int feature) {
        boolean featured = isProUser();
        if (!featured) {
            if (feature == InAppHelper.FEATURE_CONTACTS) {
                //contacts
                featured = isPurchased(InAppHelper.SKU_OTP_CONTACTS);
            } else if (feature == InAppHelper.FEATURE_GEOFENCES) {
                //geofences
                featured = isPurchased(InAppHelper.SKU_OTP_GEOFENCES);
            } else if (feature == InAppHelper.FEATURE_PLACES) {
                //places
                featured = isPurchased(InAppHelper.SKU_OTP_PLACES);
            } else if (feature == InAppHelper.FEATURE_PHOTOS) {
                //photos
                featured = isPurchased(InAppHelper.SKU_OTP_PHOTOS);
            }
        }
        return featured;
    }

    /**
     * True only for the five subscription SKUs; buy uses this to choose the "subs" or "inapp" item
     * type.
     */
    public static boolean isSubscription(String sku) {
        return InAppHelper.SKU_SUBSCRIPTION_OFFER.equals(sku) ||
                InAppHelper.SKU_SUBSCRIPTION_YEARLY.equals(sku) ||
                InAppHelper.SKU_SUBSCRIPTION_QUARTERLY.equals(sku) ||
                InAppHelper.SKU_SUBSCRIPTION_HALF_YEARLY.equals(sku) ||
                InAppHelper.SKU_SUBSCRIPTION_MONTHLY.equals(sku);
    }

    public static boolean isPurchased(String sku) {
        return mUpgradePack.contains(sku);
    }

    /**
     * Any subscription, or the one-time full pack, counts as pro.
     */
    public static boolean isProUser() {
        return mUpgradePack.contains(SKU_SUBSCRIPTION_OFFER) ||
                mUpgradePack.contains(SKU_SUBSCRIPTION_YEARLY) ||
                mUpgradePack.contains(SKU_SUBSCRIPTION_HALF_YEARLY) ||
                mUpgradePack.contains(SKU_SUBSCRIPTION_QUARTERLY) ||
                mUpgradePack.contains(SKU_SUBSCRIPTION_MONTHLY) ||
                mUpgradePack.contains(SKU_OTP_FULL_PLACEBOOK);
    }

    /**
     * True for any owned SKU, including a single-feature pack.
     */
    public static boolean isBuyer() {
        return mUpgradePack.size() > 0;
    }

    private Context mContext;
    private IInAppBillingService mService;
    private IResultListener<Boolean> mBuyListener;
    private final IResultListener<String> mRefreshListener;
    /**
     * On connect, wraps the binder and immediately restores purchases; on disconnect, clears
     * mService so that destroy skips unbinding.
     */
    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            restorePurchases();
        }
    };

    /**
     * Seeds the shared set from the last stored SKUs so feature checks work before the service
     * connects. It then tells the refresh listener synchronously, with null as the product.
     */
    public InAppHelper(Context context, IResultListener<String> refresh) {
        mContext = context;
        mRefreshListener = refresh;
        Set<String> skus = getStoredPurchasedSkus();
        if (skus != null) {
            mUpgradePack.addAll(skus);
        }
        if (mRefreshListener != null) {
            mRefreshListener.onResult(null);
        }
    }

    /**
     * Binds explicitly to the Play Store package; mService is set only once mServiceConn connects,
     * and buy needs it.
     */
    public void create() {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds only while a connection is live.
     */
    public void destroy() {
        if (mService != null) {
            mContext.unbindService(mServiceConn);
        }
    }

    private Fragment fragment;

    /**
     * Platform fragment used to launch the purchase screen; see startIntentSenderForResult for the
     * precedence between hosts.
     */
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    private android.support.v4.app.Fragment fragmentV4;

    /**
     * A support fragment set here takes priority over the platform fragment and the activity.
     */
    public void setFragment(android.support.v4.app.Fragment fragment) {
        this.fragmentV4 = fragment;
    }

    /**
     * Builds the SKU lists for the price queries; the flags pick subscriptions, one-time products,
     * or both.
     */
    private void addAllSkus(Collection<String> collection,
                            boolean subscription, boolean otp) {
        if (subscription) {
            collection.add(SKU_SUBSCRIPTION_YEARLY);
            collection.add(SKU_SUBSCRIPTION_OFFER);
            collection.add(SKU_SUBSCRIPTION_HALF_YEARLY);
            collection.add(SKU_SUBSCRIPTION_QUARTERLY);
            collection.add(SKU_SUBSCRIPTION_MONTHLY);
        }
        if (otp) {
            collection.add(SKU_OTP_FULL_PLACEBOOK);
            collection.add(SKU_OTP_CONTACTS);
            collection.add(SKU_OTP_PHOTOS);
            collection.add(SKU_OTP_GEOFENCES);
            collection.add(SKU_OTP_PLACES);
        }
    }

    /**
     * Keeps the listener for onActivityResult and asks the service for a buy intent of the right
     * type. Only RESPONSE_CODE 0 launches the purchase screen. A remote or send failure reports
     * false at once.
     */
    public void buy(final String sku, IResultListener<Boolean> listener) {
        mBuyListener = listener;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(),
                    sku, isSubscription(sku) ? "subs" : "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzK");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response == 0) {
                // Launched with RC_BUY so the host's result callback can route it to
                // onActivityResult.
                startIntentSenderForResult(pendingIntent.getIntentSender(), RC_BUY, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            mBuyListener.onResult(false);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
            mBuyListener.onResult(false);
        }
    }

    /**
     * Prefers the support fragment. It uses the platform fragment only on API 24 and up, where
     * Fragment.startIntentSenderForResult exists. Otherwise it casts mContext to Activity, so
     * without a fragment the context must be an Activity.
     */
    private void startIntentSenderForResult(IntentSender intent, int requestCode, @Nullable Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
        if (fragmentV4 != null) {
            fragmentV4.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags, null);
        } else if (fragment != null && Build.VERSION.SDK_INT >= 24) {
            fragment.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags, null);
        } else {
            ((Activity) mContext).startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
        }
    }

    /**
     * Runs off the UI thread and makes four steps: owned subscriptions, owned one-time items,
     * one-time prices, and subscription prices. It replaces and stores the owned set only if the
     * ownership queries succeeded, then posts a refresh.
     */
    public void restorePurchases() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Set<String> upgrades = new HashSet<>();

                // counts successful queries; stored purchases are replaced only when both succeeded
                int i = 0;
                String subscriptionToken = null;
                // Repeats while the response carries a non-empty continuation token.
                do {
                    try {
                        Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), "subs", null);
                        int response = ownedItems.getInt("RESPONSE_CODE");
                        subscriptionToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                        // Only a successful response counts toward i and contributes SKUs; a
                        // failure leaves upgrades unchanged.
                        if (response == 0) {
                            i++;
                            ArrayList<String> fromBundle = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                            if (fromBundle != null) {
                                upgrades.addAll(fromBundle);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (!TextUtils.isEmpty(subscriptionToken));

                String token = null;
                // Same paging and counting as the subscription loop, for one-time products.
                do {
                    try {
                        Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
                        int response = ownedItems.getInt("RESPONSE_CODE");
                        token = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                        if (response == 0) {
                            i++;
                            try {
                                ArrayList<String> cl = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                                if (cl != null) {
                                    upgrades.addAll(cl);
                                }
                            } catch (Exception e) {

                            }
                        }
                    } catch (Exception e) {
                    }
                } while (!TextUtils.isEmpty(token));

                try {
                    // Price lookup for one-time products.
                    ArrayList<String> skuList = new ArrayList<>(6);
                    addAllSkus(skuList, false, true);
                    // Owned SKUs are removed from the query, so getPrice returns "" for them. The
                    // check uses the set as it stands before this restore replaces it.
                    skuList.removeAll(mUpgradePack);

                    Bundle skuDetails = new Bundle();
                    skuDetails.putStringArrayList("ITEM_ID_LIST", skuList);
                    Bundle querySkus = mService.getSkuDetails(3, mContext.getPackageName(), "inapp", skuDetails);

                    if (querySkus.getInt("RESPONSE_CODE") == 0) {
                        ArrayList<String> responseList = querySkus.getStringArrayList("DETAILS_LIST");
                        if (responseList != null) {
                            for (String sku : responseList) {
                                try {
                                    // Each detail entry is a JSON string. A malformed entry is
                                    // skipped without affecting the others.
                                    JSONObject jsonObject = new JSONObject(sku);
                                    String jsku = jsonObject.getString("productId");
                                    String price = jsonObject.getString("price");
                                    mSKUDetails.put(jsku, price);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Same price lookup for subscriptions, queried with the "subs" type.
                    ArrayList<String> skuList = new ArrayList<>(6);
                    addAllSkus(skuList, true, false);
                    skuList.removeAll(mUpgradePack);

                    Bundle skuDetails = new Bundle();
                    skuDetails.putStringArrayList("ITEM_ID_LIST", skuList);
                    Bundle querySkus = mService.getSkuDetails(3, mContext.getPackageName(), "subs", skuDetails);

                    if (querySkus.getInt("RESPONSE_CODE") == 0) {
                        ArrayList<String> responseList = querySkus.getStringArrayList("DETAILS_LIST");
                        if (responseList != null) {
                            for (String sku : responseList) {
                                try {
                                    JSONObject jsonObject = new JSONObject(sku);
                                    String jsku = jsonObject.getString("productId");
                                    String price = jsonObject.getString("price");
                                    mSKUDetails.put(jsku, price);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Example: subscriptions succeed once (i=1) and one-time items fail (i stays 1),
                // so the in-memory and stored sets stay as they were.
                if (i == 2) {
                    mUpgradePack.clear();
                    mUpgradePack.addAll(upgrades);
                    // Persisted so that the next constructor starts from this set.
                    storePurchasedSkus(upgrades);
                    upgrades.clear();
                }

                ((PlaceApplication) mContext.getApplicationContext()).getUIHandler().post(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the main thread through the application's UI handler
                                // after every restore, whether or not the set was replaced.
                                if (mRefreshListener != null) {
                                    mRefreshListener.onResult(null);
                                }
                            }
                        }
                );
            }
        }).start();

    }

    /**
     * The host must forward results here. It returns true when the request code is the purchase
     * one, so the caller knows the result was consumed. A purchased product is only held in memory
     * here, and it reaches preferences when a later restore replaces the stored set.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1023) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == Activity.RESULT_OK) {
                try {
                    // Unparseable purchase data is reported as a failed purchase.
                    JSONObject jo = new JSONObject(purchaseData);
                    String productId = jo.getString("productId");
                    mUpgradePack.add(productId);
                    if (mRefreshListener != null) {
                        mRefreshListener.onResult(productId);
                    }
                    alert("Purchase successfull");
                    if (mBuyListener != null) {
                        mBuyListener.onResult(true);
                    }
                } catch (JSONException e) {
                    alert("Purchase failed");
                    e.printStackTrace();
                    if (mBuyListener != null) {
                        mBuyListener.onResult(false);
                    }
                }
            } else {
                if (mBuyListener != null) {
                    mBuyListener.onResult(false);
                }
            }
            return true;
        }
        return false;
    }

    private void alert(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    private void storePurchasedSkus(Set<String> skus) {
        // commit() writes synchronously; it is called from the restore worker thread.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().
                putStringSet("skus_purchased", skus).commit();
    }

    /**
     * Null until a restore has stored something; the constructor checks for that.
     */
    private Set<String> getStoredPurchasedSkus() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).
                getStringSet("skus_purchased", null);
    }

    /**
     * Returns "" when no price is known, for example before the first restore finishes or for an
     * owned SKU.
     */
    public static String getPrice(String sku) {
        String price = mSKUDetails.get(sku);
        if (price == null) {
            price = "";
        }
        return price;
    }

}
