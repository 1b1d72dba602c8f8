/*
 * Shows a list item that offers voice notifications, with texts and a button that depend on
 * whether the application reports isShouterLinked. bind stores that state in isLinked and sets the
 * texts. The button's listener reads the stored flag at tap time, so bind must be called again
 * after the link state changes, or both the texts and the button's action will be stale.
 */
package com.melranex.places.ui.viewholder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melranex.places.AppConstants;
import com.melranex.places.PlaceApplication;
import com.melranex.places.R;
import com.melranex.places.assist.IntentHelper;
import com.melranex.places.assist.ViewHolder;

public class ShouterViewHolder extends ViewHolder {
    private boolean isLinked;
    public final TextView name;
    public final TextView description;
    public final View primaryAction;
    private final Button secondaryAction;

    public ShouterViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.listitem_shouter, parent, false));

        name = (TextView) itemView.findViewById(R.id.name);
        description = (TextView) itemView.findViewById(R.id.description);
        primaryAction = itemView.findViewById(R.id.primaryAction);
        secondaryAction = (Button) itemView.findViewById(R.id.secondaryAction);

        // Runs before the listener is attached, so isLinked already holds a value by the time any
        // tap arrives.
        bind();

        secondaryAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When linked, the application opens it; otherwise the intent built by
                // IntentHelper.playstore for AppConstants.PN_SHOUTER is started.
                if (isLinked) {
                    PlaceApplication.getInstance(view.getContext()).openShouter();
                } else {
                    itemView.getContext().startActivity(IntentHelper.playstore(AppConstants.PN_SHOUTER));
                }
            }
        });
    }

    public void bind() {
        isLinked = PlaceApplication.getInstance(itemView.getContext()).isShouterLinked();

        if (isLinked) {
            name.setText("Linked with Shouter");
            description.setText("You can customise your voice notification here");
            secondaryAction.setText("Configure");
        } else {
            name.setText("Enable Voice Notification?");
            description.setText("You need to install Shouter to gain this feature.");
            secondaryAction.setText(R.string.sfc_install);
        }
    }
}
