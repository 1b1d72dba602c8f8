/*
 * Shows a scrollable list of saved places, narrowed by category, by trash mode and optionally to
 * places with an alarm. newInstance stores these settings as arguments, and onCreateView reads
 * them back. onViewCreated then builds a merged adapter, starts a server sync and starts a loader.
 * The loader queries the places content URI on a background thread and fills mPlaces and the intro
 * choice. onLoadFinished then pushes the places into PlaceAdapter, switches the empty view on or
 * off, and may add an intro card at the top.
 */
package com.melranex.places.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.melranex.places.Constants;
import com.melranex.places.PlaceApplication;
import com.melranex.places.R;
import com.melranex.places.assist.FireBase;
import com.melranex.places.assist.MergeRecycleAdapter;
import com.melranex.places.assist.ObjectAsyncLoader;
import com.melranex.places.assist.SingleItemAdapter;
import com.melranex.places.data.DbHelper;
import com.melranex.places.data.Tables;
import com.melranex.places.model.Place;
import com.melranex.places.server.Api;
import com.melranex.places.ui.assist.IntroAdapter;
import com.melranex.places.ui.assist.PlaceAdapter;
import com.melranex.places.ui.viewholder.EmptyViewHolder;
import com.melranex.places.ui.viewholder.ShouterViewHolder;
import com.melranex.places.ui.viewholder.ViewHolderFactory;

import java.util.ArrayList;

public class PlaceFragment extends BaseFragment {

    /**
     * Key for trash mode; only newInstance writes it, and onCreateView and onCreateOptionsMenu
     * read it.
     */
    private static String EXTRA_MODE_RECYCLER_BIN = "show_only_trash";
    public static String EXTRA_CATEGORY_TYPE = "cat_type";
    public static String EXTRA_FILTER = "filter";

    /**
     * Fetch all places
     */
    public static final int FILTER_NONE = 0;

    /**
     * Fetch only places that have an alarm set
     */
    public static final int FILTER_GEOFENCED = 1;

    /**
     * Overwritten in onCreateView from the arguments; Bundle.getInt gives 0 (FILTER_NONE) when the
     * key is absent.
     */
    private int mFilter = FILTER_NONE;

    /**
     * category id to show; 0 shows all categories
     */
    private int mCategoryType;

    /**
     * Set to the hosting activity in onCreateView; the loader also uses it from its background
     * thread.
     */
    private Context mContext;
    /**
     * Latest full list from the loader; it is written in loadInBackground and read in
     * onLoadFinished. Stays null until the first load, so that load never takes the append path.
     */
    private ArrayList<Place> mPlaces = null;
    private boolean mIsRecyclerBinMode;
    /**
     * Its hashCode serves as the loader id in both initLoader and destroyLoader, so this single
     * final instance keeps the two ids equal.
     */
    private final PlacesCallbacks mPlacesCallback = new PlacesCallbacks();
    private RecyclerView mRecyclerView;

    private MergeRecycleAdapter mAdapter;
    private EmptyViewHolder mEmptyViewHolder;

    private PlaceAdapter mPlaceAdapter;
    private SingleItemAdapter mShoutAdapter;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Starts a sync and hides the spinner after 1000 ms, whether or not the sync has finished by
     * then.
     */
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            Api.syncToServer(mContext, null);
            //hide the refresh indicator after a short delay
            mRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }, 1000);
        }
    };
    private IntroAdapter mIntroAdapter;

    /**
     * The fragment must be created here, because the other methods read getArguments() without a
     * null check.
     */
    public static PlaceFragment newInstance(int categoryType, boolean isRecyclerBinMode, int filter) {
        PlaceFragment fragment = new PlaceFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_CATEGORY_TYPE, categoryType);
        args.putBoolean(EXTRA_MODE_RECYCLER_BIN, isRecyclerBinMode);
        args.putInt(EXTRA_FILTER, filter);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        View view = inflater.inflate(R.layout.fragment_place, container, false);
        mCategoryType = getArguments().getInt(EXTRA_CATEGORY_TYPE);
        mIsRecyclerBinMode = getArguments().getBoolean(EXTRA_MODE_RECYCLER_BIN);
        mFilter = getArguments().getInt(EXTRA_FILTER);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the alarm filter creates mShoutAdapter; its shouter view holder is rebound on every
        // resume.
        if (mShoutAdapter != null && mShoutAdapter.getViewHolder() != null &&
                mShoutAdapter.getViewHolder() instanceof ShouterViewHolder) {
            ((ShouterViewHolder) mShoutAdapter.getViewHolder()).bind();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mEmptyViewHolder = new EmptyViewHolder(view.findViewById(R.id.container_empty));
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));

        // Child adapters are added in order: the shouter row (alarm filter only), then the places.
        // IntroAdapter is added later through addAdapterToTop.
        mAdapter = new MergeRecycleAdapter(new ViewHolderFactory(mContext));

        if (mFilter == FILTER_GEOFENCED) {
            mShoutAdapter = new SingleItemAdapter(mContext, true, 0, ViewHolderFactory.VHT_SHOUTER);
            mAdapter.addAdapter(mShoutAdapter);
        }

        // Trash mode selects the trash view holder mode for each place row.
        mPlaceAdapter = new PlaceAdapter(mContext, mIsRecyclerBinMode ? Constants.PlaceViewHolderModes.MODE_TRASH : Constants.PlaceViewHolderModes.MODE_NORMAL);
        mPlaceAdapter.setFactory(new ViewHolderFactory(mContext));

        mAdapter.addAdapter(mPlaceAdapter);

        mRecyclerView.setAdapter(mAdapter);

        mSwipeRefreshLayout.setOnRefreshListener(mRefreshListener);
        // Called directly so that a sync runs once each time the view is created, not only on a
        // swipe.
        mRefreshListener.onRefresh();

        // Starts the loader, or reconnects to the existing one with the same id.
        getLoaderManager().initLoader(mPlacesCallback.hashCode(), null, mPlacesCallback);
    }

    @Override
    public void onDestroy() {
        // Uses the same hashCode id as initLoader. mAdapter is null-checked because it is only
        // built in onViewCreated.
        getLoaderManager().destroyLoader(mPlacesCallback.hashCode());
        if (mAdapter != null) mAdapter.destroy();
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Reads the argument directly, so the trash menu depends on the Bundle, not on
        // mIsRecyclerBinMode.
        boolean isTrash = getArguments().getBoolean(EXTRA_MODE_RECYCLER_BIN);
        if (isTrash) {
            inflater.inflate(R.menu.menu_trash, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Deletion runs only from the dialog's positive button; cancel just dismisses the dialog.
        if (item.getItemId() == R.id.action_delete_all) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Delete all permanently?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DbHelper.deleteAllTrashPermanently(mContext);
                }
            });
            builder.setNegativeButton("cancel", null);
            builder.show();
        }
        return true;
    }


    /**
     * shows the empty view when the list is empty
     */
    private void bindEmptyUi(boolean isListEmpty) {
        // Order of checks: trash first, then the alarm filter, then all categories (feature list).
        // For a single category such as 5, an empty list still hides the empty view.
        if (isListEmpty) {
            mEmptyViewHolder.setVisibility(View.VISIBLE);
            if (mIsRecyclerBinMode) {
                mEmptyViewHolder.description.setGravity(Gravity.CENTER);
                mEmptyViewHolder.bind(-1, "No trash found", "Deleted items will be found here temporarily");
            } else if (mFilter == FILTER_GEOFENCED) {
                mEmptyViewHolder.description.setGravity(Gravity.CENTER);
                mEmptyViewHolder.bind(-1, "No Alarm set",
                        "Places with alarm enabled will be found here\nTo action alarm go to the detail page of the place.");
            } else if (mCategoryType == 0) {
                mEmptyViewHolder.description.setGravity(Gravity.START);
                StringBuilder str = new StringBuilder();
                str.append("1) Save locations of your family, friends, acquaintance like you save phone numbers in a contact book.").append("\n\n");
                str.append("2) Set alarms to get notified when you are near to these places.").append("\n\n");
                str.append("3) Search across these places.").append("\n\n");
                str.append("4) View all the locations in a map.").append("\n\n");
                str.append("5) Login and backup your locations to our secure cloud.");
                mEmptyViewHolder.bind(-1, "Things you can do:-", str);
            } else {
                mEmptyViewHolder.setVisibility(View.GONE);
            }
        } else {
            mEmptyViewHolder.setVisibility(View.GONE);
        }
    }


    private class PlacesCallbacks implements LoaderManager.LoaderCallbacks<ObjectAsyncLoader.Result> {
        /**
         * Written in loadInBackground and read in onLoadFinished; -1 means no intro. appendPlaces
         * holds places that were not in the previous mPlaces while a download runs.
         */
        int introToShow = -1;
        ArrayList<Place> appendPlaces;

        @Override
        public Loader<ObjectAsyncLoader.Result> onCreateLoader(int id, Bundle args) {
            return new ObjectAsyncLoader(mContext) {
                @Override
                protected void registerContentObserver(ContentObserver contentObserver) {
                    mContext.getContentResolver().registerContentObserver(Tables.Places.CONTENT_URI, true, contentObserver);
                }

                @Override
                protected void unRegisterContentObserver(ContentObserver contentObserver) {
                    mContext.getContentResolver().unregisterContentObserver(contentObserver);
                }

                @Override
                public ObjectAsyncLoader.Result loadInBackground() {
                    ObjectAsyncLoader.Result result = new ObjectAsyncLoader.Result();
                    // Cleared at the start of each load, so a list from an earlier load is never
                    // appended again.
                    appendPlaces = null;
                    // Category and trash are filtered in SQL, the alarm in Java. For category 3
                    // outside trash, the clause gains "AND cat_id = ?" with arguments {"2", "0",
                    // "3"}.
                    String where = "status != ? AND trashed = ?";
                    String trashed = (mIsRecyclerBinMode ? "1" : "0");
                    String[] whereArgs;
                    if (mCategoryType == 0) {
                        whereArgs = new String[]{"2", trashed};
                    } else {
                        where += " AND " + "cat_id" + " = ?";
                        whereArgs = new String[]{"2", trashed, mCategoryType + ""};
                    }
                    // Rows come back sorted by name, ignoring case.
                    Cursor data = mContext.getContentResolver().query(Tables.Places.CONTENT_URI, null, where, whereArgs, "name COLLATE NOCASE");
                    ArrayList<Place> dataList;
                    if (data != null) {
                        dataList = new ArrayList<>(data.getCount());
                        if (data.moveToFirst()) {
                            do {
                                Place place = new Place(data);
                                // FILTER_NONE keeps every row; FILTER_GEOFENCED keeps only places
                                // whose hasAlarm() is true.
                                if (mFilter == FILTER_NONE || (mFilter == FILTER_GEOFENCED && place.hasAlarm())) {
                                    dataList.add(place);
                                    // While a download runs, any kept place missing from the
                                    // previous mPlaces (by Place.equals) is collected. The list is
                                    // created even if nothing turns out new, so onLoadFinished
                                    // also checks its size.
                                    if (Api.isDownloading && mPlaces != null) {
                                        if (appendPlaces == null) {
                                            appendPlaces = new ArrayList<>(20);
                                        }
                                        if (!mPlaces.contains(place)) {
                                            appendPlaces.add(place);
                                        }
                                    }
                                }
                            } while (data.moveToNext());
                        }
                        data.close();
                    } else {
                        // A null cursor is treated as no places.
                        dataList = new ArrayList<>(0);
                    }
                    // Replaced here, before onLoadFinished, so the replace path there shows this
                    // new list.
                    mPlaces = dataList;
                    boolean isListEmpty = mPlaces.size() == 0;
                    introToShow = -1;
                    long installTsp = PlaceApplication.getInstance(mContext).getInstalledTsp();
                    // Intros apply only to the main list (not trash, all categories). The
                    // permission intro needs at least one place. The others need FILTER_NONE and
                    // more than one place, in the order login, no geofences, then rating. Rating
                    // needs more than 10 days since install. Each intro also needs isShowable.
                    // Example: 3 places, signed in, zero geofences gives INTRO_GEOFENCE if
                    // showable.
                    if (!mIsRecyclerBinMode && mCategoryType == 0) {
                        if (!hasLocationPermission() && !isListEmpty && IntroAdapter.isShowable(mContext, IntroAdapter.INTRO_PERMISSION)) {
                            introToShow = IntroAdapter.INTRO_PERMISSION;
                        } else if (mFilter == FILTER_NONE && mPlaces.size() > 1) {
                            if (FireBase.getInstance().isNotSignedIn() && IntroAdapter.isShowable(mContext, IntroAdapter.INTRO_LOGIN)) {
                                introToShow = IntroAdapter.INTRO_LOGIN;
                            } else if (DbHelper.getGeoFenceCount(mContext) == 0 && IntroAdapter.isShowable(mContext, IntroAdapter.INTRO_GEOFENCE)) {
                                introToShow = IntroAdapter.INTRO_GEOFENCE;
                            } else if (System.currentTimeMillis() - installTsp > 10 * Constants.TIME.DAY && IntroAdapter.isShowable(mContext, IntroAdapter.INTRO_RATE)) {
                                introToShow = IntroAdapter.INTRO_RATE;
                            }
                        }
                    }
                    // Returned empty; the places and the intro choice reach onLoadFinished through
                    // fields.
                    return result;
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<ObjectAsyncLoader.Result> loader, ObjectAsyncLoader.Result data) {
            // During a download only the newly found places are appended; otherwise the whole list
            // is replaced.
            if (Api.isDownloading && appendPlaces != null && appendPlaces.size() > 0) {
                mPlaceAdapter.appendData(appendPlaces);
            } else {
                mPlaceAdapter.changeData(mPlaces);
            }

            // Counts places only, so the shouter and intro rows never hide the empty view.
            int itemCount = mPlaceAdapter.getItemCount(); //note this is place count and not the adapter item count
            bindEmptyUi(itemCount == 0);

            //intro to show
            if (introToShow != -1) {
                // Created and added on top only once; later loads reuse it. When introToShow is
                // -1, an existing intro adapter is left unchanged.
                if (mIntroAdapter == null) {
                    mIntroAdapter = new IntroAdapter(mContext);
                    mAdapter.addAdapterToTop(mIntroAdapter);
                }
                mIntroAdapter.show(introToShow);
            }
        }

        @Override
        public void onLoaderReset(Loader<ObjectAsyncLoader.Result> loader) {

        }
    }

    @Override
    protected void onLocationPermissionGranted() {
        //nothing to do here
    }
}
