/*
 * Wraps one cell made of a text view and an optional action icon. ProRowHolder builds one per
 * column of its comparison row. Long-pressing the icon shows its content description as a toast.
 * bindAction sets the icon's image, listener and description. The tag field holds any object for
 * the cell.
 */
package com.melranex.places.ui.viewholder;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melranex.places.R;
import com.melranex.places.assist.Utils;

public class ProHolder extends RecyclerView.ViewHolder {
    public final TextView name;
    public final ImageView action;
    /**
     * Stored on the holder, not on the view; ProRowHolder keeps the feature's help message here.
     */
    private Object tag;

    /**
     * Returns true, so the long press is consumed even when there is no description.
     */
    private static final View.OnLongClickListener longClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            CharSequence description=v.getContentDescription();
            if(!TextUtils.isEmpty(description)){
                Toast.makeText(v.getContext(),description,Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    };

    public ProHolder(View itemView) {
        super(itemView);
        name=(TextView)itemView.findViewById(R.id.name);
        action=(ImageView)itemView.findViewById(R.id.info);
        Utils.applyFilter(action,R.color.appTheme);
        action.setOnLongClickListener(longClick);
    }

    /**
     * The description and the click listener are applied even when the icon ends up hidden.
     */
    public void bindAction(int actionDrawable, View.OnClickListener actionClick, String
            description) {
        action.setContentDescription(description);
        action.setOnClickListener(actionClick);
        // A drawable id of zero or less hides the icon instead of loading a resource.
        if(actionDrawable<=0) {
            action.setVisibility(View.GONE);
        } else {
            action.setVisibility(View.VISIBLE);
            action.setImageResource(actionDrawable);
        }
    }

    public void setText(CharSequence text) {
        // SPANNABLE lets spans in the text, and later changes to them, be kept.
        name.setText(text,TextView.BufferType.SPANNABLE);
    }

    public ProHolder(LayoutInflater inflater,ViewGroup parent){
        // Inflates rc_row_item and delegates to the view constructor.
        this(inflater.inflate(R.layout.rc_row_item,parent,false));
    }


    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.itemView.setOnClickListener(onClickListener);
    }

    public void setTag(Object tag) {
        this.tag=tag;
    }

    public Object getTag() {
        return tag;
    }
}
