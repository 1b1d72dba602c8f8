package com.melranex.places.assist;

import android.os.Bundle;

/**
 * Interface associated with Activity life cycle methods
 */
public interface ISaveRestore {

    /**
     * Mirrors the Activity callbacks of the same names; reads back the keys written on save.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState);

    public void onSaveInstanceState(Bundle outState);
}
