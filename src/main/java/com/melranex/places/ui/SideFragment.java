/*
 * Builds the side menu: it shows who is signed in, turns taps on its entries into sharing, rating,
 * feedback mail, screen launches and sign-in or sign-out, and draws an upgrade progress bar. Every
 * tappable entry goes through the one mClickListener, which chooses its action by view id. A
 * loader keyed by the callbacks object's hash code reads the purchase state off the main thread,
 * and its result reaches bindProProgress. The host activity is cast to PlaceActivity and
 * BaseActivity, so it must be both. The Google API client is connected in onStart and disconnected
 * in onStop.
 */
package com.melranex.places.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melranex.places.R;
import com.melranex.places.assist.FireBase;
import com.melranex.places.assist.ICategoryListener;
import com.melranex.places.assist.InAppHelper;
import com.melranex.places.assist.ObjectAsyncLoader;
import com.melranex.places.assist.Utils;
import com.melranex.places.data.Tables;
import com.melranex.places.model.Category;
import com.melranex.places.ui.dialog.PlaceProgressDialog;
import com.melranex.places.ui.dialog.ReviewDialogFragment;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusOneButton;
import com.google.firebase.auth.FirebaseUser;

import java.util.List;

/**
 * Fragment represents the content in the side menu bar
 *
 */
public class SideFragment extends Fragment implements ICategoryListener {

  //Support mail to which the feedback to be sent
  private static final String SUPPORT_MAIL="feedback@mail.example";
  /**
   * Request code handed to the +1 button each time it is initialised in onResume.
   */
  private static final int PLUS_ONE_REQUEST_CODE=0x404;

  private ImageView mLoginImage;
  private TextView mLoginText, mUpgradeText, mSignoutText, mProgressText;
  private View mLoginLayout, mUpgradeButton, mActionManageCategory, mViewProgress, mViewProgressBg;
  private PlusOneButton mPlusOneSmallButton;
  //Handler to post stuff on ui thread
  private Handler mUIHandler=new Handler();

  private Context mContext;
  private FireBase mFireBase;
  private GoogleApiClient mGoogleApiClient;

  /**
   * One final instance per fragment, because its hash code is the loader id used by initLoader,
   * restartLoader and destroyLoader, and all three must get the same id.
   */
  private final SummaryCallbacks mSummaryCallbacks=new SummaryCallbacks();

  /**
   * Progress dialog is used to provide user some content is loading
   */
  private ProgressDialog mProgressDialog;

  /**
   * Same as @see ProgressDialog the use of this runnable
   * to dismiss the dialog
   */
  Runnable mDialogDismisser=new Runnable() {
    @Override
    public void run() {
      // Exceptions from dismiss are swallowed so this delayed call can't crash the app, for
      // example when the dialog's window is already gone.
      try {
        mProgressDialog.dismiss();
      } catch (Exception e) {
        //ignored
      }
    }
  };

  /**
   * Parent container which holds main actionable items
   */
  private LinearLayout mContainerOptions;

  /**
   * Get the percent of progress for to show inapp progressbar
   */
  private final int PROGRESS_FREE=40;

  /**
   * Click listener is used for clicks on main actionable items
   */
  private View.OnClickListener mClickListener=new View.OnClickListener() {

    @Override
    public void onClick(View view) {

      switch (view.getId()) {
        case R.id.action_share:

          // The share, rate and feedback entries work the same way: show the shared progress
          // dialog, start the action, then post the dismisser to run 2000 ms later on the UI
          // thread.
          showProgressDialog("Loading");
          share();
          mUIHandler.postDelayed(mDialogDismisser, 2000);
          break;

        case R.id.action_rate_us:
          showProgressDialog("Loading");
          rate();
          mUIHandler.postDelayed(mDialogDismisser, 2000);
          break;

        case R.id.action_feedback:
          showProgressDialog("Loading");
          mailus();
          mUIHandler.postDelayed(mDialogDismisser, 2000);
          break;

        case R.id.action_alarms:
          // The geofence screen opens only when location permission is already held; otherwise the
          // host is asked to request it and nothing else opens on this tap.
          BaseActivity activity=(BaseActivity)getActivity();
          if (activity.hasLocationPermission()) {
            startActivity(AppScreenActivity.getLaunchIntent(mContext, AppScreenActivity.SCREEN_GEOFENCED));
          } else {
            activity.requestLocationPermission();
          }
          break;

        case R.id.action_credits:
          AlertDialog.Builder creditsBuilder=new AlertDialog.Builder(mContext);
          creditsBuilder.setTitle("Credits");
          TextView creditsView=(TextView)View.inflate(mContext, R.layout.dialog_credits, null);
          creditsView.setText(R.string.credits);
          creditsBuilder.setView(creditsView);
          creditsBuilder.show();
          break;

        // Casts the host to PlaceActivity; this entry is only shown when categories exist, as set
        // in onCategoryChange.
        case R.id.action_manage_category:
          //TODO start category manager either activity or use the one in tablet mode
          ((PlaceActivity)getActivity()).startCategoryManagerActivity();
          break;
        case R.id.action_trash:
          startActivity(AppScreenActivity.getLaunchIntent(mContext, AppScreenActivity.SCREEN_TRASH));
          break;
        case R.id.action_preferences:
          startActivity(AppScreenActivity.getLaunchIntent(mContext, AppScreenActivity.SCREEN_SETTINGS));
          break;

        case R.id.action_unlink:
          AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
          builder.setTitle("Are you sure you want to sign out?");
          builder.setMessage("Signing out will delete all places locally, but don't worry it will be safe in our servers");
          builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              ((PlaceActivity) getActivity()).signOut();
            }
          });
          builder.setNeutralButton("Cancel", null);
          builder.show();
          break;
        case R.id.action_login:
          // The user is fetched before the check but is only dereferenced in the signed-in branch,
          // to show the email.
          FirebaseUser firebaseUser = mFireBase.getUser();
          if (mFireBase.isNotSignedIn()) {
            //Call the parent to start sign in
            ((PlaceActivity) getActivity()).signIn();
          } else {
            Toast.makeText(mContext, "Already logged in as " + firebaseUser.getEmail(), Toast.LENGTH_LONG).show();
          }
          break;

        case R.id.action_upgrade:

          startActivity(AppScreenActivity.getLaunchIntent(mContext, AppScreenActivity.SCREEN_UPGRADE));
          break;

        case R.id.action_themes:
          Toast.makeText(mContext, "Coming soon", Toast.LENGTH_SHORT).show();
          break;
      }

    }
  };


  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The context is taken from the inflater, and the FireBase singleton is fetched here, before
    // onViewCreated needs it for bindUI.
    mContext=inflater.getContext();
    mFireBase = FireBase.getInstance();

    return inflater.inflate(R.layout.fragment_sidebar, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    mLoginLayout=view.findViewById(R.id.action_login);
    mLoginImage=(ImageView)view.findViewById(R.id.image);
    mLoginText=(TextView)view.findViewById(R.id.login_text);
    mSignoutText=(TextView)view.findViewById(R.id.action_unlink);
    mUpgradeButton=view.findViewById(R.id.action_upgrade);
    mUpgradeText=(TextView)view.findViewById(R.id.text_summary);
    mProgressText=(TextView)view.findViewById(R.id.progress_summary);
    mActionManageCategory=view.findViewById(R.id.action_manage_category);
    mContainerOptions=(LinearLayout)view.findViewById(R.id.container_options);

    mViewProgress=view.findViewById(R.id.view_progress);
    mViewProgressBg=view.findViewById(R.id.view_progress_bg);

    // These two views get the listener directly; the children of mContainerOptions get it in the
    // loop below.
    mLoginLayout.setOnClickListener(mClickListener);
    mUpgradeButton.setOnClickListener(mClickListener);

    // Sets the signed-in state first, then shows or hides the manage-category entry using the
    // host's current category list.
    bindUI();
    onCategoryChange(((PlaceActivity)getActivity()).getCategories());

    //Register for all clicks and icon tint
    for (int i=0; i < mContainerOptions.getChildCount(); i++) {
      View child=mContainerOptions.getChildAt(i);

      child.setOnClickListener(mClickListener);

      if (child instanceof TextView) {
        ((TextView)child).getCompoundDrawables()[0]
          .setColorFilter(getResources().getColor(R.color.appTheme), PorterDuff.Mode.SRC_IN);
      }
    }

    ((TextView)view.findViewById(R.id.text_rate_us)).getCompoundDrawables()[0]
      .setColorFilter(getResources().getColor(R.color.appTheme), PorterDuff.Mode.SRC_IN);

    // initLoader reuses a loader that already has this id, so a fresh load runs only when none
    // exists.
    getLoaderManager().initLoader(mSummaryCallbacks.hashCode(), null, mSummaryCallbacks);
    // Shows the free state at once, so the bar isn't empty before the loader's first result
    // arrives.
    bindProProgress(PROGRESS_FREE);

    // Built once for each created view; the lifecycle methods below connect and disconnect it.
    mGoogleApiClient = new GoogleApiClient.Builder(mContext)
      .addApi(Plus.API)
      .build();

    mPlusOneSmallButton = (PlusOneButton) view.findViewById(R.id.plusone);

  }

  @Override
  public void onStart() {
    super.onStart();
    mGoogleApiClient.connect();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Runs on each resume with the store listing address for this package, so the +1 button is set
    // up again whenever the fragment returns to the front.
    mPlusOneSmallButton.initialize("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName(),
                                    PLUS_ONE_REQUEST_CODE);
  }

  @Override
  public void onStop() {
    super.onStop();
    mGoogleApiClient.disconnect();
  }

  @Override
  public void onDestroy() {
    // The next instance, e.g. after a rotation, uses its own id, so this loader would stay behind.
    getLoaderManager().destroyLoader(mSummaryCallbacks.hashCode());
    super.onDestroy();
  }

  /**
   * Binds the UI elemnts with the user information used along with firebase
   */
  void bindUI() {

    FirebaseUser firebaseUser = mFireBase.getUser();

    // Signed out: sign-out is disabled and the sign-in prompt is shown. Signed in: the email is
    // shown under a label.
    if (mFireBase.isNotSignedIn()) {
      //Disable the button to sign out
      mSignoutText.setEnabled(false);
      mLoginText.setText(R.string.title_sign_in_up);
    } else {
      mSignoutText.setEnabled(true);
      String email=firebaseUser.getEmail();
      // The bold and size spans cover just the email, from length minus email length to the end;
      // "Logged in as \n" is 14 chars, so a 10-char email gets spans 14 to 24.
      SpannableStringBuilder builder = new SpannableStringBuilder("Logged in as \n" + email);
      builder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), builder.length() - email.length(), builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      builder.setSpan(new RelativeSizeSpan(1.2f), builder.length() - email.length(), builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      mLoginText.setText(builder);

      // With no photo URL the image is left as the layout set it.
      if (firebaseUser.getPhotoUrl() != null) {
        mLoginImage.setImageURI(firebaseUser.getPhotoUrl());
      }
    }
  }

  private void bindProProgress(final int progress) {
    // The bar width is a fraction of the background's width, e.g. 300px at 40 gives 120px. It is
    // set in a post, which runs in order and once the background is laid out.
    mViewProgressBg.post(new Runnable() {
      @Override
      public void run() {
        ViewGroup.LayoutParams lp=mViewProgress.getLayoutParams();
        lp.width=(int)(mViewProgressBg.getWidth() * (progress / 100.0f));
        mViewProgress.setLayoutParams(lp);
      }
    });

    // 40 gives the free text, 41 to 99 the semi-pro text, and 100 or more gives the pro text plus
    // the fully upgraded label, then returns early so click_to_upgrade is not set.
    if (progress == PROGRESS_FREE) mProgressText.setText(R.string.free_version);
    else if (progress < 100) mProgressText.setText(R.string.semi_pro_version);
    else {
      mProgressText.setText(R.string.pro_version);
      mUpgradeText.setText(R.string.fully_upgraded);
      return;
    }

    mUpgradeText.setText(R.string.click_to_upgrade);
  }

  private void showProgressDialog(String message) {

    // The dialog is made once and reused; later calls only change its message and show it again.
    if (mProgressDialog == null) {
      mProgressDialog=new PlaceProgressDialog(mContext);
      mProgressDialog.setIndeterminate(true);
    }

    mProgressDialog.setMessage(message);
    mProgressDialog.show();
  }

  /**
   * Shows the review dialog
   */
  protected void rate() {
    // Shown through the fragment manager under the tag "rdf".
    new ReviewDialogFragment().show(getFragmentManager(), "rdf");
  }

  /**
   * Method shares the application listing with friends
   */
  private void share() {
    // The message ends with the store listing address built from this package's name.
    final String msg="Hey check out my app at: "
                     + "https://play.google.com/store/apps/details?id=" + mContext.getPackageName();

    Intent intent=new Intent();
    intent.setAction(Intent.ACTION_SEND);
    intent.putExtra(Intent.EXTRA_TEXT, msg);
    intent.setType("text/plain");
    //Start the share target in a new task
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    startActivity(intent);

  }

  /**
   * Method to send feedback through mail
   */
  protected void mailus() {

    // SENDTO with a mailto URI limits the targets to mail apps. The subject reads like "PlaceBook
    // v:<version> (<code>, Android : <sdk>)".
    Intent it=new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", SUPPORT_MAIL, null));
    StringBuilder sb=new StringBuilder();
    sb.append("PlaceBook v:")
      .append(Utils.getVersion(mContext, mContext.getPackageName()))
      .append(" (")
      .append(Utils.getVersionCode(mContext, mContext.getPackageName()))
      .append(", Android : ")
      .append(Build.VERSION.SDK_INT)
      .append(")");

    it.putExtra(Intent.EXTRA_SUBJECT, sb.toString());

    // A chooser is always shown, even when only one mail app exists.
    Intent chooser=Intent.createChooser(it, "Send email...");
    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(chooser);
  }

  @Override
  public void onCategoryChange(List<Category> categories) {
    try {
      // Shown only when the list is not empty; any exception, such as a null list or views not
      // bound yet, leaves the visibility as it was.
      mActionManageCategory.setVisibility(categories.size() > 0 ? View.VISIBLE : View.GONE);
    } catch (Exception e) {
      //ignored
    }
  }

  public void onInAppChange() {
    // Restarting makes the loader read the purchase state again, and onLoadFinished then redraws
    // the bar.
    getLoaderManager().restartLoader(mSummaryCallbacks.hashCode(), null, mSummaryCallbacks);
  }

  /**
   * Callback to load inapp product info
   */
  private class SummaryCallbacks implements LoaderManager.LoaderCallbacks<ObjectAsyncLoader.Result> {

    /**
     * An empty projection asks for no columns; only the row count is read.
     */
    private String[] PROJECTION=new String[0];

    @Override
    public Loader<ObjectAsyncLoader.Result> onCreateLoader(int id, Bundle args) {
      return new ObjectAsyncLoader(mContext) {
        @Override
        protected void registerContentObserver(ContentObserver contentObserver) {
          // The observer is registered on the places URI with notifyForDescendants true, so
          // changes to child URIs are reported too.
          mContext.getContentResolver().registerContentObserver(
            Tables.Places.CONTENT_URI, true, contentObserver);
        }

        @Override
        protected void unRegisterContentObserver(ContentObserver contentObserver) {
          mContext.getContentResolver().unregisterContentObserver(contentObserver);
        }

        @Override
        public ObjectAsyncLoader.Result loadInBackground() {
          ObjectAsyncLoader.Result r=new ObjectAsyncLoader.Result();
          int[] data=new int[2];

          // data[0] counts places that are not trashed; it stays 0 when the query returns null.
          Cursor cursor=mContext.getContentResolver().query(Tables.Places.CONTENT_URI, PROJECTION, "trashed = 0", null, null);

          if (cursor != null) {
            data[0]=cursor.getCount();
            cursor.close();
          }

          /**
           * include all the pro percentage if pro user
           * for each products add 10%
           */
          int proPercent=PROGRESS_FREE;

          // Pro users get 100. Otherwise contacts sets 50 and geofences and places add 10 each.
          // For example, contacts plus places gives 50 + 10 = 60, places alone gives 50, all three
          // give 70.
          if (InAppHelper.isProUser()) {
            proPercent=100;
          } else {

            if (InAppHelper.isPurchased("pb_otp_contacts")) {
              proPercent=50;
            }
            if (InAppHelper.isPurchased("pb_otp_geofences")) {
              proPercent+=10;
            }
            if (InAppHelper.isPurchased("pb_otp_places")) {
              proPercent+=10;
            }

          }

          // data[1] carries the percentage, the only slot onLoadFinished reads.
          data[1]=proPercent;
          r.object=data;

          return r;
        }
      };
    }

    @Override
    public void onLoadFinished(Loader<ObjectAsyncLoader.Result> loader, ObjectAsyncLoader.Result result) {
      // A missing result or object is ignored, so the bar keeps its last value.
      if (result == null || result.object == null) return;
      int[] data=(int[])result.object;

      bindProProgress(data[1]);
    }

    @Override
    public void onLoaderReset(Loader<ObjectAsyncLoader.Result> loader) {

    }
  }

}
