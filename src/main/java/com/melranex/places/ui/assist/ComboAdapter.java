/*
 * Shows one list mixing Contact and Place items, picking a view type for each item and handing
 * creation and binding to one of two binders. Each binder reads its item from the shared mData by
 * position and casts it to its own type. The binder for a holder is found by the holder's class
 * name.
 */
package com.melranex.places.ui.assist;

import android.content.Context;

import com.melranex.places.assist.RecyclerAdapter;
import com.melranex.places.assist.ViewHolder;
import com.melranex.places.model.Contact;
import com.melranex.places.model.Place;
import com.melranex.places.ui.viewholder.ActionViewHolder;
import com.melranex.places.ui.viewholder.PlaceViewHolder;
import com.melranex.places.ui.viewholder.ViewHolderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ComboAdapter extends RecyclerAdapter<ViewHolder> {
    /**
     * Keyed by exact class name, so every holder created must be an ActionViewHolder or a
     * PlaceViewHolder itself, not a subclass.
     */
    private final HashMap<String, IViewHolderBinder> mVHBMap = new HashMap<>(2);
    List<? extends Object> mData;
    public ComboAdapter(Context context, boolean showViewLink) {
        super(context, showViewLink);
        mVHBMap.put(ActionViewHolder.class.getName(),
                new PeopleViewBinder(mContext, true) {
            @Override
            public Contact getItem(int position) {
                return (Contact) mData.get(position);
            }
        });
        mVHBMap.put(PlaceViewHolder.class.getName(),
                new PlaceViewBinder(mContext, 0) {
            @Override
            public Place getItem(int position) {
                return (Place) mData.get(position);
            }
        });
    }
    @Override
    public void onNewViewHolder(ViewHolder holder) {
        mVHBMap.get(holder.getClass().getName()).onNew(holder);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        mVHBMap.get(holder.getClass().getName()).onBind(holder, position);
    }
    @Override
    public int getItemViewType(int position) {
        Object item = mData.get(position);
        // A contact with a valid email gets VHT_PEOPLE + 1, any other contact VHT_PEOPLE, and
        // anything else VHT_PLACE.
        return item instanceof Contact ?
                ViewHolderFactory.VHT_PEOPLE +
                        (((Contact)item).isValidEmail() ? 1 : 0)
                : ViewHolderFactory.VHT_PLACE;
    }
    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    public void changeData(ArrayList<? extends Object> mData) {
        // The list is kept by reference, not copied, and a full refresh follows.
        this.mData = mData;
        notifyDataSetChanged();
    }
}
