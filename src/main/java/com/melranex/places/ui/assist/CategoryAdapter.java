/*
 * Serves the fixed CategoryFactory.CATEGORIES_PLACE array to an AdapterView. The count, the items
 * and the ids all read that array. getView fills a reused or newly inflated listitem_category row
 * with the category's name and icon, both taken through the parent's context.
 */
package com.melranex.places.ui.assist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melranex.places.R;
import com.melranex.places.model.Category;
import com.melranex.places.model.CategoryFactory;

/**
 * Place categories for a Spinner. The position equals the category id, so setSelection can take a
 * place's category_type directly.
 */
public class CategoryAdapter extends BaseAdapter {

    @Override
    public int getCount() {
        return CategoryFactory.CATEGORIES_PLACE.length;
    }

    @Override
    public Category getItem(int i) {
        return CategoryFactory.CATEGORIES_PLACE[i];
    }

    @Override
    public long getItemId(int i) {
        // The id is the Category's own id field, not the position. An index outside the array
        // throws ArrayIndexOutOfBoundsException from getItem.
        return getItem(i).id;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Context context = viewGroup.getContext();
        // A recycled view already holds the row layout, so only a null one is inflated. Passing
        // false for attachToRoot leaves adding the row to the AdapterView.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.listitem_category, viewGroup, false);
        }
        Category category = getItem(i);
        ((TextView) view.findViewById(R.id.name)).setText(category.getName(context));
        ((ImageView) view.findViewById(R.id.icon)).setImageBitmap(category.getIcon(context));
        return view;
    }
}
