// Stand-in for the Firebase Storage client class StorageReference (not the real library).
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A path in the bucket; the object is the file of that path under the storage root. */
public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    /** A reference below this one; pathString may hold several segments ("a/b/c"). */
    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("/+", "/").replaceAll("^/|/$", "");
        return new StorageReference(storage, path.isEmpty() ? child : path + "/" + child);
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private File file() {
        return new File(storage.root, path);
    }

    private IOException missing() {
        return new IOException("Object does not exist at location: " + path);
    }

    /**
     * Copies the object into destination (creating its folders) on the main thread's next turn,
     * so cancel() before then stops it; progress listeners then see the whole size.
     */
    public FileDownloadTask getFile(File destination) {
        FileDownloadTask task = new FileDownloadTask();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (task.cancellation.getToken().isCancellationRequested()) {
                return;
            }
            File file = file();
            if (!file.isFile()) {
                task.source.trySetException(missing());
                return;
            }
            try {
                destination.getAbsoluteFile().getParentFile().mkdirs();
                Files.copy(file.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                task.source.trySetException(e);
                return;
            }
            FileDownloadTask.TaskSnapshot snapshot = task.new TaskSnapshot(file.length(), file.length());
            for (OnProgressListener<? super FileDownloadTask.TaskSnapshot> listener : task.progressListeners) {
                listener.onProgress(snapshot);
            }
            task.source.trySetResult(snapshot);
        });
        return task;
    }

    /** Copies a file: Uri into the object's place at once. */
    public UploadTask putFile(Uri uri) {
        UploadTask task = new UploadTask();
        try {
            file().getParentFile().mkdirs();
            Files.copy(new File(uri.getPath()).toPath(), file().toPath(), StandardCopyOption.REPLACE_EXISTING);
            task.source.setResult(task.new TaskSnapshot());
        } catch (IOException e) {
            task.source.setException(e);
        }
        return task;
    }

    /** The objects (items) and folders (prefixes) directly under this path, by name. */
    public Task<ListResult> listAll() {
        List<StorageReference> items = new ArrayList<>();
        List<StorageReference> prefixes = new ArrayList<>();
        String[] names = file().list();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                (new File(file(), name).isDirectory() ? prefixes : items).add(child(name));
            }
        }
        return Tasks.forResult(new ListResult(items, prefixes));
    }

    /** A file: Uri of the object. */
    public Task<Uri> getDownloadUrl() {
        return file().isFile() ? Tasks.forResult(Uri.fromFile(file())) : Tasks.forException(missing());
    }

    /** Removes the object, and the folders it leaves empty. */
    public Task<Void> delete() {
        if (!file().isFile() || !file().delete()) {
            return Tasks.forException(missing());
        }
        for (File folder = file().getParentFile(); !folder.equals(storage.root) && folder.delete(); ) {
            folder = folder.getParentFile();
        }
        return Tasks.forResult(null);
    }

    @Override
    public String toString() {
        return "gs://local/" + path;
    }
}
