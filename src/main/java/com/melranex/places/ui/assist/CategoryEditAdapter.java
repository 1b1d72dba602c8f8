/*
 * Backs an editable list of categories whose rows can be dragged by a handle, removed through the
 * dismiss callback, and marked hidden or shown with an eye icon. The constructor copies the given
 * categories and passes the copy through CategoryFactory.applyOrder. The ItemTouchHelperAdapter
 * callbacks onItemMove and onItemDismiss then change that copy as the user drags or dismisses, and
 * the view holder changes its background while a row is picked up. Nothing leaves the adapter
 * until save() hands the current list to CategoryFactory.
 */
package com.melranex.places.ui.assist;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melranex.places.R;
import com.melranex.places.model.Category;
import com.melranex.places.model.CategoryFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CategoryEditAdapter
        extends RecyclerView.Adapter<CategoryEditAdapter.ItemViewHolder>
        implements ItemTouchHelperAdapter {

    private Context mContext;
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is not attached to the parent here; RecyclerView adds it itself during layout.
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_category_reorder, parent, false);
        return new ItemViewHolder(view);
    }

    /**
     * Moves and removals change only this list, but the Category objects in it are the caller's,
     * and visibility toggles change those objects directly.
     */
    private final List<Category> mCategories = new ArrayList<>();

    private final OnStartDragListener mDragStartListener;

    public CategoryEditAdapter(Context context,
            OnStartDragListener dragStartListener, List<Category> categories) {
        mContext = context;
        mDragStartListener = dragStartListener;
        // Copying first means applyOrder reorders this list, not the one passed in.
        mCategories.addAll(categories);
        CategoryFactory.applyOrder(mContext, mCategories);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {
        Category item = mCategories.get(position);
        holder.title.setText(item.getDisplayName(mContext));
        holder.icon.setImageBitmap(item.getIcon(mContext));

        holder.handleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // getActionMasked strips the pointer index bits so a down event is recognised; the
                // drag starts as soon as the handle is touched, with no long press needed.
                if (MotionEventCompat.getActionMasked(motionEvent) ==
                        MotionEvent.ACTION_DOWN) {
                    mDragStartListener.onStartDrag(holder);
                }
                // Returning false leaves the event unconsumed, so the touch still reaches other
                // handlers.
                return false;
            }
        });
        // The default category gets no visibility toggle. INVISIBLE rather than GONE keeps its
        // slot, so the rows stay aligned.
        holder.action_visibility.setVisibility(item.id == CategoryFactory.TYPE_DEFAULT ? View.INVISIBLE : View.VISIBLE);
        // The click handler reads this tag to find the category. It is reset on every bind; a drag
        // moves the row without a rebind, so the tag is the category, not its old position.
        holder.action_visibility.setTag(item);
        holder.action_visibility.setImageResource(item.hidden ?
                R.drawable.ic_visibility_off : R.drawable.ic_visibility_on);
        // One shared listener serves every row; it finds the row's category through the tag set
        // above.
        holder.action_visibility.setOnClickListener(mVisibilityClick);
    }
    private View.OnClickListener mVisibilityClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Flips the flag on the Category object itself, so the list later passed to save()
            // carries it, and swaps the icon directly instead of rebinding the row.
            Category category = (Category) view.getTag();
            category.hidden = !category.hidden;
            ((ImageView) view).setImageResource(category.hidden ?
                    R.drawable.ic_visibility_off : R.drawable.ic_visibility_on);
        }
    };

    @Override
    public void onItemDismiss(int position) {
        // The removed category also drops out of what save() passes on; notifyItemRemoved lets the
        // list animate just that row.
        mCategories.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // For a one-step move a swap equals a move: on [A,B,C], onItemMove(0,1) gives [B,A,C].
        // Returning true reports the move as accepted.
        Collections.swap(mCategories, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    public void save() {
        CategoryFactory.extractAndSaveOrder(mContext, mCategories);
    }

    @Override
    public int getItemCount() {
        return mCategories.size();
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder
            implements ItemTouchHelperViewHolder {

        public final TextView title;
        public final ImageView handleView, icon, action_visibility;

        Drawable oldDrawable;

        public ItemViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.name);
            handleView = (ImageView) itemView.findViewById(R.id.handle);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            action_visibility = (ImageView) itemView.findViewById(R.id.visibility);

            // SRC_IN keeps each icon's shape and paints it entirely in the theme colour.
            handleView.setColorFilter(itemView.getResources().getColor(R.color.appTheme),
                    PorterDuff.Mode.SRC_IN);
            action_visibility.setColorFilter(itemView.getResources().getColor(R.color.appTheme),
                    PorterDuff.Mode.SRC_IN);
        }

        @Override
        public void onItemSelected() {
            // The current background is kept so onItemClear can restore it; onItemSelected must
            // run before onItemClear, or the row ends up with no background.
            oldDrawable = itemView.getBackground();
            itemView.setBackgroundColor(Color.LTGRAY);

        }

        @Override
        public void onItemClear() {
            itemView.setBackground(oldDrawable);
            // Releases the saved drawable once it is back on the row.
            oldDrawable = null;
        }
    }
}
