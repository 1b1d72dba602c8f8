/*
 * Fills a card's container with one ActionViewHolder row per contact. Contacts with a valid email
 * get a single mail button, and the rest get call, message and contact-book buttons. The card
 * listens to every row's action clicks: onActionClick reads the Contact back from the row's tag
 * and starts the matching intent through IntentHelper. When the list is null or empty, one cached
 * placeholder row with an edit button is shown instead, and its click goes to the edit listener
 * passed to the constructor.
 */
package com.melranex.places.ui.viewholder;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.melranex.places.R;
import com.melranex.places.assist.IntentHelper;
import com.melranex.places.model.Contact;

import java.util.List;

public class ContactCardHolder implements ActionViewHolder.OnActionClickListener {
    public final View itemView;
    private final LinearLayout container_contact;
    private final View.OnClickListener editClick;
    private LayoutInflater inflater;
    /**
     * The row is created lazily once and reused on later binds, so onActionClick can recognise it
     * by equality.
     */
    private ActionViewHolder emptyAction;

    public ContactCardHolder(View CV, View.OnClickListener onClickListener) {
        itemView = CV;
        container_contact = (LinearLayout) itemView.findViewById(R.id.container_contacts);
        inflater = LayoutInflater.from(itemView.getContext());
        editClick = onClickListener;
    }

    public void bind(List<Contact> contacts) {
        // Rows are rebuilt from scratch on every bind, so no row from an earlier list remains.
        container_contact.removeAllViews();
        int size = contacts == null ? 0 : contacts.size();
        if (size == 0) {
            if (emptyAction == null) {
                emptyAction = new ActionViewHolder(inflater, container_contact, false, 1);
                emptyAction.setText("No Numbers linked");

                emptyAction.setActionClickListener(this);
                emptyAction.bindActionUi(0, R.drawable.ic_action_edit, R.string.sfc_edit);
            }
            container_contact.addView(emptyAction.itemView);
        } else {
            for (Contact c : contacts) {
                boolean isEmail = c.isValidEmail();
                // The visible button count must match the bindActionUi calls in bindContact: one
                // for email, three for phone numbers.
                ActionViewHolder actionViewHolder = new ActionViewHolder(inflater, container_contact, false, isEmail ? 1 : 3);
                bindContact(c, actionViewHolder, isEmail);
                container_contact.addView(actionViewHolder.itemView);
            }
        }
    }

    /**
     * This public overload works out the email flag itself, for callers that bind a row they
     * created.
     */
    public void bindContact(Contact c, ActionViewHolder actionViewHolder) {
        bindContact(c, actionViewHolder, c.isValidEmail());
    }

    private void bindContact(Contact c, ActionViewHolder actionViewHolder, boolean isEmail) {
        actionViewHolder.setTag(c);
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(c.getDisplayName());
        // Example: name "Ann" and number "555" give pos 3, and the span covers "\n555", so the
        // number appears as a smaller second line at 70% size.
        int pos = sb.length();
        sb.append("\n").append(c.getNumber());
        sb.setSpan(new RelativeSizeSpan(0.7f), pos, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionViewHolder.setText(sb);
        actionViewHolder.setActionClickListener(this);
        if (isEmail) {
            actionViewHolder.bindActionUi(0, R.drawable.ic_action_mail, R.string.sfc_mail);
        } else {
            actionViewHolder.bindActionUi(0, R.drawable.ic_action_call, R.string.sfc_call);
            actionViewHolder.bindActionUi(1, R.drawable.ic_action_message, R.string.sfc_message);
            actionViewHolder.bindActionUi(2, R.drawable.ic_action_contact_book, R.string.sgfc_contact_book);
        }
    }


    public void setVisibility(int visibility) {
        itemView.setVisibility(visibility);
    }

    @Override
    public boolean onActionClick(ActionViewHolder viewHolder, int position) {
        if (viewHolder.equals(emptyAction)) {
            // The placeholder's edit button is passed as the clicked view.
            editClick.onClick(viewHolder.actions[0]);
        } else {
            Context ctx = itemView.getContext();
            Contact c = (Contact) viewHolder.getTag();
            if (c.isValidEmail()) {
                if (position==0){
                    // For email contacts the number field holds the mail address.
                    ctx.startActivity(IntentHelper.mail(c.getNumber()));
                }else {
                    ctx.startActivity(IntentHelper.openOrCreateContact(c));
                }
            } else {
                // Positions follow the slot order in bindContact: 0 dials, 1 messages and 2 opens
                // the contact book.
                if (position == 0) {
                    ctx.startActivity(IntentHelper.dial(c.getNumber()));
                } else if (position == 1) {
                    ctx.startActivity(IntentHelper.message(c.getNumber()));
                } else {
                    ctx.startActivity(IntentHelper.openOrCreateContact(c));
                }
            }
        }
        return true;
    }
}
