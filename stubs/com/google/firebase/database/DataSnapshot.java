// Stand-in for Firebase Realtime Database's DataSnapshot: a key and the value stored under it.
package com.google.firebase.database;

/**
 * getValue hands out a fresh copy each call, as Firebase does: HashMap, ArrayList, Long, Double,
 * Boolean or String, or null when nothing is stored.
 */
public class DataSnapshot {
    private final String mKey;
    private final Object mValue;

    DataSnapshot(String key, Object value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public Object getValue() {
        return DatabaseReference.normalise(mValue);
    }
}
