/*
 * Callback asking the owner to start dragging the given row.
 */
package com.melranex.places.ui.assist;

import android.support.v7.widget.RecyclerView;

public interface OnStartDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
