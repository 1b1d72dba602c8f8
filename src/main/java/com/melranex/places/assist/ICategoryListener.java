/*
 * Callback that receives the list of active categories whenever they change.
 */
package com.melranex.places.assist;

import com.melranex.places.model.Category;

import java.util.List;

public interface ICategoryListener {
    void onCategoryChange(List<Category> actives);
}
