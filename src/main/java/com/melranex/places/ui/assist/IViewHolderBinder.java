/*
 * Creates, binds and supplies items for one kind of list row.
 */
package com.melranex.places.ui.assist;

public interface IViewHolderBinder<VH, T> {
    void onNew(VH holder);

    void onBind(VH holder, int position);

    T getItem(int position);
}
