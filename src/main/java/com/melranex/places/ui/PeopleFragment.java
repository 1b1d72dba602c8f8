/*
 * Lists the contacts linked to places, built by flattening the contacts of every place row that
 * passes a filter. A loader queries the places table, keeps each contact whose name or number
 * contains the search text, and hands the list to PeopleAdapter inside a merge adapter. An empty
 * view is toggled from the adapter's item count. The loader watches the places content URI, so
 * place changes reload the list. Pull to refresh starts a server sync and hides the spinner after
 * one second, and onQueryChange restarts the loader with new text.
 */
package com.melranex.places.ui;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melranex.places.R;
import com.melranex.places.assist.MergeRecycleAdapter;
import com.melranex.places.assist.ObjectAsyncLoader;
import com.melranex.places.assist.SingleItemAdapter;
import com.melranex.places.data.Tables;
import com.melranex.places.model.Contact;
import com.melranex.places.model.Place;
import com.melranex.places.server.Api;
import com.melranex.places.ui.assist.PeopleAdapter;
import com.melranex.places.ui.viewholder.EmptyViewHolder;
import com.melranex.places.ui.viewholder.ViewHolderFactory;

import java.util.ArrayList;
import java.util.List;

public class PeopleFragment extends BaseFragment {


    /**
     * newInstance puts no value under this key, so reading it yields false.
     */
    public static String EXTRA_SEARCH_MODE = "searchmode";
    private Context mContext;
    private PeopleAdapter mPeopleAdapter;
    private ArrayList<Contact> mPeople;
    /**
     * The loader id is this object's hashCode, so init, restart and destroy all address the same
     * loader.
     */
    private final PeoplesCallbacks mPlacesCallback = new PeoplesCallbacks();
    private boolean mIsSearch;
    private MergeRecycleAdapter mAdapter;
    private EmptyViewHolder mEmptyViewHolder;
    /**
     * Search text read by the background load. It is package-private and is set only through
     * onQueryChange.
     */
    String mQuery;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SingleItemAdapter mShoutAdapter;
    private RecyclerView mRecyclerView;

    public static PeopleFragment newInstance() {
        PeopleFragment fragment = new PeopleFragment();
        Bundle b = new Bundle();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mContext = getActivity();
        View v = inflater.inflate(R.layout.fragment_place, container, false);
        mIsSearch = this.getArguments().getBoolean(EXTRA_SEARCH_MODE);
        return v;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mEmptyViewHolder = new EmptyViewHolder(view.findViewById(R.id.container_empty));
        // The empty message shows until the first load decides otherwise.
        bindEmptyUi(true);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        // People rows live in a merge adapter, which is what the RecyclerView actually shows.
        mAdapter = new MergeRecycleAdapter(new ViewHolderFactory(mContext));
        mPeopleAdapter = new PeopleAdapter(mContext);
        mAdapter.addAdapter(mPeopleAdapter);
        mPeopleAdapter.setFactory(new ViewHolderFactory(mContext));
        mRecyclerView.setAdapter(mAdapter);
        mSwipeRefreshLayout.setOnRefreshListener(mRefreshListener);
        // Running the refresh once here starts a sync each time the view is created, without a
        // swipe.
        mRefreshListener.onRefresh();
        // initLoader reuses an existing loader with this id and only creates one when none exists.
        getLoaderManager().initLoader(mPlacesCallback.hashCode(), null,
                mPlacesCallback);
    }

    @Override
    public void onDestroy() {
        // Destroys the loader and then the merge adapter, guarded in case the view was never
        // created.
        getLoaderManager().destroyLoader(mPlacesCallback.hashCode());
        if (mAdapter != null) {
            mAdapter.destroy();
        }
        super.onDestroy();
    }

    /**
     * Restarting discards the previous loader, so the next load reads the new text. Null or empty
     * text lists everyone.
     */
    public void onQueryChange(String query) {
        mQuery = query;
        getLoaderManager().restartLoader(mPlacesCallback.hashCode(), null, mPlacesCallback);
    }

    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // The spinner is hidden after a fixed second, whether or not the sync has finished.
            Api.syncToServer(mContext, null);
            mRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }, 1000);

        }
    };

    /**
     * Shows the empty message with centred text when true and hides the empty container when
     * false.
     */
    private void bindEmptyUi(boolean empty) {
        if (empty) {
            mEmptyViewHolder.setVisibility(View.VISIBLE);
            mEmptyViewHolder.description.setGravity(Gravity.CENTER_HORIZONTAL);
            mEmptyViewHolder.bind(-1, "No Linked Contacts", "Add a Place and Link a contact with it");
        } else {
            mEmptyViewHolder.setVisibility(View.GONE);
        }
    }

    private class PeoplesCallbacks implements
            LoaderManager.LoaderCallbacks<ObjectAsyncLoader.Result> {

        @Override
        public Loader<ObjectAsyncLoader.Result> onCreateLoader(int i, Bundle bundle) {
            return new ObjectAsyncLoader(mContext) {

                @Override
                protected void registerContentObserver(ContentObserver observer) {
                    // Watching descendants of the places URI means a change to any single place
                    // row also triggers a reload.
                    mContext.getContentResolver().registerContentObserver(Tables.Places.CONTENT_URI, true, observer);
                }

                @Override
                protected void unRegisterContentObserver(ContentObserver observer) {
                    mContext.getContentResolver().unregisterContentObserver(observer);
                }

                @Override
                public Result loadInBackground() {
                    Result result = new Result();
                    String query = "status != ? AND trashed = ?";
                    // Selection arguments are strings, so status 2 is excluded and only rows with
                    // trashed equal to 0 are kept.
                    String[] args = new String[]{"2", "0"};
                    Cursor c = mContext.getContentResolver().query(
                            Tables.Places.CONTENT_URI, null, query, args, null);
                    boolean isSearch = !TextUtils.isEmpty(mQuery);
                    // Without a query the search is "", and contains("") is true for every string,
                    // so all contacts pass.
                    String search = isSearch ? mQuery.toLowerCase() : "";
                    ArrayList<Contact> people = new ArrayList<>();
                    if (null != c) {
                        if (c.moveToFirst()) {
                            do {
                                Place place = new Place(c);
                                List<Contact> contacts = place.getContacts();
                                // Places without contacts add nothing to the list.
                                if(contacts.size() > 0) {
                                    for(Contact contact: contacts) {
                                        // Each contact is tagged with its place id. A contact
                                        // linked to several places appears once per place. A
                                        // search keeps those whose name or number holds the query.
                                        contact.placeId = place.id;
                                        // Both sides are lower-cased, so "Ann" matches "Joanne". A
                                        // contact with no number can still match by name.
                                        if (contact.getDisplayName().toLowerCase().contains(search) || (contact.getNumber() != null
                                                && contact.getNumber().toLowerCase().contains(search))) {
                                            people.add(contact);
                                        }
                                    }
                                }
                            } while (c.moveToNext());
                        }
                        // The cursor is closed after the walk, which also covers the case where it
                        // had no rows.
                        c.close();
                    }
                    result.object = people;
                    return result;
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<ObjectAsyncLoader.Result> loader,
                                   ObjectAsyncLoader.Result data) {
            // The result object is cast back to the list built in loadInBackground.
            PeopleFragment.this.mPeople = (data.object == null) ? null
                    : (ArrayList<Contact>) data.object;
            mPeopleAdapter.changeData(mPeople);
            int size = mPeopleAdapter.getItemCount();
            // The empty check uses the adapter count after changeData, not the size of the list.
            bindEmptyUi(size == 0);
        }

        @Override
        public void onLoaderReset(Loader<ObjectAsyncLoader.Result> loader) {
        }
    }

    @Override
    protected void onLocationPermissionGranted() {

    }
}
