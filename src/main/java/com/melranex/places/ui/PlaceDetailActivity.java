/*
 * Shows one saved place: the Place comes from saved state or the launch intent, and bindUI fills
 * the toolbar, the description and address sections, the category, contacts, geofence and photo
 * cards. Location drawing is split into bindLatLng, which re-runs from bindUI, from onMapReady,
 * when location permission is granted and when the geofence card reports back, because each of
 * these can change what can be drawn. The map fragment is created late by a runnable posted on the
 * application's UI handler. The edit screen's result replaces mPlace and rebinds everything, while
 * a LocationHelper listener keeps the distance text current until onDestroy releases it.
 */
package com.melranex.places.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.melranex.places.Constants;
import com.melranex.places.PlaceApplication;
import com.melranex.places.R;
import com.melranex.places.assist.IResultListener;
import com.melranex.places.assist.IntentHelper;
import com.melranex.places.assist.LocationHelper;
import com.melranex.places.assist.Utils;
import com.melranex.places.data.DbHelper;
import com.melranex.places.model.Category;
import com.melranex.places.model.CategoryFactory;
import com.melranex.places.model.Place;
import com.melranex.places.server.Api;
import com.melranex.places.ui.viewholder.ActionViewHolder;
import com.melranex.places.ui.viewholder.ContactCardHolder;
import com.melranex.places.ui.viewholder.GeoFenceCardHolder;
import com.melranex.places.ui.viewholder.PhotoCardHolder;
import com.melranex.places.ui.viewholder.ReferenceViewHolder;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class PlaceDetailActivity extends BaseActivity implements OnMapReadyCallback,
        ActionViewHolder.OnActionClickListener {
    /**
     * Request code that lets onActivityResult pick out results from the edit screen; both the
     * contacts card and the edit menu item use it.
     */
    private static final int REQUEST_EDIT = 2;
    /**
     * One key serves both the launch intent and the saved-state bundle, so onCreate can read the
     * place from either source the same way.
     */
    public static String EXTRA_PLACE = "place";
    public static String EXTRA_SHOW_CONTACT = "sh_con";
    /**
     * Place on screen, replaced by onNewIntent and by edit results; it is dereferenced without
     * checks in bindUI and bindLatLng, so it must be set once onCreate has read it.
     */
    private Place mPlace;
    private Toolbar mToolbar;
    private TextView mLatLng;
    private GoogleMap mMap;
    private Handler mUiHandler;
    private Context mContext;
    private ActionViewHolder mMapActionVH;
    private Marker mMarker;
    private TextView mCategory;
    private ContactCardHolder mContactCardHolder;
    private GeoFenceCardHolder mGeoFenceVh;
    private Circle mCircle;
    private PhotoCardHolder mPhotoCardHolder;
    private LocationHelper mLocationHelper;
    private TextView mDistance;
    private TextView mLandmark;

    private ReferenceViewHolder mDescription;
    private ReferenceViewHolder mAddress;

    /**
     * Runs 500 ms after onCreate. The isFinishing check stops a fragment being added to a closing
     * screen, and commitAllowingStateLoss lets the commit go through even if state was already
     * saved. getMapAsync later calls onMapReady, and onDestroy removes this runnable if it has not
     * run yet.
     */
    private Runnable mMapLoader = new Runnable() {
        @Override
        public void run() {
            if (isFinishing()) return;
            try {
                SupportMapFragment fragment = new SupportMapFragment();

                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.map, fragment)
                        .commitAllowingStateLoss();
                fragment.getMapAsync(PlaceDetailActivity.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Puts the place in as a Serializable extra under EXTRA_PLACE; CLEAR_TOP can bring an existing
     * instance of this screen forward, and onNewIntent then rebinds to the new place.
     */
    public static Intent getLaunchIntent(Context context, Place place) {
        Intent intent = new Intent(context, PlaceDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_PLACE, place);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_detail);
        // Saved state wins over the intent extras, so after recreation the place last saved by
        // onSaveInstanceState, edits included, is shown instead of the one first passed in.
        if (savedInstanceState == null) {
            savedInstanceState = getIntent().getExtras();
        }
        if (savedInstanceState != null) {
            mPlace = (Place) savedInstanceState.getSerializable(EXTRA_PLACE);
        }
        mContext = PlaceDetailActivity.this;
        mLocationHelper = new LocationHelper(this);
        mUiHandler = ((PlaceApplication) getApplication()).getUIHandler();
        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        mLatLng = (TextView) findViewById(R.id.latlng);
        // The 3 is the number of action slots; slots 0 to 2 are set up below and matched by index
        // in onActionClick.
        mMapActionVH = new ActionViewHolder(findViewById(R.id.container_maplink), 3);
        mContactCardHolder = new ContactCardHolder(findViewById(R.id.card_contacts), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(EditPlaceActivity.getLaunchIntent(mContext, mPlace), REQUEST_EDIT);
            }
        });
        // The holder gets the place as it is now; later edits reach it through updatePlace in
        // onActivityResult.
        mPhotoCardHolder = new PhotoCardHolder(findViewById(R.id.card_images), null, mPlace, false, getSupportLoaderManager());

        // When the geofence card reports a result, the marker, fence circle and zoom are redrawn.
        mGeoFenceVh = new GeoFenceCardHolder(findViewById(R.id.container_geofence), new IResultListener<Void>() {
            @Override
            public void onResult(Void data) {
                bindLatLng();
            }
        });
        mDescription = new ReferenceViewHolder(findViewById(R.id.container_description));
        mAddress = new ReferenceViewHolder(findViewById(R.id.container_address));
        mLandmark = (TextView) findViewById(R.id.landmark);
        mCategory = (TextView) findViewById(R.id.category);
        mDistance = (TextView) findViewById(R.id.distance);
        mToolbar.setNavigationIcon(R.drawable.ic_menu_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mToolbar.inflateMenu(R.menu.menu_place_detail);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_edit) {
                    startActivityForResult(EditPlaceActivity.getLaunchIntent(mContext, mPlace), REQUEST_EDIT);
                } else if (item.getItemId() == R.id.action_map) {
                    gotoMapActivity();
                } else if (item.getItemId() == R.id.action_delete) {
                    // The place is moved to trash, not removed outright, and the screen closes
                    // right after the toast.
                    DbHelper.moveToTrash(mContext, mPlace);
                    Toast.makeText(mContext, "Moved to trash", Toast.LENGTH_SHORT).show();
                    finish();
                }
                return true;
            }
        });
        mMapActionVH.setActionClickListener(this);
        mMapActionVH.setText(getString(R.string.title_google_link));
        mMapActionVH.setOnClickListener(mClick);
        // Slot indices must match onActionClick: 0 opens directions, 1 shares and 2 copies the map
        // URL.
        mMapActionVH.bindActionUi(0, R.drawable.ic_action_directions, R.string.sfc_direction);
        mMapActionVH.bindActionUi(1, R.drawable.ic_action_share, R.string.sfc_share);
        mMapActionVH.bindActionUi(2, R.drawable.ic_action_copy, R.string.sfc_copy);
        findViewById(R.id.map_overlay).setOnClickListener(mClick);
        // bindUI below runs before this delayed load, so mMap is still null and bindLatLng only
        // sets the coordinate text and card visibility; the marker appears once onMapReady runs.
        mUiHandler.postDelayed(mMapLoader, 500);
        bindUI();
        // Permission is asked for only when the place has an alarm, because the fence circle and
        // geofence card depend on it.
        if (mPlace.hasAlarm()) {
            if (!hasLocationPermission()) {
                requestLocationPermission();
            }
        }
        mLocationHelper.startListeningForDistance();
        mLocationHelper.registerListener(mLocationListener);
    }

    /**
     * Runs once permission arrives: distance tracking starts again, and the geofence card and map
     * are rebound so the fence circle can now be drawn.
     */
    @Override
    protected void onLocationPermissionGranted() {
        mLocationHelper.startListeningForDistance();
        mGeoFenceVh.bind(mPlace, hasLocationPermission());
        bindLatLng();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A missing intent or extras keeps the current place, but the UI is still rebound.
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null) {
            mPlace = (Place) extras.getSerializable(EXTRA_PLACE);
        }
        bindUI();
        super.onNewIntent(intent);
    }

    private void gotoMapActivity() {
        IntentHelper.goToMapActivity(mContext, mPlace);
    }

    @Override
    protected void onDestroy() {
        // Stops distance callbacks and drops any pending map load so nothing touches the views or
        // adds a fragment after destruction.
        mLocationHelper.unRegisterListener(mLocationListener);
        mLocationHelper.stopListening();
        mUiHandler.removeCallbacks(mMapLoader);
        mPhotoCardHolder.destroy();
        // Starts a server sync whenever this screen is destroyed, and that also happens when
        // Android recreates it on a configuration change.
        Api.syncToServer(mContext, null);
        super.onDestroy();
    }

    View.OnClickListener mClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The primary action opens the place's map URL in whatever app handles it, while a tap
            // on the map overlay opens the in-app map screen.
            if (v.equals(mMapActionVH.primaryAction)) {
                String mapUrl = mPlace.getMapUrl();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapUrl));
                mContext.startActivity(intent);
            } else if (v.getId() == R.id.map_overlay) {
                gotoMapActivity();
            }
        }
    };

    /**
     * Distance update listener
     */
    private LocationHelper.ILocationListener mLocationListener = new LocationHelper.ILocationListener() {
        @Override
        public void onLocation(LatLng latLng) {

        }

        @Override
        public void onError(int error) {
            mDistance.setVisibility(View.GONE);
        }

        @Override
        public void onSelectedLocation(LatLng latLng) {
            // A distance of -1, or no helper, hides the text. Otherwise it reads "~<dist> <unit
            // label> away", with the value converted only when the chosen unit is MILE and shown
            // as it is otherwise.
            int distMt = mLocationHelper != null ? mLocationHelper.distance(mPlace) : -1;
            if (distMt == -1) {
                mDistance.setVisibility(View.GONE);
            } else {
                mDistance.setVisibility(View.VISIBLE);
                int unit = Constants.DISTANCE_UNITS.getUnit(mContext);
                int dist = unit == Constants.DISTANCE_UNITS.MILE ? Constants.DISTANCE_UNITS.convertKmToMile(distMt) : distMt;
                SpannableStringBuilder sb = new SpannableStringBuilder();
                sb.append("~").append(Integer.toString(dist)).append(" ").
                        append(Constants.DISTANCE_UNITS.DISPLAY_UNITS[unit]).append(" away");
                mDistance.setText(sb);
            }
        }
    };


    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Gestures are off so the map acts as a still preview; taps are caught by the map_overlay
        // view instead.
        mMap.getUiSettings().setAllGesturesEnabled(false);
        bindLatLng();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK) {
            // The photo card is given the edited place first, so it refers to the same object that
            // bindUI then draws.
            mPlace = (Place) data.getExtras().getSerializable(EditPlaceActivity.EXTRA_PLACE);
            if (mPlace != null) {
                mPhotoCardHolder.updatePlace(mPlace);
                bindUI();
            }
        }
    }

    /**
     * Old marker and circle are removed on every call so repeated calls don't stack overlays; if
     * the map isn't ready only the text and card visibility change.
     */
    private void bindLatLng() {

        LatLng latLng = mPlace.getLatLng();
        if (mMarker != null) {
            mMarker.remove();
        }
        if (mCircle != null) {
            mCircle.remove();
        }

        if (latLng != null) {
            if (mMap != null) {
                MarkerOptions opts = new MarkerOptions().position(latLng).title(mPlace.name);
                opts.icon(BitmapDescriptorFactory.fromBitmap(CategoryFactory.get(mPlace.category_type).getIcon(mContext)));
                opts.anchor(0.5f, 0.5f);
                mMarker = mMap.addMarker(opts);

                // Zoom defaults to 14 and zooms out for larger fences, but only when a fence
                // circle is actually drawn. Traced: radius 800 gives 13.0, 3000 gives 11.0, 6000
                // gives 10.0.
                float zoom = 14.0f;
                if (mPlace.hasAlarm()) {
                    if (hasLocationPermission()) {
                        mCircle = mMap.addCircle(PlaceMapFragment.getFenceCircle(mContext, mPlace));
                        int radius = mPlace.getAlarm().radius;
                        if (radius <= 500) {
                            zoom = 13.5f;
                        } else if (radius <= 1000) {
                            zoom = 13.0f;
                        } else if (radius <= 2000) {
                            zoom = 12.0f;
                        } else if (radius <= 4000) {
                            zoom = 11.0f;
                        } else if (radius <= 5000) {
                            zoom = 10.5f;
                        } else if (radius > 5000) {
                            zoom = 10.0f;
                        }
                    }
                }
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
            }
            // The geofence and map-link cards appear only when the place has coordinates; without
            // them a no-location message replaces the text.
            mGeoFenceVh.itemView.setVisibility(View.VISIBLE);
            mMapActionVH.itemView.setVisibility(View.VISIBLE);
            mLatLng.setText(Utils.toLatLngString(latLng));
        } else {
            mGeoFenceVh.itemView.setVisibility(View.GONE);
            mMapActionVH.itemView.setVisibility(View.GONE);
            mLatLng.setText(R.string.message_no_location);
        }
    }

    /**
     * The title, location, text sections, category, contacts, geofence and photo visibility are
     * all rebuilt from mPlace, so this is safe to call again after any change to it.
     */
    private void bindUI() {
        mToolbar.setTitle(mPlace.name);
        bindLatLng();
        mDescription.reference_title.setText("Description");
        mDescription.bindContent(mPlace.description);
        mDescription.expandReference();

        mAddress.reference_title.setText("Address");
        // A null address becomes empty and a landmark adds a second line. With no address and
        // landmark "Park" the text is "\nNear to Park"; with address "12 Main St" and no landmark
        // it is just "12 Main St".
        String addressText = (mPlace.address == null ? "" : mPlace.address) +
                (TextUtils.isEmpty(mPlace.landmark) ? "" : "\nNear to " + mPlace.landmark);
        mAddress.bindContent(addressText);
        mAddress.expandReference();

        Category category = mPlace.getCategory();
        // A place in the default category shows its own name here in place of a category name.
        mCategory.setText(category.id == CategoryFactory.TYPE_DEFAULT ? mPlace.name : category.getName(mContext));
        // The landmark line is hidden when empty; its text is still set either way.
        mLandmark.setVisibility(TextUtils.isEmpty(mPlace.landmark) ? View.GONE : View.VISIBLE);
        mLandmark.setText("(" + mPlace.landmark + ")");
        mContactCardHolder.bind(mPlace.getContacts());
        mGeoFenceVh.bind(mPlace, hasLocationPermission());
        mPhotoCardHolder.setVisibility(mPlace.hasPhotos() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Storing the current place, edits included, is what lets onCreate restore it in
        // preference to the original intent extra.
        outState.putSerializable(EXTRA_PLACE, mPlace);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onActionClick(ActionViewHolder avh, int action) {
        // Only the map-link holder is handled. 0 starts directions, 2 copies the map URL to the
        // clipboard and 1 shares it as plain text; true is returned for every action.
        if (avh.equals(mMapActionVH)) {
            if (action == 0) {
                startActivity(IntentHelper.direction(mPlace));
            } else if (action == 2) {
                ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                manager.setPrimaryClip(ClipData.newPlainText("G-Map url of " + mPlace.name, mPlace.getMapUrl()));
                Toast.makeText(mContext, "Copied to clipboard", Toast.LENGTH_SHORT).show();
            } else if (action == 1) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, mPlace.getMapUrl());
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        }
        return true;
    }
}
