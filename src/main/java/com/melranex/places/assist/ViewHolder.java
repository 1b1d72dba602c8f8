/*
 * A RecyclerView holder for one item view, with a public flag that starts false and a shortcut
 * that sets the item view's visibility.
 */
package com.melranex.places.assist;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ViewHolder extends RecyclerView.ViewHolder {

    public boolean isInitialized = false;

    public ViewHolder(View itemView) {
        super(itemView);
    }

    public void setVisibility(int visibility) {
        itemView.setVisibility(visibility);
    }

}
