// Stands in for Maps' UiSettings.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean mAllGesturesEnabled = true;

    UiSettings() {
    }

    /**
     * Only stored. Maps would turn off gestures.
     */
    public void setAllGesturesEnabled(boolean enabled) {
        mAllGesturesEnabled = enabled;
    }
}
