package com.melranex.places.ui.assist;

import android.content.Context;
import android.view.View;

import com.melranex.places.Constants;
import com.melranex.places.assist.IDestroyer;
import com.melranex.places.assist.IResultListener;
import com.melranex.places.assist.IntentHelper;
import com.melranex.places.assist.LocationHelper;
import com.melranex.places.data.DbHelper;
import com.melranex.places.model.Place;
import com.melranex.places.ui.PlaceDetailActivity;
import com.melranex.places.ui.viewholder.PlaceViewHolder;

/**
 * Binds places onto PlaceViewHolder rows. A row tap opens the place, or in selection mode hands it
 * to the selection listener. The row's action gives directions, deletes a trashed place for good,
 * or selects, depending on the mode.
 */
public abstract class PlaceViewBinder implements IViewHolderBinder<PlaceViewHolder, Place>, IDestroyer,
        Constants.PlaceViewHolderModes {
    private final Context mContext;
    private final int mMode;
    private LocationHelper mLocationHelper;
    private IResultListener<Place> mSelectionListener;

    @Override
    public abstract Place getItem(int position);

    public PlaceViewBinder(Context mContext, int mode) {
        this.mContext = mContext;
        this.mMode = mode;
    }

    public void setLocationHelper(LocationHelper locationHelper) {
        mLocationHelper = locationHelper;
    }

    public void setSelectionListener(IResultListener<Place> listener) {
        mSelectionListener = listener;
    }

    @Override
    public void onNew(PlaceViewHolder holder) {
        holder.setMode(mMode);
        holder.primaryAction.setOnClickListener(mPrimaryClick);
        holder.actionDirection.setOnClickListener(mActionClick);
    }

    @Override
    public void onBind(PlaceViewHolder holder, int position) {
        Place place = getItem(position);
        holder.name.setText(place.name);
        holder.description.setText(place.description);
        holder.categoryIcon.setImageBitmap(place.getCategory().getIcon(mContext));
        // The click handlers read the place from these tags. They are reset on every bind.
        holder.primaryAction.setTag(place);
        holder.actionDirection.setTag(place);
        if (mMode == MODE_NORMAL) {
            // As on the detail screen, directions need coordinates.
            holder.actionDirection.setVisibility(place.hasLatLng() ? View.VISIBLE : View.INVISIBLE);
            bindDistance(holder, place);
        }
    }

    /**
     * "~N km" (or mi), as the detail screen writes it; hidden without a helper or a distance.
     */
    private void bindDistance(PlaceViewHolder holder, Place place) {
        int distKm = mLocationHelper != null ? mLocationHelper.distance(place) : -1;
        if (distKm == -1) {
            holder.distance.setVisibility(View.GONE);
        } else {
            int unit = Constants.DISTANCE_UNITS.getUnit(mContext);
            int dist = unit == Constants.DISTANCE_UNITS.MILE ? Constants.DISTANCE_UNITS.convertKmToMile(distKm) : distKm;
            holder.distance.setText("~" + dist + " " + Constants.DISTANCE_UNITS.DISPLAY_UNITS[unit]);
            holder.distance.setVisibility(View.VISIBLE);
        }
    }

    private View.OnClickListener mPrimaryClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Place place = (Place) view.getTag();
            if (mMode == MODE_SELECTION) {
                mSelectionListener.onResult(place);
            } else {
                mContext.startActivity(PlaceDetailActivity.getLaunchIntent(mContext, place));
            }
        }
    };

    private View.OnClickListener mActionClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Place place = (Place) view.getTag();
            if (mMode == MODE_NORMAL) {
                mContext.startActivity(IntentHelper.direction(place));
            } else if (mMode == MODE_TRASH) {
                DbHelper.deleteTrashPermanently(mContext, place);
            } else if (mMode == MODE_SELECTION) {
                mSelectionListener.onResult(place);
            }
        }
    };

    @Override
    public void destroy() {
        mLocationHelper = null;
        mSelectionListener = null;
    }
}
