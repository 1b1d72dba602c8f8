/*
 * Drives a card that turns one Place's geofence alarm on or off and picks its radius and alert
 * level. bind copies the stored alarm into the switch, radius and level. Toggling the switch saves
 * through Place.saveAlarm on a serial background executor, and a result of 0 notifies the change
 * listener and re-registers geofences. Changing the radius or level while the alarm is on unchecks
 * the switch, which saves the alarm as removed, so the user must switch it on again to store the
 * new values. Without location permission, checking is undone and the title gains a red notice
 * that requests permission on click.
 */
package com.melranex.places.ui.viewholder;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.melranex.places.Constants;
import com.melranex.places.R;
import com.melranex.places.assist.IResultListener;
import com.melranex.places.assist.Utils;
import com.melranex.places.geofence.GeoFenceHelper;
import com.melranex.places.model.FenceAlarm;
import com.melranex.places.model.Place;
import com.melranex.places.ui.AppScreenActivity;
import com.melranex.places.ui.BaseActivity;
import com.melranex.places.ui.dialog.UpgradeFragment;

/**
 * View holder for a card displaying Geofence for a Place
 */
public class GeoFenceCardHolder implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, PopupMenu.OnMenuItemClickListener {
    /**
     * One span object per holder, reused each time bindTitle builds the title.
     */
    private final ForegroundColorSpan ERRORSPAN = new ForegroundColorSpan(Color.RED);
    public final View itemView;
    public final View primaryAction;
    public final TextView name;
    public final TextView txt_radius;
    public final ImageView action_alert_level;
    public final Switch enableSwitch;
    /**
     * Indexed by alert level; LevelAdapter also indexes it by row, so it needs at least as many
     * entries as FenceAlarm.LEVELS.
     */
    private final int[] LEVELCOLORS = {R.color.spring_green, R.color.blue};
    private final IResultListener<Void> changeListener;
    /**
     * The unit is read once in the constructor; the radius is shown and converted in this unit.
     */
    private int unitId;
    /**
     * Held in the display unit, not meters; 1 is used when the place has no alarm on the first
     * bind.
     */
    private float selectedRadius = 1;
    private int level = 0;
    private Place place;
    private Context context;
    private GeoFenceHelper geoFenceHelper;
    private boolean hasPermission;
    /**
     * Set after a successful save and cleared by register, so register calls reRegister only when
     * a save succeeded since its last call.
     */
    private boolean mSavedFlag;


    public GeoFenceCardHolder(View fcv, IResultListener<Void> changeListener) {
        itemView = fcv;
        context = itemView.getContext();
        primaryAction = itemView.findViewById(R.id.primaryAction);
        enableSwitch = (Switch) itemView.findViewById(R.id.enable);
        name = (TextView) itemView.findViewById(R.id.name);
        txt_radius = (TextView) itemView.findViewById(R.id.action_radius);
        action_alert_level = (ImageView) itemView.findViewById(R.id.action_alert_level);

        this.changeListener = changeListener;
        // The level button starts hidden, and nothing in this class shows it.
        action_alert_level.setVisibility(View.GONE);
        Utils.applyFilter(action_alert_level, R.color.appTheme);

        enableSwitch.setOnCheckedChangeListener(this);
        action_alert_level.setOnClickListener(this);
        txt_radius.setOnClickListener(this);
        geoFenceHelper = new GeoFenceHelper(context);
        unitId = Constants.DISTANCE_UNITS.getUnit(context);
    }

    public void bind(Place p, boolean hasPermission) {
        place = p;// to be used in onCheckedChanged listener
        this.hasPermission = hasPermission;
        boolean hasAlarm = p.hasAlarm();
        // to prevent unnecessary calls!
        enableSwitch.setOnCheckedChangeListener(null);
        enableSwitch.setChecked(p.hasAlarm());
        enableSwitch.setOnCheckedChangeListener(this);
        // Without an alarm, selectedRadius and level keep their previous values.
        if (hasAlarm) {
            FenceAlarm fa = p.getAlarm();
            // The stored radius is in meters and is converted to the display unit here.
            selectedRadius = Constants.DISTANCE_UNITS.getBaseFromMeter(unitId, fa.radius);
            level = fa.level;
        }
        setRadiusText(selectedRadius);
        Utils.applyFilter(action_alert_level, LEVELCOLORS[level]);
        bindTitle(false);
    }

    private void bindTitle(boolean forceShow) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(context.getString(R.string.featurename_geofence));
        // forceShow is used right after a refused check; otherwise the notice appears only when a
        // saved alarm exists but permission is missing.
        if (forceShow || (place != null && place.hasAlarm() && !hasPermission)) {
            int pos = sb.length();
            sb.append("\n").append("(Requires Location Permission)");
            sb.setSpan(ERRORSPAN, pos, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // While the notice is shown, the whole card becomes a tap target for the permission
            // request; otherwise its click is cleared.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestPermission();
                }
            });
        } else {
            itemView.setOnClickListener(null);
        }
        name.setText(sb);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Checking without permission requests it and reverts the switch with the listener
        // detached, so nothing is saved. Unchecking always saves, even without permission.
        if (isChecked && !hasPermission) {
            requestPermission();
            enableSwitch.setOnCheckedChangeListener(null);
            enableSwitch.setChecked(false);
            enableSwitch.setOnCheckedChangeListener(this);
            bindTitle(true);
        } else {
            save();
        }
    }

    private void requestPermission() {
        ((BaseActivity) context).requestLocationPermission();
    }

    @Override
    public void onClick(View view) {
        if (view.equals(txt_radius)) {
            PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
            popupMenu.setOnMenuItemClickListener(this);
            Menu menu = popupMenu.getMenu();
            // Item ids are twice the radius: id 1 is 0.5 and id 10 is 5. onMenuItemClick halves
            // them back.
            menu.add(0, 1, 0, ".5");
            menu.add(0, 2, 0, "1");
            menu.add(0, 4, 0, "2");
            menu.add(0, 8, 0, "4");
            menu.add(0, 10, 0, "5");
            popupMenu.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext());
            builder.setTitle("Alarm mMode");
            builder.setAdapter(new LevelAdapter(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the row index in LevelAdapter, which is also the index into
                    // FenceAlarm.LEVELS and LEVELCOLORS.
                    level = which;
                    Utils.applyFilter(action_alert_level, LEVELCOLORS[level]);
                    // Unchecking fires onCheckedChanged, which saves the alarm as removed.
                    if (enableSwitch.isChecked()) {
                        enableSwitch.setChecked(false);
                    }
                }
            });
            builder.show();
        }
    }

    private void setRadiusText(float selectedRadius) {
        // Example: 0.5f becomes "0.5" followed by a space and the unit name from UNITS.
        txt_radius.setText(Float.toString(selectedRadius) + " " + Constants.DISTANCE_UNITS.UNITS[unitId]);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Example: item id 4 gives a radius of 2.0.
        selectedRadius = menuItem.getItemId() * 0.5f;
        setRadiusText(selectedRadius);
        if (enableSwitch.isChecked()) {
            enableSwitch.setChecked(false);
        }
        return true;
    }

    public FenceAlarm getAlarm() {
        // Returns null when the switch is off, which means the alarm is removed; the radius is
        // converted to meters.
        return enableSwitch.isChecked() ? new FenceAlarm(Constants.DISTANCE_UNITS.getDistanceInMeter(unitId, selectedRadius), level) : null;
    }

    private void save() {
        // The alarm is read from the switch now, and saves run one at a time in order, so the last
        // change is the one stored.
        final FenceAlarm alarm = getAlarm();
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... voids) {
                return place.saveAlarm(context, alarm);
            }

            @Override
            protected void onPostExecute(Integer res) {
                super.onPostExecute(res);
                // A failure matters only while the switch is still on; unchecking it here fires
                // onCheckedChanged and saves the alarm as removed. A result of -1 means the hard
                // limit, and any other value opens the upgrade screen.
                if (res == 0) {
                    mSavedFlag = true;
                    if (changeListener != null) {
                        changeListener.onResult(null);
                    }
                    register();
                } else {
                    if (enableSwitch.isChecked()) {
                        enableSwitch.setChecked(false);
                        if (res == -1) {
                            Toast.makeText(itemView.getContext(), R.string.message_max_limit, Toast.LENGTH_SHORT).show();
                        } else {
                            Bundle b = UpgradeFragment.getExtras(3);
                            itemView.getContext().startActivity(AppScreenActivity.getLaunchIntent(itemView.getContext(), 6, b));
                        }
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * This is public, so it can also be called from outside after a save.
     */
    public void register() {
        if (mSavedFlag) {
            mSavedFlag = false;
            geoFenceHelper.reRegister();
        }
    }

    /**
     * Lists each alert level with an icon tinted in its level colour; items and ids are just the
     * row index.
     */
    private class LevelAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return FenceAlarm.LEVELS.length;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Context context = viewGroup.getContext();
            // Reuses a recycled row view when one is passed in, and inflates a new one only
            // otherwise.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.listitem_category, viewGroup, false);
            }
            TextView category = (TextView) view.findViewById(R.id.name);
            category.setText(FenceAlarm.LEVELS[i]);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            icon.setImageResource(R.drawable.ic_action_notification);
            Utils.applyFilter(icon, LEVELCOLORS[i]);
            return view;
        }
    }
}
