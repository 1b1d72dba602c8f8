package com.melranex.places.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.annotation.StringRes;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.melranex.places.Constants;
import com.melranex.places.R;
import com.melranex.places.assist.Utils;

/**
 * Fragment to hold the app preferences
 *
 */
public class SettingsFragment extends PreferenceFragment {

  private Preference mVersionPref,mPrivacyPref,mChangeLog;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.settings);

    mVersionPref=findPreference(R.string.pk_app_version);
    mPrivacyPref=findPreference(R.string.pk_privacy_policy);
    mChangeLog=findPreference(R.string.pk_changelog);

    final ListPreference lp=(ListPreference)findPreference(R.string.pk_unit_distance);
    lp.setEntries(Constants.DISTANCE_UNITS.UNITS);
    // Entry values must match what getDistanceUnit returns (0 or 1), and their order must match
    // the entries in Constants.DISTANCE_UNITS.UNITS.
    lp.setEntryValues(new String[]{"0","1"});

    // The stored value must be "0" or "1". For any other value findIndexOfValue returns -1 and the
    // array lookup on the next line throws.
    int index=lp.findIndexOfValue(Integer.toString(getDistanceUnit(getActivity())));
    lp.setSummary(lp.getEntries()[index]);
    lp.setDefaultValue(index);

    lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object o) {
        try {
          // A value with no matching entry throws here. It is caught, so the summary stays as it
          // was, but the change is still accepted.
          lp.setSummary(lp.getEntries()[lp.findIndexOfValue((String)o)]);
        } catch (Exception e) {
          e.printStackTrace();
        }

        // Returning true lets the preference persist the new value. The timestamp is written
        // before that happens.
        updateUPChanged(getActivity());
        return true;
      }
    });

    mPrivacyPref.setOnPreferenceClickListener(mPreferenceClick);
    mVersionPref.setOnPreferenceClickListener(mPreferenceClick);
    mChangeLog.setOnPreferenceClickListener(mPreferenceClick);

    try{
      PackageInfo pInfo=getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);

      StringBuilder sb=new StringBuilder();
      // The summary reads as "name (code)", e.g. "1.2 (12)".
      sb.append(pInfo.versionName).append(" (")
        .append(pInfo.versionCode).append(")");
      mVersionPref.setSummary(sb);
    }catch(PackageManager.NameNotFoundException e){
      e.printStackTrace();
    }
  }

  /**
   * Get a reference to the Preference specified in passed key
   *
   * @param resId string resource of the preference key
   */
  public Preference findPreference(@StringRes int resId) {
    // Resolves the resource to its key string, then looks the preference up by that key.
    return findPreference(getString(resId));
  }

  /**
   * Records the timestamp of the latest user preference change
   *
   * @param context
   */
  public static void updateUPChanged(Context context) {
    PreferenceManager.getDefaultSharedPreferences(context).edit()
                     .putLong("up_upd_tsp", System.currentTimeMillis())
                     .apply();

  }

  /**
   * Method retrieves the currently set distance unit value from shared preferences
   *
   * @param context
   * @return {@link Constants.DISTANCE_UNITS}
   */
  public static int getDistanceUnit(Context context) {
    // With no stored value, the unit comes from the SIM country: "us" or "gb" (any case) gives 1,
    // anything else gives 0, including a null code. A stored value that doesn't parse gives 1.
    String value=PreferenceManager.getDefaultSharedPreferences(context)
                                  .getString(context.getString(R.string.pk_unit_distance),null);

    if (TextUtils.isEmpty(value)) {
      TelephonyManager tm=(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      String countryCode=tm.getSimCountryIso();//two letter code

      if (countryCode == null ||
          !(countryCode.equalsIgnoreCase("us") || countryCode.equalsIgnoreCase("gb"))) {
        return Constants.DISTANCE_UNITS.KM;
      } else {
        return Constants.DISTANCE_UNITS.MILE;
      }

    } else {
      try {
        return Integer.parseInt(value);
      } catch (NumberFormatException e) {
        return Constants.DISTANCE_UNITS.MILE;
      }
    }
  }

  /**
   * Method is used to set default values for various
   * preference. Calling this will ensure context based default values
   */
  public static void setDefaultValues(final Context context) {

    //work on shared prefs off the ui thread
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... voids) {

        SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor=PreferenceManager
          .getDefaultSharedPreferences(context).edit();

        // Writes only when no value is stored, so a user's choice is never overwritten. Here
        // getDistanceUnit falls back to the SIM country.
        if (sp.getString(context.getString(R.string.pk_unit_distance), null) == null) {
          editor.putString(context.getString(R.string.pk_unit_distance),
            getDistanceUnit(context) + "");
        }

        // commit blocks, which is acceptable here because this runs on a pool thread.
        editor.commit();

        return null;
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

  }

  /**
   * Method to show the changelog as a dialog. Returns true if changelog is shown
   * else false i.e. when already shown for current version
   * @param context
   * @param force Passing true will force show dialog even if changelog shown before
   */
  public static boolean showChangeLog(Context context, boolean force) {
    // The flag key includes the version code, so the changelog shows once per installed version.
    String prefKey="pkwhatsnew" + Utils.getVersionCode(context, context.getPackageName());

    SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(context);

    // The flag is cleared before the dialog opens, so it counts as shown even if the user never
    // taps done. force skips the check.
    if (sp.getBoolean(prefKey, true) || force) {
      sp.edit()
        .putBoolean(prefKey, false)
        .apply();

      AlertDialog alert=new AlertDialog.Builder(context)
        .setMessage(Utils.getChangelog(context))
        .setNeutralButton(R.string.sfc_done,new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
          }
        })
        .setTitle(R.string.sfc_changelog)
        .create();

      alert.show();
      return true;
    }

    return false;
  }

  /**
   * Click listener is used for preference clicks
   */
  private Preference.OnPreferenceClickListener mPreferenceClick=new Preference.OnPreferenceClickListener() {
    @Override
    public boolean onPreferenceClick(Preference preference) {
      // Consumes the click without doing anything.
      if (preference.equals(mVersionPref)) {
        //Nothing
      }
      else if (preference.equals(mPrivacyPref)) {
        Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse("https://places.example/tos.html"));
        startActivity(intent);
      }
      else if (preference.equals(mChangeLog)) {
        showChangeLog(getActivity(), true);
      }
      return true;
    }
  };

}
