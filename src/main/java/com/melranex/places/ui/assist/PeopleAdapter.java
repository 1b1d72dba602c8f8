/*
 * Lists contacts and hands row setup and binding to a PeopleViewBinder that reads each contact
 * from this adapter, with the binder's showLink set to false.
 */
package com.melranex.places.ui.assist;

import android.content.Context;

import com.melranex.places.assist.RecyclerAdapter;
import com.melranex.places.model.Contact;
import com.melranex.places.ui.viewholder.ActionViewHolder;
import com.melranex.places.ui.viewholder.ViewHolderFactory;

import java.util.ArrayList;

public class PeopleAdapter extends RecyclerAdapter<ActionViewHolder>  {
    private ArrayList<Contact> mPeople;
    private PeopleViewBinder mBinder;
    public PeopleAdapter(Context mContext) {
        super(mContext, true);
        mBinder = new PeopleViewBinder(mContext, false) {
            @Override
            public Contact getItem(int position) {
                return PeopleAdapter.this.getItem(position);
            }
        };
    }

    @Override
    public int getItemViewType(int position) {
        // Contacts with a valid email get view type VHT_PEOPLE + 1 and all others VHT_PEOPLE, so
        // the two kinds use separate holders.
        return ViewHolderFactory.VHT_PEOPLE +
                (getItem(position).isValidEmail() ? 1 : 0);
    }

    @Override
    public void onNewViewHolder(ActionViewHolder holder) {
        super.onNewViewHolder(holder);
        mBinder.onNew(holder);
    }

    @Override
    public void onBindViewHolder(ActionViewHolder holder, int position) {
        mBinder.onBind(holder, position);
    }

    public void changeData(ArrayList<Contact> people){
        // Kept by reference; a null list shows as empty through getItemCount.
        this.mPeople = people;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the hash of the contact's id, so a row keeps its id when the list is
        // replaced with the same contacts in a new order.
        return mPeople.get(position).id.hashCode();
    }

    @Override
    public int getItemCount() {
        return mPeople == null ? 0 : mPeople.size();
    }

    public Contact getItem(int position) {
        return mPeople.get(position);
    }
}
