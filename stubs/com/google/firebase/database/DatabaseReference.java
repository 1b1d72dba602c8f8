// Stand-in for Firebase Realtime Database: an in-process tree shared by all references.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A path into the process-wide tree. Stored values are normalised copies that are never changed
 * in place: a write builds new maps along its path, so an old root is a snapshot to compare with.
 * Listeners are called on the main looper.
 */
public class DatabaseReference {
    private static Object sRoot;
    private static final List<Registration> sRegistrations = new ArrayList<>();

    private final List<String> mPath;

    DatabaseReference(List<String> path) {
        mPath = path;
    }

    /**
     * Segments are not checked, whereas Firebase throws for keys containing '.', '#', '$', '[' or
     * ']'.
     */
    public DatabaseReference child(String path) {
        return new DatabaseReference(join(mPath, path));
    }

    /**
     * Keys are paths below this node; a null value removes that path.
     */
    public Task<Void> updateChildren(Map<String, Object> update) {
        synchronized (DatabaseReference.class) {
            Object oldRoot = sRoot;
            for (Map.Entry<String, Object> e : update.entrySet()) {
                // Entries apply one by one in the map's order, so "a" and "a/b" in one update give
                // a result that depends on that order. Firebase rejects such overlapping paths.
                sRoot = put(sRoot, join(mPath, e.getKey()), 0, normalise(e.getValue()));
            }
            for (Registration r : sRegistrations) {
                if (r.mListener instanceof ChildEventListener) {
                    postChildEvents(r, get(oldRoot, r.mPath), get(sRoot, r.mPath));
                }
            }
        }
        return Tasks.forResult(null);
    }

    /**
     * Replays every existing child as added, then reports the changes of later writes.
     */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        synchronized (DatabaseReference.class) {
            Registration r = new Registration(mPath, listener);
            sRegistrations.add(r);
            postChildEvents(r, null, get(sRoot, mPath));
        }
        return listener;
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        synchronized (DatabaseReference.class) {
            final Registration r = new Registration(mPath, listener);
            sRegistrations.add(r);
            final DataSnapshot snapshot = new DataSnapshot(
                    mPath.isEmpty() ? null : mPath.get(mPath.size() - 1), get(sRoot, mPath));
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    boolean registered;
                    synchronized (DatabaseReference.class) {
                        registered = sRegistrations.remove(r);
                    }
                    if (registered) {
                        listener.onDataChange(snapshot);
                    }
                }
            });
        }
    }

    public void removeEventListener(ChildEventListener listener) {
        remove(listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        remove(listener);
    }

    private void remove(Object listener) {
        synchronized (DatabaseReference.class) {
            Iterator<Registration> it = sRegistrations.iterator();
            while (it.hasNext()) {
                Registration r = it.next();
                if (r.mListener == listener && r.mPath.equals(mPath)) {
                    it.remove();
                }
            }
        }
    }

    private static void postChildEvents(final Registration r, Object before, Object after) {
        final Map<String, Object> old = children(before);
        final Map<String, Object> now = children(after);
        // Keys sort as plain strings here, so "10" comes before "9" and "9" gets previousChildName
        // "10". Firebase orders keys that are 32-bit integers numerically, ahead of other keys.
        if (old.equals(now)) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (DatabaseReference.class) {
                    if (!sRegistrations.contains(r)) {
                        return;
                    }
                }
                ChildEventListener listener = (ChildEventListener) r.mListener;
                for (Map.Entry<String, Object> e : old.entrySet()) {
                    if (!now.containsKey(e.getKey())) {
                        listener.onChildRemoved(new DataSnapshot(e.getKey(), e.getValue()));
                    }
                }
                String previous = null;
                for (Map.Entry<String, Object> e : now.entrySet()) {
                    DataSnapshot snapshot = new DataSnapshot(e.getKey(), e.getValue());
                    if (!old.containsKey(e.getKey())) {
                        listener.onChildAdded(snapshot, previous);
                    } else if (!old.get(e.getKey()).equals(e.getValue())) {
                        listener.onChildChanged(snapshot, previous);
                    }
                    previous = e.getKey();
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> children(Object node) {
        return node instanceof Map ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<String, Object>();
    }

    private static List<String> join(List<String> base, String path) {
        List<String> result = new ArrayList<>(base);
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                result.add(segment);
            }
        }
        return result;
    }

    private static Object get(Object node, List<String> path) {
        for (String segment : path) {
            // Only maps are walked, so a path into a stored list, such as "items/0", finds null.
            // Firebase stores arrays as maps keyed "0", "1" and so on.
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return node;
    }

    /**
     * Returns a copy of node with value at path; emptied maps disappear, as in Firebase.
     */
    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        HashMap<String, Object> map = new HashMap<>();
        if (node instanceof Map) {
            map.putAll((Map<String, Object>) node);
        }
        String key = path.get(i);
        Object child = put(map.get(key), path, i + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    /**
     * Deep copy with Firebase's types: HashMap, ArrayList, Long for whole numbers, Double,
     * Boolean, String. Nulls and empty maps or lists are dropped.
     */
    static Object normalise(Object value) {
        if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object v = normalise(e.getValue());
                if (v != null) {
                    map.put(String.valueOf(e.getKey()), v);
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                // Nulls stay inside lists, so [null] is kept as a one-item list. Firebase drops
                // null entries, and with them that list.
                list.add(normalise(item));
            }
            return list.isEmpty() ? null : list;
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 9.2e18) {
                return (long) d;
            }
            return d;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Any other object, such as a bean, is kept as that same object. Firebase would convert a
        // bean's properties into a map.
        return value;
    }

    private static final class Registration {
        final List<String> mPath;
        final Object mListener;

        Registration(List<String> path, Object listener) {
            mPath = path;
            mListener = listener;
        }
    }
}
