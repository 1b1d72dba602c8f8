/*
 * Holds one place category: a fixed id, a string resource for its name, a color resource and a
 * mutable hidden flag. Lookup by id and icons are handed to CategoryFactory.
 */
package com.melranex.places.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.ColorRes;
import android.support.annotation.StringRes;

import com.melranex.places.R;

/**
 * Category class, it handle all basic Categories related info
 */
public class Category {
    public final int id;
    @StringRes
    public final int nameRes;
    @ColorRes
    public final int colorRes;

    /**
     * Set and cleared by CategoryFactory.applyOrder on the shared static instances, so every
     * holder of that category sees the change.
     */
    public boolean hidden;

    public Category(int id, @StringRes int nameRes, @ColorRes int colorRes) {
        this.id = id;
        this.nameRes = nameRes;
        this.colorRes = colorRes;
    }

    public static Category get(int catID) {
        return CategoryFactory.get(catID);
    }

    @Override
    public String toString() {
        // Returns the resource id as digits, not the localized name.
        return nameRes + "";
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof Category && ((Category) o).id == this.id;
    }

    public Bitmap getIcon(Context context) {
        return CategoryFactory.getIcon(id, context);
    }

    public String getName(Context context) {
        return context.getString(this.nameRes);
    }

    public String getDisplayName(Context context) {
        return id == 0 ? context.getString(R.string.sfc_all) : getName(context);
    }
}
