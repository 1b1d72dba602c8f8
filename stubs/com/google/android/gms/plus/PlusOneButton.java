// Stands in for Google+'s +1 button, long removed: an empty view.
package com.google.android.gms.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PlusOneButton extends FrameLayout {

    public PlusOneButton(Context context) {
        super(context);
    }

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The +1 service is gone, so the button has nothing to show.
     */
    public void initialize(String url, int activityRequestCode) {
    }
}
