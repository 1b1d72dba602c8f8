/*
 * Hooks that let a row react when it is picked up or released.
 */
package com.melranex.places.ui.assist;

public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();
}
