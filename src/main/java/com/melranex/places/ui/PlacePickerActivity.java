/*
 * Lets the user pick one saved place that has coordinates and hands it back to the caller as the
 * activity result. onCreate sets up the toolbar and a MergeRecycleAdapter holding a PlaceAdapter
 * in selection mode, then starts a loader whose id is the callbacks object's hash code. The search
 * view in the options menu stores lowercased text in mQuery and restarts that same loader. On a
 * background thread the loader queries the places content URI by status, trashed flag and optional
 * LIKE terms, and it reloads when that URI changes. A tapped place is returned under EXTRA_PLACE
 * with RESULT_OK, and the back arrow returns RESULT_CANCELED.
 */
package com.melranex.places.ui;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.melranex.places.Constants;
import com.melranex.places.R;
import com.melranex.places.assist.IResultListener;
import com.melranex.places.assist.MergeRecycleAdapter;
import com.melranex.places.assist.ObjectAsyncLoader;
import com.melranex.places.data.Tables;
import com.melranex.places.model.Place;
import com.melranex.places.ui.assist.PlaceAdapter;
import com.melranex.places.ui.viewholder.EmptyViewHolder;
import com.melranex.places.ui.viewholder.ViewHolderFactory;

import java.util.ArrayList;

public class PlacePickerActivity extends BaseActivity {

    /**
     * Key under which the chosen Place is put into the result Intent; the caller reads it from the
     * data returned with RESULT_OK.
     */
    public static final String EXTRA_PLACE = "extplace";

    private Toolbar mToolbar;
    private RecyclerView mRecyclerView;
    private EmptyViewHolder mEmptyViewHolder;
    private MergeRecycleAdapter mAdapter;
    private Menu mMenu;
    private MenuItem mSearchMenuItem;
    private PlaceAdapter mPlaceAdapter;
    private PlacesCallbacks mSearchCallbacks = new PlacesCallbacks();
    private SearchView mSearchView;

    private Context mContext;

    /**
     * Set on mPlaceAdapter in onCreate; when a row is chosen, it wraps that Place in a new Intent,
     * sets it as the result and closes the picker, so only one place is ever returned per launch.
     */
    private final IResultListener<Place> mSelectionListener = new IResultListener<Place>() {
        @Override
        public void onResult(Place place) {
            Intent data = new Intent();
            data.putExtra(EXTRA_PLACE, place);
            setResult(RESULT_OK, data);
            finish();
        }
    };

    /**
     * Explicit Intent for this screen; it is useful when started for a result, since the picker
     * answers only through setResult.
     */
    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, PlacePickerActivity.class);
    }

    /**
     * Left empty: nothing in this screen reacts to a granted location permission.
     */
    @Override
    protected void onLocationPermissionGranted() {

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept in a field so the anonymous listeners and the loader, which outlive this call, can
        // reach the activity as a Context.
        mContext = this;
        setContentView(R.layout.activity_place_picker);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(mToolbar);

        mToolbar.setNavigationIcon(R.drawable.ic_menu_back);
        mToolbar.setTitle(R.string.sfc_pick);
        // The back arrow cancels: RESULT_CANCELED is set with no data Intent, so the caller gets
        // no EXTRA_PLACE.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        mEmptyViewHolder = new EmptyViewHolder(findViewById(R.id.container_empty));

        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));

        mAdapter = new MergeRecycleAdapter(new ViewHolderFactory(mContext));
        // The PlaceAdapter is added as a section of the merge adapter and also kept in
        // mPlaceAdapter, so loader results can go straight into it.
        mAdapter.addAdapter(mPlaceAdapter = new PlaceAdapter(mContext, Constants.PlaceViewHolderModes.MODE_SELECTION));
        mRecyclerView.setAdapter(mAdapter);
        mPlaceAdapter.setSelectionListener(mSelectionListener);

        // The same hash-code id is used here, in restartLoader and in destroyLoader, so all three
        // calls address one loader; initLoader reuses an existing loader instead of creating
        // another.
        getSupportLoaderManager().initLoader(mSearchCallbacks.hashCode(), null, mSearchCallbacks);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAdapter.destroy();
        // Destroys the loader so its content observer is unregistered along with it.
        getSupportLoaderManager().destroyLoader(mSearchCallbacks.hashCode());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_place, menu);
        // The inflated menu also carries change-location and UI-mode actions; this screen hides
        // both and uses only the search action.
        menu.findItem(R.id.action_change_location).setVisible(false);
        menu.findItem(R.id.action_uimode).setVisible(false);
        mMenu = menu;
        mSearchMenuItem = mMenu.findItem(R.id.action_search);
        mSearchView = (SearchView) mSearchMenuItem.getActionView();
        mSearchView.setOnQueryTextListener(mQueryChangeListener);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Connects the search view to the searchable configuration that the SearchManager holds
        // for this activity's component.
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Whenever the menu is prepared again, an expanded search field is collapsed first.
        if (MenuItemCompat.isActionViewExpanded(mSearchMenuItem)) {
            MenuItemCompat.collapseActionView(mSearchMenuItem);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Submit and each text change go through the same onQueryChange, so the list refilters while
     * the user types; returning true marks the event as handled.
     */
    private SearchView.OnQueryTextListener mQueryChangeListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            onQueryChange(query);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            onQueryChange(newText);
            return true;
        }

        // Non-null text is lowercased before it is stored; a null query stays null, and the loader
        // then adds no text filter. loadInBackground reads mQuery after the restart.
        void onQueryChange(String query) {
            if (query != null) {
                query = query.toLowerCase();
            }
            mQuery = query;
            getSupportLoaderManager().restartLoader(mSearchCallbacks.hashCode(), null, mSearchCallbacks);
        }
    };
    private String mQuery;

    /**
     * Shows the placeholder with a prompt to save a place when the list has no rows, and hides it
     * otherwise.
     */
    private void bindEmptyUi(boolean isEmpty) {
        if (isEmpty) {
            mEmptyViewHolder.setVisibility(View.VISIBLE);
            mEmptyViewHolder.description.setGravity(Gravity.CENTER_HORIZONTAL);
            mEmptyViewHolder.bind(-1, "", "Please save a place first");
        } else {
            mEmptyViewHolder.setVisibility(View.GONE);
        }
    }

    private class PlacesCallbacks implements LoaderManager.LoaderCallbacks<ObjectAsyncLoader.Result> {

        /**
         * Base filter with two placeholders, bound to the arguments "2" and "0" in
         * loadInBackground; any search terms are appended after it with AND.
         */
        String SELECTION = "status != ? AND trashed = ?";

        @Override
        @SuppressLint("StaticFieldLeak")
        public Loader<ObjectAsyncLoader.Result> onCreateLoader(int id, Bundle args) {
            return new ObjectAsyncLoader(mContext) {

                @Override
                protected void registerContentObserver(ContentObserver observer) {
                    // The true flag also covers descendant URIs, so a change to any single place
                    // row makes the loader reload.
                    mContext.getContentResolver().registerContentObserver(Tables.Places.CONTENT_URI, true, observer);
                }

                @Override
                protected void unRegisterContentObserver(ContentObserver observer) {
                    mContext.getContentResolver().unregisterContentObserver(observer);
                }

                // Builds a substring match, key LIKE '%value%', with the value written inline
                // rather than bound, which is why the caller removes single quotes first.
                private void appendLike(StringBuilder builder, String key, String value) {
                    builder.append(key).append(" LIKE ").append("'%").append(value).append("%'");
                }

                @Override
                public Result loadInBackground() {
                    Result result = new Result();
                    ArrayList<Place> items;
                    String[] args = new String[]{"2", "0"};
                    StringBuilder builder = new StringBuilder(SELECTION);

                    if (!TextUtils.isEmpty(mQuery)) {
                        // For example, " Joe's Cafe " becomes "joes cafe", giving "... AND (name
                        // LIKE '%joes cafe%' OR desc LIKE ... OR landmark LIKE ... OR contacts
                        // LIKE ...)".
                        String query = mQuery.trim().replaceAll("'", "").toLowerCase();
                        builder.append(" AND ").append("(");
                        appendLike(builder, "name", query);
                        builder.append(" OR ");
                        appendLike(builder, "desc", query);
                        builder.append(" OR ");
                        appendLike(builder, "landmark", query);
                        builder.append(" OR ");
                        appendLike(builder, "contacts", query);
                        builder.append(")");
                    }

                    // Rows are sorted by name, ignoring case.
                    Cursor cursor = mContext.getContentResolver()
                            .query(Tables.Places.CONTENT_URI,
                                    null, builder.toString(), args, "name COLLATE NOCASE");
                    if (cursor != null) {
                        items = new ArrayList<Place>(cursor.getCount());
                        if (cursor.moveToFirst()) {
                            do {
                                Place place = new Place(cursor);
                                // Places without coordinates are dropped even when they match the
                                // filter, so the list can hold fewer rows than the cursor.
                                if (place.hasLatLng()) {
                                    items.add(place);
                                }
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    } else {
                        // A null cursor gives null rather than an empty list, and changeData
                        // receives that null.
                        items = null;
                    }
                    result.object = items;
                    return result;
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<ObjectAsyncLoader.Result> loader, ObjectAsyncLoader.Result data) {
            // The list is cast back from the untyped Result; the empty state is decided by
            // mPlaceAdapter's own count, its only section.
            mPlaceAdapter.changeData((ArrayList<Place>) data.object);
            int count = mPlaceAdapter.getItemCount();
            bindEmptyUi(count == 0);
        }

        /**
         * Nothing is cleared here, so the adapter keeps its last list.
         */
        @Override
        public void onLoaderReset(Loader<ObjectAsyncLoader.Result> loader) {
        }
    }
}
