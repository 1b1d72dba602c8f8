/*
 * Sets up and binds contact rows for any adapter that supplies contacts by position. When a row's
 * primary action is clicked, it opens that contact's place in the detail screen.
 */
package com.melranex.places.ui.assist;

import android.content.Context;
import android.view.View;

import com.melranex.places.data.DbHelper;
import com.melranex.places.model.Contact;
import com.melranex.places.ui.PlaceDetailActivity;
import com.melranex.places.ui.viewholder.ActionViewHolder;
import com.melranex.places.ui.viewholder.ContactCardHolder;

public abstract class PeopleViewBinder implements IViewHolderBinder<ActionViewHolder, Contact> {
    /**
     * Built on a blank View and used only to call bindContact with each row's holder.
     */
    private ContactCardHolder mContactCardHolder;
    private final boolean mShowLink;

    @Override
    public abstract Contact getItem(int position);

    private final Context mContext;
    public PeopleViewBinder(Context mContext, boolean showLink) {
        this.mContext = mContext;
        //fake holder
        this.mContactCardHolder = new ContactCardHolder(new View(mContext), null);
        this.mShowLink = showLink ;
    }

    @Override
    public void onNew(ActionViewHolder holder) {
        holder.primaryAction.setOnClickListener(mPrimaryClick);
        holder.showLink(mShowLink);
    }

    @Override
    public void onBind(ActionViewHolder holder, int position) {
        mContactCardHolder.bindContact(getItem(position), holder);
        // The tag holds the position at bind time, and the click handler turns it back into a
        // contact through getItem.
        holder.primaryAction.setTag(position);
    }

    private View.OnClickListener mPrimaryClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Contact contact = getItem((int)view.getTag());
            // The place is looked up by the contact's placeId at the moment of the click.
            mContext.startActivity(PlaceDetailActivity.getLaunchIntent(mContext,
                    DbHelper.getPlace(mContext, contact.placeId)));
        }
    };
}
