/*
 * Edits a caller-owned list of contacts in place. Each contact row has delete and edit buttons,
 * and an add row is appended while fewer than ten contacts exist. Delete removes the contact from
 * the shared list and rebuilds the rows. Edit and add open EditContactDialog, whose result comes
 * back through onResult, which appends a new contact or replaces the matching one and then
 * rebuilds. The constructor reattaches itself to a dialog still present under the tag "ecd", so
 * that dialog's result is delivered to this holder.
 */
package com.melranex.places.ui.viewholder;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melranex.places.R;
import com.melranex.places.assist.IResultListener;
import com.melranex.places.assist.InAppHelper;
import com.melranex.places.model.Contact;
import com.melranex.places.ui.AppScreenActivity;
import com.melranex.places.ui.dialog.EditContactDialog;
import com.melranex.places.ui.dialog.UpgradeFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Viewholder for editing contacts card
 */
public class ContactEditCardHolder implements ActionViewHolder.OnActionClickListener, IResultListener<Contact> {
    public final View itemView;
    private final LinearLayout container_contact;
    /**
     * This is the same list object the caller passed in; every change is made to it directly, so
     * getContacts returns the edited caller list.
     */
    private final ArrayList<Contact> contacts;
    private LayoutInflater inflater;
    /**
     * The add row is created once and reused, and onActionClick identifies it by equality.
     */
    private ActionViewHolder addAction;

    public ContactEditCardHolder(View CV, ArrayList<Contact> contacts) {
        itemView = CV;
        container_contact = (LinearLayout) itemView.findViewById(R.id.container_contacts);
        inflater = LayoutInflater.from(itemView.getContext());
        this.contacts = contacts;
        bind(contacts);

        // The context must be a FragmentActivity for this cast to succeed.
        EditContactDialog editContactDialog = (EditContactDialog) ((FragmentActivity) itemView.getContext()).getSupportFragmentManager().findFragmentByTag("ecd");
        if (editContactDialog != null) {
            editContactDialog.setEditResultListener(this);
        }
    }

    private void bind(List<Contact> contacts) {
        container_contact.removeAllViews();
        int size = contacts == null ? 0 : contacts.size();
        if (size > 0) {
            for (Contact c : contacts) {
                // Two slots: 0 deletes and 1 edits, matching the branches in onActionClick.
                ActionViewHolder actionViewHolder = new ActionViewHolder(inflater, container_contact, false, 2);
                actionViewHolder.setTag(c);
                actionViewHolder.setText(c.getDisplayName() + "\n" + c.getNumber());
                actionViewHolder.setActionClickListener(this);
                actionViewHolder.bindActionUi(0, R.drawable.ic_action_cross, R.string.sfc_delete);
                actionViewHolder.bindActionUi(1, R.drawable.ic_action_edit, R.string.sfc_edit);
                container_contact.addView(actionViewHolder.itemView);
            }
        }
        // Ten is the hard cap, so at ten contacts the add row disappears. Below that the row stays
        // visible even past the unpurchased limit, and showEditDialog then routes the tap to the
        // upgrade screen.
        if (size < 10) {
            if (addAction == null) {
                addAction = new ActionViewHolder(inflater, container_contact, false, 1);
                addAction.setText(inflater.getContext().getString(R.string.sgfc_add_contact));
                addAction.setActionClickListener(this);
                addAction.bindActionUi(0, R.drawable.ic_action_add, R.string.sgfc_add_contact);
            }
            container_contact.addView(addAction.itemView);
        }

    }


    public void setVisibility(int visibility) {
        itemView.setVisibility(visibility);
    }

    @Override
    public boolean onActionClick(ActionViewHolder viewHolder, int position) {
        if (viewHolder.equals(addAction)) {
            showEditDialog(null);
        } else {
            Contact c = (Contact) viewHolder.getTag();
            if (position == 0) {
                // Removal relies on Contact.equals to find the tagged contact in the list.
                contacts.remove(c);
                bind(contacts);
            } else if (position == 1) {
                showEditDialog(c);
            }
        }
        return true;
    }

    /**
     * Returns 10 when feature 2 is purchased and 2 otherwise.
     */
    private int getContactLimit(){
        return InAppHelper.isFeaturePurchased(2)?
                10:2;
    }
    public void showEditDialog(Contact c) {
        int size = contacts==null?0:contacts.size();
        // Only new contacts are limited, and editing an existing one always opens the dialog.
        // Example: unpurchased with 2 contacts reaches the limit and, being under 10, opens the
        // upgrade screen; purchased with 10 shows the max-limit toast.
        if (c==null && size>=getContactLimit()){
            if (size>=10){
                Toast.makeText(itemView.getContext(), R.string.message_max_limit, Toast.LENGTH_SHORT).show();
            }else {
                Bundle b = UpgradeFragment.getExtras(2);
                itemView.getContext().startActivity(AppScreenActivity.getLaunchIntent(itemView.getContext(),6,b));
            }
            return;
        }
        EditContactDialog ecd = new EditContactDialog();
        // Without a "contact" argument the dialog is opened for a new contact.
        if (c != null) {
            Bundle args = new Bundle();
            args.putSerializable("contact", c);
            ecd.setArguments(args);
        }
        ecd.setEditResultListener(this);
        // The tag "ecd" must match the lookup in the constructor for the result listener to be
        // reattached.
        ecd.show(((FragmentActivity) itemView.getContext()).getSupportFragmentManager(), "ecd");
    }

    public ArrayList<Contact> getContacts() {
        return contacts;
    }

    @Override
    public void onResult(Contact result) {
        if (result == null) return;
        if (result.isNewID) {
            contacts.add(result);
            bind(contacts);
        } else {
            // indexOf relies on Contact.equals matching the edited copy to the listed original;
            // when there is no match, the result is dropped and nothing is rebuilt.
            int pos = contacts.indexOf(result);
            if (pos != -1) {
                // Removing and re-inserting at the same index keeps the contact's place in the
                // list order.
                contacts.remove(pos);
                contacts.add(pos, result);
                bind(contacts);
            }
        }
    }


}
