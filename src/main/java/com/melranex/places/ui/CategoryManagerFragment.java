/*
 * Lets the user reorder categories in a RecyclerView built in code, backed by a
 * CategoryEditAdapter. An ItemTouchHelper wired through SimpleItemTouchHelperCallback moves the
 * rows, and the adapter starts drags through this fragment as its OnStartDragListener. The done
 * action saves the order and finishes the host with RESULT_OK.
 */
package com.melranex.places.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.melranex.places.R;
import com.melranex.places.model.CategoryFactory;
import com.melranex.places.ui.assist.CategoryEditAdapter;
import com.melranex.places.ui.assist.OnStartDragListener;
import com.melranex.places.ui.assist.SimpleItemTouchHelperCallback;

import java.util.ArrayList;
import java.util.Arrays;

public class CategoryManagerFragment extends Fragment implements OnStartDragListener {
    private ItemTouchHelper mItemTouchHelper;
    private CategoryEditAdapter mAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The whole view is a bare RecyclerView, which onViewCreated casts back.
        return new RecyclerView(container.getContext());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAdapter = new CategoryEditAdapter(getActivity(),
                this, new ArrayList<>(Arrays.asList(CategoryFactory.CATEGORIES)));

        RecyclerView recyclerView = (RecyclerView) view;
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(mAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Called by the adapter, which holds this fragment as its listener, to start a drag on the
        // touched row.
        mItemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_category_manage, menu);
        // Forces the done action onto the toolbar rather than the overflow menu.
        menu.findItem(R.id.action_done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            // The order is saved before RESULT_OK is set and the host finishes, so the caller sees
            // the new order once it is told.
            mAdapter.save();
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
