/*
 * Holds the views of an intro list item: a title, a description, dismiss and done buttons, and a
 * "don't show" checked text view. The holder only wires the toggle of the checked text view. The
 * buttons' actions and reading the checked state are left to whoever uses the public fields.
 */
package com.melranex.places.ui.viewholder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.melranex.places.R;
import com.melranex.places.assist.ViewHolder;

public class IntroHolder extends ViewHolder {
    public final TextView title;
    public final TextView description;
    public final Button actionDismiss;
    public final Button actionDo;
    public final CheckedTextView dontShowCheckBox;

    public IntroHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.listitem_intro, parent, false));
        title = (TextView) itemView.findViewById(R.id.intro_title);
        description = (TextView) itemView.findViewById(R.id.intro_description);
        actionDismiss = (Button) itemView.findViewById(R.id.action_dismiss);
        actionDo = (Button) itemView.findViewById(R.id.action_done);
        dontShowCheckBox = (CheckedTextView) itemView.findViewById(R.id.ctv_dontshow);
        // CheckedTextView does not toggle itself on click, so this listener flips its checked
        // state.
        dontShowCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dontShowCheckBox.setChecked(!dontShowCheckBox.isChecked());
            }
        });
    }
}
