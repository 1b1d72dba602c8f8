// Stand-in for Firebase Storage's StorageMetadata: content type and custom key/values.
package com.google.firebase.storage;

import java.util.HashMap;

/**
 * Unlike Firebase's class, this stub offers no getters, so stored values cannot be read back.
 */
public class StorageMetadata {
    private final String mContentType;
    private final HashMap<String, String> mCustomMetadata;

    private StorageMetadata(String contentType, HashMap<String, String> customMetadata) {
        mContentType = contentType;
        mCustomMetadata = customMetadata;
    }

    public static class Builder {
        private String mContentType;
        private final HashMap<String, String> mCustomMetadata = new HashMap<>();

        public Builder setContentType(String contentType) {
            mContentType = contentType;
            return this;
        }

        public Builder setCustomMetadata(String key, String value) {
            mCustomMetadata.put(key, value);
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata(mContentType, new HashMap<>(mCustomMetadata));
        }
    }
}
