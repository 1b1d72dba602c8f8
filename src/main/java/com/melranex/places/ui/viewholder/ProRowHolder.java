/*
 * Shows one row of a free/pro comparison with three ProHolder cells: feature name, free column and
 * pro column. The feature cell's info icon uses this holder as its click listener, and onClick
 * opens a dialog with the name and the message stored by setFeatureText. When the layout has no
 * free column, the row shows a buy icon in the pro cell and hides the info icon. setProText
 * switches the pro cell between a green done icon with no click and a buy icon that calls the
 * given listener.
 */
package com.melranex.places.ui.viewholder;

import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.melranex.places.R;
import com.melranex.places.assist.Utils;
import com.melranex.places.assist.ViewHolder;

public class ProRowHolder extends ViewHolder implements View.OnClickListener {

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

    public final String sku;

    /**
     * Package-private fields; free may be null, and every use checks for it.
     */
    ProHolder  featureName;
    ProHolder  free;
    ProHolder pro;

    public ProRowHolder(LayoutInflater inflater, ViewGroup viewGroup) {
        // The inflater constructor leaves sku null, so setProText puts a null tag on the pro icon.
        this(inflater.inflate(R.layout.rc_row, viewGroup, false), null);
    }

    public ProRowHolder(View item, String sku) {
        super(item);
        this.sku = sku;
        featureName =new ProHolder(item.findViewById(R.id.layout_name));
        // When the layout has no layout_free view, findViewById returns null and the ViewHolder
        // constructor throws, so free is left null.
        try {
            free =new ProHolder(item.findViewById(R.id.layout_free));
        } catch (Exception e) {
            free = null;
        }

        pro =new ProHolder(item.findViewById(R.id.layout_pro));
        pro.name.setTypeface(null,Typeface.NORMAL);
        // Passing this routes the info icon's taps to onClick below, which checks the view that
        // was tapped.
        featureName.bindAction(R.drawable.ic_action_info, this,itemView.getResources().getString(R
                .string.sfc_help));
        if(free!=null) {
            free.name.setTypeface(null, Typeface.NORMAL);
            free.bindAction(R.drawable.ic_action_done, null, null);
            Utils.applyFilter(free.action, R.color.spring_green);
        } else {
            featureName.name.setTypeface(null,Typeface.NORMAL);
            featureName.action.setVisibility(View.GONE);
            pro.action.setImageResource(R.drawable.ic_action_buy);
        }
    }

    public void setFeatureText(CharSequence name,CharSequence message) {
        featureName.setText(name);
        featureName.setTag(message);
    }

    public void setFreeText(CharSequence name) {
        if(free !=null) {
            free.setText(name);
        }
    }

    public void setProText(CharSequence name, boolean isPurchased, View.OnClickListener buyClick) {
        pro.name.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
        pro.setText(name);
        // The sku is stored as the pro icon's view tag, where a click listener that receives that
        // view can read it.
        pro.action.setTag(sku);
        // A purchased row gets a green done icon with no click listener; otherwise the icon is
        // theme-colored and calls buyClick.
        if (isPurchased) {
            Utils.applyFilter(pro.action, R.color.spring_green);
            pro.bindAction(R.drawable.ic_action_done, null,"Already purchased");
        } else {
            Utils.applyFilter(pro.action, R.color.appTheme);
            pro.bindAction(R.drawable.ic_action_buy, buyClick, itemView.getResources().getString
                    (R.string.sfc_upgrade));
        }
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.itemView.setOnClickListener(onClickListener);
    }

    @Override
    public void onClick(View v) {
        // Only the feature cell's info icon reacts; the message comes from the ProHolder tag,
        // which is null until setFeatureText is called.
        if(featureName.action.equals(v)) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(itemView.getContext());
            dialog.setTitle(featureName.name.getText())
                    .setMessage((CharSequence) featureName.getTag())
                    .show();
        }
    }
}
