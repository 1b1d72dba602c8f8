/*
 * Keeps the fixed set of categories as shared static instances, maps ids to them, and builds and
 * caches a tinted map-pointer icon per id. A user order is kept in the default shared preferences
 * under "cat_order" as comma-separated ids, with hidden ones negated. extractAndSaveOrder writes
 * that order from a list, applyOrder reorders a list and sets hidden flags from it, and clearOrder
 * removes it. Because hidden lives on the shared instances, applyOrder changes state that every
 * list holding them sees.
 */
package com.melranex.places.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.melranex.places.R;
import com.melranex.places.assist.Utils;
import com.melranex.places.ui.SettingsFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Category factory object - handle all app's categories in one place
 */
public class CategoryFactory {
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_FAMILY = 1;
    public static final int TYPE_FRIENDS = 2;
    public static final int TYPE_PERSONAL = 3;
    public static final int TYPE_TEMPORARY = 4;
    public static final int TYPE_PUBLIC = 5;
    public static final int TYPE_PEOPLE = 6;

    public static final Category DEFAULT = new Category(TYPE_DEFAULT, R.string.sfc_default, R.color.category_none);
    public static final Category FAMILY = new Category(TYPE_FAMILY, R.string.sfc_family, R.color.category_family);
    public static final Category FRIENDS = new Category(TYPE_FRIENDS, R.string.sfc_friends, R.color.category_friend);
    public static final Category PUBLIC = new Category(TYPE_PUBLIC, R.string.sfc_public, R.color.category_public);
    public static final Category TEMPORARY = new Category(TYPE_TEMPORARY, R.string.sfc_temporary, R.color.category_temporary);
    public static final Category PERSONAL = new Category(TYPE_PERSONAL, R.string.sfc_personal, R.color.category_personal);
    public static final Category PEOPLE = new Category(TYPE_PEOPLE, R.string.sfc_people, R.color.category_people);

    public static final Category[] CATEGORIES = new Category[]{DEFAULT, PEOPLE, FAMILY, FRIENDS, PERSONAL, TEMPORARY, PUBLIC};
    /**
     * Same as CATEGORIES but without PEOPLE.
     */
    public static final Category[] CATEGORIES_PLACE = new Category[]{DEFAULT, FAMILY, FRIENDS, PERSONAL, TEMPORARY, PUBLIC};

    private static final SparseArray<Bitmap> sImageCache = new SparseArray<>(CATEGORIES.length);
    /**
     * Built from CATEGORIES; get returns DEFAULT for any id not in it.
     */
    private static final SparseArray<Category> sCategoryLookup = new SparseArray<>(CATEGORIES.length);

    static {
        for (Category c : CATEGORIES) {
            sCategoryLookup.put(c.id, c);
        }
        sCategoryLookup.put(PEOPLE.id, PEOPLE);
    }
    private CategoryFactory() {}

    public static Category get(int catID) {
        Category c = sCategoryLookup.get(catID);
        return c == null ? DEFAULT : c;
    }

    public static Bitmap getIcon(int type, Context context) {
        // Keyed by the requested id, so an unknown id caches an icon in DEFAULT's color under that
        // id. Entries are never removed here.
        Bitmap b = sImageCache.get(type);
        if (b == null) {
            b = Utils.createColoredBitmap(BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.ic_map_pointer), context.getResources().getColor(CategoryFactory.get(type).colorRes));
            sImageCache.put(type, b);
        }
        return b;
    }

    public static void extractAndSaveOrder(Context context, List<Category> list) {
        //save order, hidden categories are stored with a negative id
        List<Integer> order = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            Category c = list.get(i);
            // Example: [FAMILY (hidden), DEFAULT, FRIENDS] is saved as "-1,0,2".
            order.add(c.hidden ? c.id * -1 : c.id);
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("cat_order", TextUtils.join(",", order));
        // commit writes synchronously, so a later applyOrder reads the new value.
        editor.commit();

        SettingsFragment.updateUPChanged(context);
    }

    public static void applyOrder(Context context, List<Category> list) {
        // hidden follows the stored order only, so a hiding left unsaved (manager closed by back)
        // is dropped.
        for (Category c : list) c.hidden = false;
        String catOrder = PreferenceManager.getDefaultSharedPreferences(context).getString("cat_order", null);
        if (!TextUtils.isEmpty(catOrder)) {
            String[] order = TextUtils.split(catOrder, ",");
            // Walking backwards and moving each found category to index 0 puts the stored ids
            // first, in stored order, and leaves the rest after them in their previous order.
            // Example: "3,-1,2" on [DEFAULT, PEOPLE, FAMILY, FRIENDS, PERSONAL, TEMPORARY, PUBLIC]
            // gives [PERSONAL, FAMILY (hidden), FRIENDS, DEFAULT, PEOPLE, TEMPORARY, PUBLIC].
            for (int i = order.length - 1; i >= 0; i--) {
                // A non-numeric entry throws NumberFormatException.
                int cID = Integer.parseInt(order[i]);
                boolean isHidden = cID < 0;
                if (isHidden) cID *= -1;
                Category c = CategoryFactory.get(cID);
                c.hidden = isHidden;
                // remove matches by id. A category that is not in the list still gets its hidden
                // flag set but is not added.
                if (list.remove(c)) list.add(0, c);
            }
        }
    }

    public static void clearOrder(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("cat_order").commit();
    }

}
