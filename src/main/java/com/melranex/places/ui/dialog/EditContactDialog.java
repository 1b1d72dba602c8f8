package com.melranex.places.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import com.melranex.places.AppConstants;
import com.melranex.places.R;
import com.melranex.places.assist.IResultListener;
import com.melranex.places.model.Contact;

/**
 * Adds a contact, or edits the one passed as the "contact" argument. The number field takes a
 * phone number or an e-mail; an invalid one is flagged and the dialog stays open. An edited
 * contact keeps its id.
 */
public class EditContactDialog extends DialogFragment {
    private IResultListener<Contact> mEditResultListener;
    private Contact mContact;
    private EditText mName;
    private EditText mNumber;

    public EditContactDialog() {
    }

    public void setEditResultListener(IResultListener<Contact> listener) {
        mEditResultListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        mContact = args == null ? null : (Contact) args.getSerializable("contact");

        View view = View.inflate(getActivity(), R.layout.dialog_edit_contact, null);
        mName = (EditText) view.findViewById(R.id.contact_name);
        mNumber = (EditText) view.findViewById(R.id.contact_number);
        mName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(AppConstants.LENGTH_NAME)});
        mNumber.setFilters(new InputFilter[]{new InputFilter.LengthFilter(AppConstants.LENGTH_EMAIL)});
        // After a recreation the fields restore what was typed.
        if (mContact != null && savedInstanceState == null) {
            // The raw name: getDisplayName would put "No Name" in the field.
            mName.setText((String) mContact.toMap().get("name"));
            mNumber.setText(mContact.getNumber());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(mContact == null ? R.string.sgfc_add_contact : R.string.sfc_edit);
        builder.setView(view);
        // The positive click is replaced in onStart, so an invalid entry can keep the dialog open.
        builder.setPositiveButton(R.string.sac_ok, null);
        builder.setNegativeButton(R.string.sfc_cancel, null);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(mSaveClick);
    }

    private View.OnClickListener mSaveClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Contact contact = new Contact(mContact == null ? null : mContact.id,
                    mName.getText().toString().trim(), mNumber.getText().toString().trim());
            if (!contact.isNumber() && !contact.isValidEmail()) {
                mNumber.setError("Enter a phone number or an e-mail");
                return;
            }
            mEditResultListener.onResult(contact);
            dismiss();
        }
    };
}
