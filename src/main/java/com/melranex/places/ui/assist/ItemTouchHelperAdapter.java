/*
 * Move and dismiss callbacks that an adapter implements for drag-and-swipe lists.
 */
package com.melranex.places.ui.assist;

public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
