// Stand-in for Firebase Storage's StorageReference: bytes kept by path in a process-wide map.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An object path such as "data/uid/pid/id.jpg". Tasks complete at once.
 */
public class StorageReference {
    private static final Map<String, byte[]> sObjects = new ConcurrentHashMap<>();

    private final String mPath;

    StorageReference(String path) {
        mPath = path;
    }

    public StorageReference child(String path) {
        StringBuilder result = new StringBuilder(mPath);
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                result.append(result.length() == 0 ? "" : "/").append(segment);
            }
        }
        return new StorageReference(result.toString());
    }

    /**
     * The metadata argument is ignored here, whereas Firebase Storage saves the content type and
     * custom metadata with the object.
     */
    public UploadTask putBytes(byte[] bytes, StorageMetadata metadata) {
        sObjects.put(mPath, Arrays.copyOf(bytes, bytes.length));
        return new UploadTask();
    }

    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        byte[] bytes = sObjects.get(mPath);
        if (bytes == null) {
            return Tasks.forException(new StorageException("Object does not exist at location."));
        }
        if (bytes.length > maxDownloadSizeBytes) {
            return Tasks.forException(new StorageException("The maximum allowed buffer size was exceeded."));
        }
        return Tasks.forResult(Arrays.copyOf(bytes, bytes.length));
    }

    public Task<Void> delete() {
        if (sObjects.remove(mPath) == null) {
            return Tasks.forException(new StorageException("Object does not exist at location."));
        }
        return Tasks.forResult(null);
    }
}
