// Stand-in for the Firebase Storage client class UploadTask (not the real library).
package com.google.firebase.storage;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    /** What a finished upload reports. */
    public class TaskSnapshot {
    }
}
