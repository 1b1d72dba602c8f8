/*
 * Lets the user create or edit a Place, covering its name, description, address, landmark,
 * category, contacts, photos and coordinates. The Place arrives as a serialized extra or from
 * saved state and is shown through bindUI. Coordinates can come from one GPS fix (new places
 * only), from a manual-entry dialog, or from LocationPickerHelper; each source writes into mPlace
 * and calls bindLatLng, which refreshes the text boxes and the map marker. On Done, saveToObject
 * copies the UI into mPlace and the result is validated. save() then writes it on a background
 * thread, deletes the removed photos, syncs and finishes.
 */
package com.melranex.places.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.melranex.places.PlaceApplication;
import com.melranex.places.R;
import com.melranex.places.assist.ImagePickHelper;
import com.melranex.places.assist.ImagePickHelperNew;
import com.melranex.places.assist.InAppHelper;
import com.melranex.places.assist.LocationPickerHelper;
import com.melranex.places.assist.Utils;
import com.melranex.places.data.DbHelper;
import com.melranex.places.model.Category;
import com.melranex.places.model.Place;
import com.melranex.places.server.Api;
import com.melranex.places.ui.assist.CategoryAdapter;
import com.melranex.places.ui.dialog.UpgradeFragment;
import com.melranex.places.ui.viewholder.ContactEditCardHolder;
import com.melranex.places.ui.viewholder.PhotoCardHolder;
import com.melranex.places.ui.viewholder.SectionViewHolder;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EditPlaceActivity extends BaseActivity implements OnMapReadyCallback, ImagePickHelper.ImagePickListener {
    /**
     * Key for the serialized Place in the launch intent, the saved-state bundle and the result
     * intent.
     */
    public static String EXTRA_PLACE = "place";
    /**
     * Key for the list of photo ids removed during this edit, kept across instance-state saves.
     */
    public static String EXTRA_DELETE_PHOTOIDS = "delphids";
    private Context mContext;
    private Toolbar mToolbar;
    private EditText mLatitude;
    private EditText mLongitude;
    private ImageButton mActionLatEdit;
    private ImageButton mActionLngEdit;
    private GoogleMap mMap;
    private View mProgressLocation;
    private Marker mMarker;
    private Place mPlace;

    private SectionViewHolder mName;
    private SectionViewHolder mDescription;
    private SectionViewHolder mAddress;
    private SectionViewHolder mLandmark;
    private ContactEditCardHolder mContactEditCardHolder;
    private PhotoCardHolder mPhotoEditCardHolder;
    private Spinner mCategories;
    private LocationPickerHelper mLocationPicker;
    private ImagePickHelper mImagePickerHelper;
    /**
     * mSaved is set when save() starts and mSaveInstanceCalled in onSaveInstanceState; onDestroy
     * keeps a new place's file cache if either is set.
     */
    private boolean mSaved,mSaveInstanceCalled;
    /**
     * The application's UI handler; it runs the delayed map loader, and onDestroy removes that
     * callback from it.
     */
    private Handler mUiHandler;
    /**
     * Receives the place chosen in LocationPickerHelper and merges its id, coordinates, name and
     * address into mPlace and the form.
     */
    private final LocationPickerHelper.ILocationPickListener mLocationPickListener = new LocationPickerHelper.ILocationPickListener() {
        @Override
        public void onLocationPicked(int requestId, Place place) {
            // A picked place without a google_id keeps the id mPlace already has.
            if (place.google_id != null) {
                mPlace.google_id = place.google_id;
            }
            mPlace.latitude = place.latitude;
            mPlace.longitude = place.longitude;
            bindLatLng();
            // The name box is filled only when the user has typed nothing and the picked name is
            // non-empty and does not start with "(", so a typed name is never overwritten.
            if (TextUtils.isEmpty(mName.getSectionContent()[0]) && !TextUtils.isEmpty(place.name) && !place.name.startsWith("(")) {
                mName.editboxes.get(0).setText(place.name);
            }

            // With no address on the pick, a worker thread reverse-geocodes the coordinates just
            // stored in mPlace; otherwise the picked address replaces whatever the address box
            // held.
            if (TextUtils.isEmpty(place.address)) {
                new Thread(mReverseGeocoder).start();
            } else {
                mAddress.editboxes.get(0).setText(place.address);
            }
        }
    };

    /**
     * @param place use null if new place
     */
    public static Intent getLaunchIntent(Context context, Place place){
        Intent i = new Intent(context, EditPlaceActivity.class);
        // Activities above an existing instance of this screen in the task are cleared;
        // onNewIntent rebinds when the intent reaches an existing instance.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A null place becomes a fresh Place, so onCreate always finds an EXTRA_PLACE value to
        // read.
        i.putExtra(EXTRA_PLACE, place == null ?new Place((String)null):place);
        return i;
    }

    /**
     * Photo ids dropped while editing; they are deleted from the database only after a successful
     * save. The capacity of 5 is only an initial size.
     */
    private final ArrayList<Long> mDeletedPhotos = new ArrayList<>(5);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_place);
        // Falling back to the intent extras lets a fresh launch and a recreation read EXTRA_PLACE
        // and EXTRA_DELETE_PHOTOIDS through the same code below.
        if(savedInstanceState == null){
            savedInstanceState = getIntent().getExtras();
        }
        if(savedInstanceState != null){
            // mPlace must be non-null from here on, because the lines below dereference it without
            // a check.
            mPlace = (Place)savedInstanceState.getSerializable(EXTRA_PLACE);
            ArrayList<Long> deletedPhotos = (ArrayList<Long>) savedInstanceState.getSerializable(EXTRA_DELETE_PHOTOIDS);
            if(deletedPhotos != null) {
                // The restored ids are appended to the field's list rather than replacing it.
                mDeletedPhotos.addAll(deletedPhotos);
            }
        }
        mContext = this;
        PlaceApplication application = (PlaceApplication) getApplication();
        mUiHandler = application.getUIHandler();

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mLatitude = (EditText) findViewById(R.id.latitude);
        mLongitude = (EditText) findViewById(R.id.longitude);

        mActionLatEdit = (ImageButton) findViewById(R.id.action_edit_lat);
        mActionLngEdit = (ImageButton) findViewById(R.id.action_edit_lng);
        mProgressLocation = findViewById(R.id.progress_mylocation);

        Utils.applyFilter(mActionLatEdit,R.color.appTheme);
        Utils.applyFilter(mActionLngEdit,R.color.appTheme);

        mActionLatEdit.setOnClickListener(mManualEntryClick);
        mActionLngEdit.setOnClickListener(mManualEntryClick);

        Resources res = getResources();
        mName = new SectionViewHolder(findViewById(R.id.name),res.getString(R.string.sfc_name),0,1);
        mDescription = new SectionViewHolder(findViewById(R.id.description),"Description (Optional)",0,1);
        mAddress = new SectionViewHolder(findViewById(R.id.address),"Address (Optional)",0,1);
        mLandmark = new SectionViewHolder(findViewById(R.id.landmark),"Landmark (Optional)",0,1);
        // The holder gets a copy of the contacts, so its edits reach the Place only when
        // saveToObject calls setContacts.
        mContactEditCardHolder = new ContactEditCardHolder(findViewById(R.id.card_contacts),
                new ArrayList<>(mPlace.getContacts()));
        // This activity is passed as the pick listener; picked images come back through onPicked
        // and are forwarded to the photo card.
        mImagePickerHelper = new ImagePickHelperNew(mContext,null,true,this);
        mPhotoEditCardHolder = new PhotoCardHolder(findViewById(R.id.card_images),mImagePickerHelper,
                mPlace,true,getSupportLoaderManager());
        mCategories = (Spinner) findViewById(R.id.categories);

        mToolbar.setTitle(mPlace.isNewID?"Add Place":"Edit Place");
        mToolbar.setNavigationIcon(R.drawable.ic_menu_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mToolbar.inflateMenu(R.menu.menu_addplace);

        // The map overlay and both pick buttons share one listener; only action_from_address adds
        // a hint toast after the picker opens.
        findViewById(R.id.map_overlay).setOnClickListener(mPickClick);
        findViewById(R.id.action_pick).setOnClickListener(mPickClick);
        findViewById(R.id.action_from_address).setOnClickListener(mPickClick);

        CategoryAdapter adapter = new CategoryAdapter();
        mCategories.setAdapter(adapter);

        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    // saveToObject runs first so validation sees the current text. The location is
                    // checked before the name, and save() runs only when both pass; every menu
                    // item is reported as handled.
                    case R.id.action_done:
                        saveToObject();
                        if (mPlace.getLatLng() == null) {
                            Snackbar.make(mName.itemView, "You need select a location", Snackbar.LENGTH_LONG).show();
                        } else if (TextUtils.isEmpty(mPlace.name)) {
                            Snackbar.make(mName.itemView, "Name cant be empty", Snackbar.LENGTH_LONG).show();
                        } else {
                            save();
                        }
                        break;
                }
                return true;
            }
        });
        mLocationPicker = new LocationPickerHelper(this,mLocationPickListener);

        // The map fragment is created one second after onCreate. onDestroy removes this callback,
        // and the runnable also returns early if the activity is finishing.
        mUiHandler.postDelayed(mMapLoader,1000l);
        bindUI();
        loadCurrentLocation();
    }

    private void loadCurrentLocation() {
        // A GPS fix is requested only when GPS is on and the place is new. Without permission, the
        // request path ends in onLocationPermissionGranted, which calls this method again.
        if (!Utils.isGpsOff(mContext)) {
            if(mPlace.isNewID){
                if(hasLocationPermission()){
                    // Existing updates are removed first so the listener is never registered
                    // twice.
                    removeLocationUpdates();
                    initLocations();
                }else{
                    requestLocationPermission();
                }
            }
        }
    }

    /**
     * Tries to initialise location manager
     */
    private void initLocations() {
        LocationManager lm =
                (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        Criteria crit = new Criteria();
        // An empty Criteria with enabledOnly true picks any enabled provider. Updates come at most
        // every 20000 ms with no minimum distance, and the listener unregisters itself after the
        // first fix.
        String best = lm.getBestProvider(crit, true);
        lm.requestLocationUpdates(best, 20000, 0, mLocationListener);
        mProgressLocation.setVisibility(View.VISIBLE);
    }

    /**
     * Listener that is used to register for provider changes
     */
    private final LocationListener mLocationListener =
            new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (location == null) {
                        return;
                    }
                    // A fix fills the coordinates only if both text boxes are empty, so manual or
                    // picked values win. Updates stop and the spinner hides either way.
                    if(!isLatLngEntered()) {
                        mPlace.latitude = location.getLatitude();
                        mPlace.longitude = location.getLongitude();
                        bindLatLng();
                    }
                    mProgressLocation.setVisibility(View.GONE);
                    removeLocationUpdates();
                }

                @Override
                public void onProviderEnabled(String provider) {
                    // When a provider turns on, the request is re-registered so getBestProvider
                    // can choose it.
                    if (hasLocationPermission()) {
                        removeLocationUpdates();
                        initLocations();
                    }
                }

                @Override
                public void onProviderDisabled(String provider) {
                    mProgressLocation.setVisibility(View.GONE);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
            };

    private boolean isLatLngEntered() {
        // True if either box has text, even when the other is still empty.
        return !TextUtils.isEmpty(mLatitude.getText()) || !TextUtils.isEmpty(mLongitude.getText());
    }

    private final View.OnClickListener mManualEntryClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Both edit buttons share this listener; isLat decides which field the dialog reads
            // and writes.
            final boolean isLat = view.equals(mActionLatEdit);
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(isLat?"Enter Latitude":"Enter Longitude");
            final TextInputLayout layout = new TextInputLayout(mContext);
            int padding = getResources().getDimensionPixelSize(R.dimen.padding);
            layout.setPadding(padding, padding, padding, padding);
            final TextInputEditText edt = new TextInputEditText(mContext);
            EditText orig = isLat?mLatitude:mLongitude;
            Editable text = orig.getText();
            if(!TextUtils.isEmpty(text)){
                edt.setText(text);
            }
            // The keyboard allows digits, a decimal point and a sign.
            edt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL |
                    InputType.TYPE_NUMBER_FLAG_SIGNED);
            edt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    String value = edt.getText().toString();
                    // The error is recomputed on each change, and Done reads it back. For example,
                    // typing "95" for latitude sets the error and Done then changes nothing.
                    boolean isValid = isLat?isValidLat(value):isValidLng(value);
                    layout.setError(isValid?null:"In Valid");
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            layout.addView(edt);
            builder.setView(layout);
            builder.setPositiveButton(R.string.sfc_done, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try {
                        // A parse failure is swallowed, so the dialog closes with the field
                        // unchanged.
                        if(layout.getError() == null) {
                            String value = edt.getText().toString();
                            double d = Double.parseDouble(value);
                            if(isLat){
                                mPlace.latitude = d;
                                mLatitude.setText(value);
                            }else{
                                mPlace.longitude = d;
                                mLongitude.setText(value);
                            }
                            // The map and boxes are refreshed only when mPlace.hasLatLng() reports
                            // coordinates; otherwise only the edited box was updated above.
                            if(mPlace.hasLatLng()){
                                bindLatLng();
                            }
                        }
                    } catch (Exception e) {
                        // swallow
                    }
                }
            });
            // The neutral button opens the full picker, whose result arrives through
            // mLocationPickListener.
            builder.setNeutralButton(R.string.sfc_pick, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    mLocationPicker.startLocationPicker();
                }
            });
            builder.setNegativeButton(R.string.sfc_cancel,null);
            builder.show();
        }
    };

    public boolean isValidLat(String value){
        try {
            double d = Double.parseDouble(value);
            // The bounds are inclusive: "-90" and "90" are valid, "90.5" is not, and unparseable
            // text returns false.
            return !(d < -90) && !(d > 90);
        }catch(NumberFormatException nfe){
            return false;
        }
    }

    public boolean isValidLng(String value){
        try {
            double d = Double.parseDouble(value);
            // Same check with inclusive bounds of -180 and 180; for example, "180" passes and
            // "-180.1" fails.
            return !(d < -180) && !(d > 180);
        }catch(NumberFormatException nfe){
            return false;
        }
    }

    @Override
    protected void onLocationPermissionGranted() {
        // Resumes the location request that was paused for the permission prompt.
        loadCurrentLocation();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // If the new intent carries extras, its place replaces mPlace; either way the form is
        // rebound from mPlace.
        Bundle b = intent == null?null:intent.getExtras();
        if(b != null){
            mPlace = (Place) b.getSerializable(EXTRA_PLACE);
        }
        bindUI();
        super.onNewIntent(intent);
    }

    private final Runnable mMapLoader = new Runnable(){
        @Override
        public void  run() {
            if(isFinishing()){
                return;
            }
            try {
                // A new SupportMapFragment replaces the R.id.map container, and getMapAsync later
                // calls onMapReady.
                SupportMapFragment mapFragment = new SupportMapFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.map,mapFragment).commit();
                mapFragment.getMapAsync(EditPlaceActivity.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Copies the first edit box of each section, the spinner's category id, the contacts and the
     * photos into mPlace. setPhotos returns ids of photos no longer present, and entries of -1 are
     * skipped before the rest are queued for deletion.
     */
    private void saveToObject(){
        mPlace.name = mName.getSectionContent()[0];
        mPlace.description = mDescription.getSectionContent()[0];
        mPlace.address = mAddress.getSectionContent()[0];
        mPlace.landmark = mLandmark.getSectionContent()[0];
        Category c = (Category) mCategories.getSelectedItem();
        mPlace.category_type = c.id;

        mPlace.setContacts(mContactEditCardHolder.getContacts());

        long[] deleted = mPlace.setPhotos(mPhotoEditCardHolder.getPhotos());
        for (long d : deleted) {
            if(d != -1){
                mDeletedPhotos.add(d);
            }
        }
    }

    private void save() {
        // mSaved is set before the result is known, so onDestroy keeps the file cache even when
        // the save is rejected below.
        mSaved = true;
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                if(mPlace.isNewID){
                    int c = DbHelper.getPlaceCount(mContext);
                    // A new place is written only when the count is below 500 and is either below
                    // 40 or feature 1 is purchased. For example, 30 saves; 120 without the
                    // purchase returns -2; 500 or more returns -1 in any case. Existing places are
                    // always updated.
                    if (c < 500 && (c < 40 || InAppHelper.isFeaturePurchased(1))) {
                        DbHelper.addOrUpdatePlace(mContext, mPlace);
                    }else{
                        return c >= 500 ? -1 : -2;
                    }
                }else{
                    DbHelper.addOrUpdatePlace(mContext, mPlace);
                }
                // Removed photos are deleted only once the place is saved.
                for (Long id : mDeletedPhotos) {
                    DbHelper.deletePhoto(mContext, id, false);
                }
                return 0;
            }

            @Override
            protected void onPostExecute(Integer ret) {
                super.onPostExecute(ret);
                // With 0, the app syncs, returns the place as the result, and for a new place
                // opens its detail screen with a copy rebuilt from toMap. -1 shows a toast; -2
                // opens the upgrade screen for feature 1 and leaves this screen open.
                if (ret == 0) {
                    Api.syncToServer(mContext,null);
                    Intent data = new Intent();
                    data.putExtra(EXTRA_PLACE, mPlace);
                    setResult(RESULT_OK, data);
                    if (mPlace.isNewID) {
                        Place place = new Place(mPlace.id);
                        place.extractFromMap(mPlace.toMap());
                        startActivity(PlaceDetailActivity.getLaunchIntent(mContext, place));
                    }
                    finish();
                } else if(ret == -1){
                    Toast.makeText(mContext,R.string.message_max_limit,Toast.LENGTH_SHORT).show();
                } else {
                    Bundle b = UpgradeFragment.getExtras(1);
                    mContext.startActivity(AppScreenActivity.getLaunchIntent(mContext,6,b));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onDestroy() {
        // Stops GPS updates, cancels a pending map load and releases the photo card before the
        // background cleanup.
        removeLocationUpdates();
        mUiHandler.removeCallbacks(mMapLoader);
        mPhotoEditCardHolder.destroy();
        Utils.runInBg(new Runnable() {
            @Override
            public void run() {
                // A new place's file cache is deleted only if it was never saved and no instance
                // state was written, since a recreated screen reloads it from that state.
                if(!mSaved && mPlace.isNewID && !mSaveInstanceCalled){
                    DbHelper.deleteFileCache(mContext.getApplicationContext(), mPlace.id);
                }
                PlaceApplication.getInstance(mContext).clearCache(0l);
            }
        });
        super.onDestroy();
    }

    private void removeLocationUpdates() {
        // LocationManager calls need the location permission, so removal is skipped without it.
        if(hasLocationPermission()) {
            LocationManager lm =
                    (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            lm.removeUpdates(mLocationListener);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // The flag tells onDestroy to keep a new place's cached files for the recreated screen.
        mSaveInstanceCalled = true;
        // saveToObject runs before serializing so the bundle holds the current edits.
        saveToObject();
        mPhotoEditCardHolder.onSaveInstanceState(bundle);
        mImagePickerHelper.onSaveInstanceState(bundle);
        bundle.putSerializable(EXTRA_PLACE,mPlace);
        bundle.putSerializable(EXTRA_DELETE_PHOTOIDS, mDeletedPhotos);
        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The photo card and image picker restore their own state from the same bundle they wrote
        // in onSaveInstanceState.
        mPhotoEditCardHolder.onRestoreInstanceState(savedInstanceState);
        mImagePickerHelper.onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Gestures are off, so the map only shows the marker and cannot be panned or zoomed.
        mMap.getUiSettings().setAllGesturesEnabled(false);
        bindLatLng();
    }

    /**
     * The common sink for every coordinate change. Before the map is ready, only the text boxes
     * are set, and onMapReady calls this again. The old marker is removed first, so at most one
     * marker exists.
     */
    private void bindLatLng(){
        LatLng latLng = mPlace.getLatLng();
        if(latLng != null){
            if(mMap != null) {
                if(mMarker != null){
                    mMarker.remove();
                }
                mMarker = mMap.addMarker(new MarkerOptions().position(latLng).title("Marker in Sydney"));
                // The zoom is midway between the map's limits; with a minimum of 2 and a maximum
                // of 21 it is 11.5.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,(mMap.getMaxZoomLevel() + mMap.getMinZoomLevel())/2f));
            }
            mLatitude.setText(""+latLng.latitude);
            mLongitude.setText(""+latLng.longitude);
            mProgressLocation.setVisibility(View.GONE);
        }else{
            // Without coordinates, both boxes are cleared so isLatLngEntered sees them as empty.
            mLatitude.getText().clear();
            mLongitude.getText().clear();
        }
    }

    /**
     * Runs on a worker thread started from the picker listener and asks for one result at mPlace's
     * coordinates. Any exception, including one thrown by get(0) on an empty list, is printed and
     * leaves the address box unchanged.
     */
    private Runnable mReverseGeocoder = new Runnable(){
        String address;
        List<Address> addresses;
        @Override
        public void run() {
            try {
                addresses = null;
                Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());

                addresses = geocoder.getFromLocation(
                        mPlace.latitude,
                        mPlace.longitude,
                        1);
                address = addresses.get(0).toString();
                // Setting text must happen on the UI thread, so the formatted address is posted
                // there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (address != null) {
                            mAddress.editboxes.get(0).setText(getAddressDisplayString(addresses.get(0)));
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * With GPS off, the user is asked to enable it first. "Yes" only opens settings without
     * starting the picker, while "later" starts the picker.
     */
    private View.OnClickListener mPickClick = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            final int vid = view.getId();
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    mLocationPicker.startLocationPicker();
                    if(vid == R.id.action_from_address){
                        Toast.makeText(mContext,"Click the search box and start searching",Toast.LENGTH_LONG).show();
                    }
                }
            };
            if(Utils.isGpsOff(mContext)){
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("Enable location (Optional)?");
                builder.setPositiveButton(R.string.sfc_yes,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });
                builder.setNegativeButton(R.string.sfc_later,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        r.run();
                    }
                });
                builder.show();
            }else{
                r.run();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The location picker gets the result first, then the image picker; only a result neither
        // claims reaches the superclass.
        if(mLocationPicker.onActivityResult(requestCode, resultCode, data)){
            return;
        }
        if(mImagePickerHelper.onActivityResult(requestCode,resultCode,data)){
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private CharSequence getAddressDisplayString(Address address) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            String line = address.getAddressLine(i);
            if (line != null) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(line);
            }
        }
        return builder.toString();
    }

    private void bindUI(){
        // Coordinates are bound first, then each section's first box gets placeholder text, the
        // Place value and a numeric argument.
        bindLatLng();

        mName.bindOrAddEditBox(0,"Jack's mansion",mPlace.name,70);
        mLandmark.bindOrAddEditBox(0,"Green medical shop",mPlace.landmark,70);
        mDescription.bindOrAddEditBox(0,"Cousin Jack's house",mPlace.description,140);
        mAddress.bindOrAddEditBox(0,"No 658, Forged street, Gotham, NY",mPlace.address,200);
        // category_type is passed as the spinner position, while saveToObject stores the selected
        // Category's id.
        mCategories.setSelection(mPlace.category_type);
    }

    @Override
    public void onPicked(Bitmap bitmap, Uri fileUri, int category) {
        mPhotoEditCardHolder.onPicked(bitmap,fileUri,category);
    }
}
