/*
 * Wraps one row with a primary text, an optional link view and three image buttons, of which only
 * the first actionCount are visible. Each bound button passes its click to a single
 * OnActionClickListener along with the button's index, and a long press on a button shows its
 * content description as a toast. The whole row acts as the primary click target. A free tag
 * object lets callers attach the model the row shows and read it back when a button is clicked.
 */
package com.melranex.places.ui.viewholder;

import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melranex.places.R;
import com.melranex.places.assist.Utils;
import com.melranex.places.assist.ViewHolder;

/**
 * Viewholder for an action item which has up to three action buttons, and primary text
 */
public class ActionViewHolder extends ViewHolder {

    /**
     * Shared by every instance. It returns true so the long press is consumed even when there is
     * no description to show.
     */
    private static final View.OnLongClickListener longClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            CharSequence description = v.getContentDescription();
            if (!TextUtils.isEmpty(description)) {
                Toast.makeText(v.getContext(), description, Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    };
    /**
     * The array always has three slots, whatever actionCount is; slots past actionCount stay in
     * the array but are GONE.
     */
    public final ImageView[] actions;
    public final TextView name;
    public final View linkView;
    public final View primaryAction;
    private OnActionClickListener actionClick;

    /**
     * Holds the model bound to this row; the contact card holders store a Contact here and read it
     * back in their click handlers.
     */
    private Object tag;


    public ActionViewHolder(View view, int actionCount) {
        super(view);
        // The layout must contain all three action ids, since each slot is cast and then filtered
        // in the loop below without a null check.
        actions = new ImageView[3];
        actions[0] = (ImageView) itemView.findViewById(R.id.action_one);
        actions[1] = (ImageView) itemView.findViewById(R.id.action_two);
        actions[2] = (ImageView) itemView.findViewById(R.id.action_three);
        primaryAction = itemView;
        // This may be null when the inflated layout has no link view, which is why showLink checks
        // for it.
        linkView = itemView.findViewById(R.id.link);
        name = (TextView) itemView.findViewById(R.id.name);
        for (ImageView action : actions) {
            Utils.applyFilter(action, R.color.appTheme);
        }
        setActionCount(actionCount);
    }

    /**
     * Picks the card layout or the plain row layout; attachToRoot is false, so adding the view to
     * the parent is left to the caller.
     */
    public ActionViewHolder(LayoutInflater inflater, ViewGroup parent, boolean isCard, int actionCount) {
        this(inflater.inflate(isCard ? R.layout.rc_action_card : R.layout.rc_action, parent, false), actionCount);
    }

    /**
     * Example: actionCount 2 shows slots 0 and 1 and hides slot 2; 0 hides all three, and 3 or
     * more shows all three.
     */
    public void setActionCount(int actionCount) {
        for (int i = 0; i < actions.length; i++) {
            actions[i].setVisibility(i < actionCount ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * position must be 0 to 2 to index the array, and a cdesc of -1 keeps the previous content
     * description. The listener field is read when the click happens, so setActionClickListener
     * may be called before or after this method.
     */
    public void bindActionUi(final int position, @DrawableRes int resId, @StringRes int cdesc) {
        ImageView action = actions[position];
        action.setImageResource(resId);
        if (cdesc != -1) {
            action.setContentDescription(itemView.getResources().getString(cdesc));
        }


        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionClick.onActionClick(ActionViewHolder.this, position);
            }
        });
        action.setOnLongClickListener(longClick);
    }

    public void setText(CharSequence text) {
        name.setText(text);
    }

    /**
     * Sets the click on the whole row, which is separate from the action buttons' clicks.
     */
    public void setOnClickListener(View.OnClickListener onClickListener) {
        primaryAction.setOnClickListener(onClickListener);
    }

    public void setActionClickListener(OnActionClickListener actionClickListener) {
        actionClick = actionClickListener;
    }

    public void showLink(boolean show) {
        if (linkView != null) {
            linkView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void setTag(Object o) {
        tag = o;
    }

    public Object getTag() {
        return tag;
    }

    /**
     * The return value is not used by ActionViewHolder, which discards it when forwarding a click.
     */
    public static interface OnActionClickListener {
        /**
         * Performs action click when an action-buttton on {@link com.melranex.places.ui.viewholder.ActionViewHolder}
         * is clicked.
         *
         * @param viewHolder the viewholder which action bubbled up from
         * @param position   position of the actionbutton that was clicked
         * @return true to consume the event back otherwise false.
         */
        public boolean onActionClick(ActionViewHolder viewHolder, int position);
    }
}
