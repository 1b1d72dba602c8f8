package com.melranex.places;

import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: running the paused main looper, waiting for work on other threads, finding list rows
 * and maps.
 */
public final class Wait {

    private Wait() {
    }

    /** Runs what is posted to the main looper now. */
    public static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most 5 s (AsyncTasks run on their own threads). */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The map of the SupportMapFragment R.id.map in fm. */
    public static GoogleMap map(FragmentManager fm) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fm.findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    /** The shown row under root whose R.id.name reads text: an item of a RecyclerView or of a contacts card. */
    public static View row(View root, String text) {
        if (root.getId() == R.id.name && root.isShown() && text.equals(((TextView) root).getText().toString())) {
            View row = root;
            while (!(row.getParent() instanceof RecyclerView) && ((View) row.getParent()).getId() != R.id.container_contacts) {
                row = (View) row.getParent();
            }
            return row;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = row(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
