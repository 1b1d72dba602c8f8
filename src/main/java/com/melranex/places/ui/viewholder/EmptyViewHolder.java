/*
 * Shows an empty-state panel with an optional image, title and description, and hides each part
 * that has nothing to show so the layout collapses around the rest. The action button is looked up
 * but hidden when the holder is built; callers that want it must make it visible themselves
 * through the public field.
 */
package com.melranex.places.ui.viewholder;

import android.support.annotation.DrawableRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melranex.places.R;
import com.melranex.places.assist.Utils;
import com.melranex.places.assist.ViewHolder;

public class EmptyViewHolder extends ViewHolder {

    public final ImageView image;
    public final TextView title;
    public final TextView description;

    public final Button action;

    public EmptyViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
        this(inflater.inflate(R.layout.layout_empty, parent, false));
    }

    public EmptyViewHolder(final View view) {
        super(view);
        image = (ImageView) itemView.findViewById(R.id.empty_image);
        title = (TextView) itemView.findViewById(R.id.empty_title);
        description = (TextView) itemView.findViewById(R.id.empty_points);
        action = (Button) itemView.findViewById(R.id.empty_action);
        // The action button is hidden by default; bind never touches it.
        action.setVisibility(View.GONE);
        Utils.applyFilter(image, R.color.appTheme);
    }

    @Override
    public void setVisibility(int visibility) {
        itemView.setVisibility(visibility);
    }

    public void bind(@DrawableRes int resId, CharSequence titleText, CharSequence desc) {
        // A resId of -1 means no image; any other value is used as a drawable resource.
        if (resId != -1) {
            image.setVisibility(View.VISIBLE);
            image.setImageResource(resId);
        } else {
            image.setVisibility(View.GONE);
        }

        // A null or empty title hides the view instead of leaving a blank line.
        if (TextUtils.isEmpty(titleText)){
            title.setVisibility(View.GONE);
        }else{
            title.setVisibility(View.VISIBLE);
            title.setText(titleText);
        }
        if (TextUtils.isEmpty(desc)){
            description.setVisibility(View.GONE);
        }else {
            description.setVisibility(View.VISIBLE);
            description.setText(desc);
        }

    }
}
