// Stand-in for the Firebase Storage client class FileDownloadTask (not the real library).
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    final List<OnProgressListener<? super TaskSnapshot>> progressListeners = new ArrayList<>();

    public class TaskSnapshot {
        private final long transferred;
        private final long total;

        TaskSnapshot(long transferred, long total) {
            this.transferred = transferred;
            this.total = total;
        }

        public long getBytesTransferred() {
            return transferred;
        }

        public long getTotalByteCount() {
            return total;
        }
    }

    @Override
    public FileDownloadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public FileDownloadTask addOnFailureListener(OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }

    @Override
    public FileDownloadTask addOnCanceledListener(OnCanceledListener listener) {
        task.addOnCanceledListener(listener);
        return this;
    }

    /**
     * The stub reports progress once, with the full size, just before success; the real client
     * reports it repeatedly as bytes arrive.
     */
    public FileDownloadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        progressListeners.add(listener);
        return this;
    }

    /** Stops a download that has not finished: canceled listeners run, success never comes. */
    public boolean cancel() {
        boolean running = !task.isComplete();
        cancellation.cancel();
        return running;
    }
}
