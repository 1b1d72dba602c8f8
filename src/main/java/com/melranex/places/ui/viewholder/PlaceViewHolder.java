/*
 * Holds the views of one place list row: name, description, category icon, the primary action area
 * and a direction block that contains a distance label and an icon. setMode changes the direction
 * icon to a trash or done icon and hides the distance in the two special modes. Any other mode
 * value leaves the icon and the distance as they are.
 */
package com.melranex.places.ui.viewholder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melranex.places.Constants;
import com.melranex.places.R;
import com.melranex.places.assist.Utils;
import com.melranex.places.assist.ViewHolder;

public class PlaceViewHolder extends ViewHolder implements Constants.PlaceViewHolderModes {
    public final TextView name;
    public final TextView description;
    public final TextView distance;
    public final ImageView categoryIcon;
    public final View actionDirection;
    private final ImageView actionDirectionIcon;
    public final View primaryAction;

    /**
     * Package-private, so only code in this package can create it.
     */
    PlaceViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
        super(inflater.inflate(R.layout.listitem_place, viewGroup, false));
        name = (TextView) itemView.findViewById(R.id.name);
        description = (TextView) itemView.findViewById(R.id.description);
        actionDirection = itemView.findViewById(R.id.action_direction);
        // The icon and the distance label are looked up inside the direction block, not in the
        // whole row.
        actionDirectionIcon = (ImageView) actionDirection.findViewById(R.id.icon_direction);
        distance = (TextView) actionDirection.findViewById(R.id.text_distance);
        primaryAction = itemView.findViewById(R.id.primaryAction);
        categoryIcon = (ImageView) itemView.findViewById(R.id.category_icon);
        // Tints the direction icon with the theme color once at creation; setMode swaps the image
        // but keeps this filter.
        Utils.applyFilter(actionDirectionIcon, R.color.appTheme);
    }

    public void setMode(int mode) {
        if (mode == MODE_TRASH) {
            actionDirectionIcon.setImageResource(R.drawable.ic_action_trash);
            distance.setVisibility(View.GONE);
        } else if (mode == MODE_SELECTION) {
            actionDirectionIcon.setImageResource(R.drawable.ic_action_done);
            distance.setVisibility(View.GONE);
        }
    }
}
