/*
 * Lists places and leaves row setup and binding to a PlaceViewBinder that reads from this
 * adapter's list. In MODE_NORMAL inside a PlaceActivity, it also listens to the activity's
 * LocationHelper and rebinds every row when a location is selected. destroy() unregisters that
 * listener. The data can be replaced with changeData or extended with appendData.
 */
package com.melranex.places.ui.assist;

import android.content.Context;

import com.melranex.places.Constants;
import com.melranex.places.assist.IResultListener;
import com.melranex.places.assist.LocationHelper;
import com.melranex.places.assist.RecyclerAdapter;
import com.melranex.places.model.Place;
import com.melranex.places.ui.PlaceActivity;
import com.melranex.places.ui.viewholder.PlaceViewHolder;
import com.melranex.places.ui.viewholder.ViewHolderFactory;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class PlaceAdapter extends RecyclerAdapter<PlaceViewHolder>
        implements Constants.PlaceViewHolderModes {

    private ArrayList<Place> mPlaces;
    private PlaceViewBinder mBinder;
    private final LocationHelper mLocationHelper;
    public PlaceAdapter(Context mContext, int mode) {
        super(mContext, true);
        // In any other mode or context the helper is null, and the binder is handed null as well.
        if (mContext instanceof PlaceActivity && mode == MODE_NORMAL) {
            mLocationHelper = ((PlaceActivity) mContext).getLocationHelper();
            mLocationHelper.registerListener(mLocationListener);
        } else {
            mLocationHelper = null;
        }
        mBinder = new PlaceViewBinder(mContext, mode) {
            @Override
            public Place getItem(int position) {
                return PlaceAdapter.this.mPlaces.get(position);
            }
        };
        mBinder.setLocationHelper(mLocationHelper);
    }

    @Override
    public void onNewViewHolder(PlaceViewHolder holder) {
        super.onNewViewHolder(holder);
        mBinder.onNew(holder);
    }

    @Override
    public void onBindViewHolder(PlaceViewHolder holder, int position) {
        mBinder.onBind(holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        return ViewHolderFactory.VHT_PLACE;
    }

    public void changeData(ArrayList<Place> places){
        // Kept by reference; appendData later adds to this same list object.
        this.mPlaces = places;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the hash of the place's id.
        return mPlaces.get(position).id.hashCode();
    }

    @Override
    public int getItemCount() {
        return mPlaces == null ? 0 : mPlaces.size();
    }

    public void setSelectionListener(IResultListener<Place> listener) {
        mBinder.setSelectionListener(listener);
    }

    public void appendData(ArrayList<Place> places) {
        // With no list yet, the appended list itself becomes the data. Otherwise, with 10 places
        // already held and 5 appended, rows 10 to 14 are reported as inserted.
        if (mPlaces == null) {
            changeData(places);
        } else {
            int s = mPlaces.size();
            mPlaces.addAll(places);
            notifyItemRangeInserted(s, places.size());
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Unregistering stops selected locations from refreshing this list.
        mBinder.destroy();
        if (mLocationHelper != null ){
            mLocationHelper.unRegisterListener(mLocationListener);
        }
    }

    /**
     * Only a selected location triggers a refresh; plain location updates and errors are ignored.
     */
    private final LocationHelper.ILocationListener mLocationListener = new LocationHelper.ILocationListener() {
        @Override
        public void onLocation(LatLng location) {

        }

        @Override
        public void onSelectedLocation(LatLng location) {
            PlaceAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onError(int status) {

        }
    };
}
