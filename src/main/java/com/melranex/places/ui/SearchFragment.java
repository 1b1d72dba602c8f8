/*
 * Searches saved places, and the contacts attached to them, for text pushed in through
 * onQueryChange. Each query change stores the text in mQuery and restarts a loader. The loader
 * reads mQuery on a background thread, queries the places content URI and builds a mixed list of
 * Place and matching Contact objects in mItems, which onLoadFinished hands to a ComboAdapter.
 * Pull-to-refresh calls Api.syncToServer and clears the spinner after one second. A delete-all
 * menu action asks for confirmation before calling DbHelper.deleteAllTrashPermanently.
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
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.melranex.places.R;
import com.melranex.places.assist.MergeRecycleAdapter;
import com.melranex.places.assist.ObjectAsyncLoader;
import com.melranex.places.data.DbHelper;
import com.melranex.places.data.Tables;
import com.melranex.places.model.Contact;
import com.melranex.places.model.Place;
import com.melranex.places.server.Api;
import com.melranex.places.ui.assist.ComboAdapter;
import com.melranex.places.ui.viewholder.EmptyViewHolder;
import com.melranex.places.ui.viewholder.ViewHolderFactory;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends BaseFragment{

    /**
     * Argument key; newInstance always stores 0 under it, and onCreateView copies it into
     * mCategoryType.
     */
    public static String EXTRA_CATEGORY_TYPE = "cat_type";
    private RecyclerView mRecyclerView;
    private EmptyViewHolder mEmptyViewHolder;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private MergeRecycleAdapter mAdapter;
    private Context mContext;
    /**
     * Final so its hash code, used as the loader id in initLoader, restartLoader and
     * destroyLoader, stays the same for the fragment's lifetime.
     */
    private final SearchCallbacks mPlacesCallback = new SearchCallbacks();
    private ComboAdapter mComboAdapter;
    private int mCategoryType;

    public static SearchFragment newInstance() {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_CATEGORY_TYPE, 0);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mContext = getActivity();
        View view = inflater.inflate(R.layout.fragment_place, container, false);
        Bundle args = getArguments();
        // Expects the arguments Bundle that newInstance sets; it is dereferenced without a null
        // check.
        mCategoryType = args.getInt(EXTRA_CATEGORY_TYPE);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mEmptyViewHolder = new EmptyViewHolder(view.findViewById(R.id.container_empty));
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));

        mAdapter = new MergeRecycleAdapter(new ViewHolderFactory(mContext));
        mAdapter.addAdapter(mComboAdapter = new ComboAdapter(mContext, false));
        // The ComboAdapter is the merge adapter's only section and gets its own ViewHolderFactory.
        mComboAdapter.setFactory(new ViewHolderFactory(mContext));
        mRecyclerView.setAdapter(mAdapter);

        mSwipeRefreshLayout.setOnRefreshListener(mRefreshListener);
        // Triggers a sync once each time the view is created, not only on a pull gesture.
        mRefreshListener.onRefresh();

        // Shows the placeholder before the first load finishes; with no query yet, it shows the
        // search hint.
        bindEmptyUi(true);
        getLoaderManager().initLoader(mPlacesCallback.hashCode(), null, mPlacesCallback);
    }

    @Override
    public void onDestroy() {
        getLoaderManager().destroyLoader(mPlacesCallback.hashCode());
        // The null check covers a destroy that happens before onViewCreated has built the adapter.
        if (mAdapter != null) mAdapter.destroy();
        super.onDestroy();
    }

    /**
     * The spinner is cleared by a fixed 1000 ms delay posted on the RecyclerView, whether or not
     * the sync has finished by then.
     */
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            Api.syncToServer(mContext, null);
            mRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }, 1000);
        }
    };

    @Override
    protected void onLocationPermissionGranted() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Deletion happens only if Yes is pressed; the cancel button has no listener and just
        // closes the dialog.
        if (itemId == R.id.action_delete_all) {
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
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private String mQuery;

    /**
     * Entry point for the host to push search text. Unlike the picker, the text is not lowercased
     * here; loadInBackground trims and lowercases it.
     */
    public void onQueryChange(String query) {
        mQuery = query;
        getLoaderManager().restartLoader(mPlacesCallback.hashCode(), null, mPlacesCallback);
    }

    /**
     * Empty state has two messages: a search hint while mQuery is null or empty, and "No Result
     * Found" once a query returns nothing.
     */
    private void bindEmptyUi(boolean isEmpty) {
            if (isEmpty) {
                mEmptyViewHolder.setVisibility(View.VISIBLE);
                mEmptyViewHolder.description.setGravity(Gravity.CENTER_HORIZONTAL);
                if (TextUtils.isEmpty(mQuery)){
                    mEmptyViewHolder.bind(-1, "", "Search across saved places and contacts linked with them");
                } else {
                    mEmptyViewHolder.bind(-1, "", "No Result Found");
                }
            } else {
                mEmptyViewHolder.setVisibility(View.GONE);
            }
    }

    private class SearchCallbacks implements LoaderManager.LoaderCallbacks<ObjectAsyncLoader.Result> {

        String SELECTION = "status != ? AND trashed = ?";
        /**
         * Holds the last built list between loads; onLoadFinished reads it here, since the
         * returned Result is left empty. A new query replaces it, while an empty query clears the
         * same list in place.
         */
        private ArrayList<Object> mItems = null;

        @Override
        public Loader<ObjectAsyncLoader.Result> onCreateLoader(int id, Bundle args) {
            return new ObjectAsyncLoader(mContext) {

                @Override
                protected void registerContentObserver(ContentObserver observer) {
                    mContext.getContentResolver().registerContentObserver(Tables.Places.CONTENT_URI, true, observer);
                }

                @Override
                protected void unRegisterContentObserver(ContentObserver observer) {
                    mContext.getContentResolver().unregisterContentObserver(observer);
                }

                private void appendLike(StringBuilder builder, String key, String value) {
                    builder.append(key).append(" LIKE ").append("'%").append(value).append("%'");
                }

                @Override
                public Result loadInBackground() {
                    Result result = new Result();
                    String[] args = new String[]{"2", "0"};
                    StringBuilder builder = new StringBuilder(SELECTION);
                    // With no query, the database is not read at all, and the result is the
                    // cleared previous list.
                    boolean hasQuery = !TextUtils.isEmpty(mQuery);
                    if (hasQuery) {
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

                        Cursor cursor = mContext.getContentResolver()
                                .query(Tables.Places.CONTENT_URI,
                                        null, builder.toString(), args, "name COLLATE NOCASE");
                        ArrayList<Object> items;
                        if (cursor != null) {
                            items = new ArrayList<>(cursor.getCount());
                            if (cursor.moveToFirst()) {
                                do {
                                    // Each place is followed directly by those of its contacts
                                    // whose display name or number contains the query, ignoring
                                    // case. For example, the query "ann" on a place with contacts
                                    // Anna and Bob gives [place, Anna].
                                    Place p = new Place(cursor);
                                    items.add(p);
                                    List<Contact> contacts = p.getContacts();
                                    if (contacts != null && hasQuery) {
                                        for (Contact c : contacts) {
                                            if (c.getDisplayName().toLowerCase().contains(query)
                                                    || c.getNumber().toLowerCase().contains(query)) {
                                                // Records the owning place's id on the contact
                                                // before it is added as its own row.
                                                c.placeId = p.id;
                                                items.add(c);
                                            }
                                        }
                                    }
                                } while (cursor.moveToNext());
                            }
                            cursor.close();
                        } else {
                            // A null cursor gives an empty list here, not null as in the picker,
                            // so the adapter always receives a list after a query.
                            items = new ArrayList<>(0);
                        }
                        mItems = items;
                    } else {
                        if (mItems != null) {
                            mItems.clear();
                        }
                    }
                    return result;
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<ObjectAsyncLoader.Result> loader, ObjectAsyncLoader.Result data) {
            // The count includes both place rows and contact rows, so the "No Result Found" text
            // appears only when neither matched.
            mComboAdapter.changeData(mItems);
            int count = mComboAdapter.getItemCount();
            bindEmptyUi(count == 0);
        }

        @Override
        public void onLoaderReset(Loader<ObjectAsyncLoader.Result> loader) {
        }
    }

}
