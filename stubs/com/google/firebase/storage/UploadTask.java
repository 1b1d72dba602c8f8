// Stand-in for Firebase Storage's UploadTask: an upload that is complete when made.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class UploadTask extends Task<Void> {
    UploadTask() {
        super(null, null);
    }
}
