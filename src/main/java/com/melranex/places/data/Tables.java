package com.melranex.places.data;

import android.net.Uri;

import com.melranex.places.Constants;

/**
 * Table names and content URIs served by PlacesProvider.
 */
public class Tables {
    public static final String AUTHORITY = Constants.PN + ".provider";

    public static class Places {
        public static final String NAME = "Places";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + NAME);
    }

    public static class Files {
        public static final String NAME = "Files";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + NAME);
    }
}
