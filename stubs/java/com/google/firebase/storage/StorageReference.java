// Stand-in for the Firebase Storage client class StorageReference (not the real library).
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.io.File;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return null;
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public FileDownloadTask getFile(File destination) {
        return null;
    }

    public UploadTask putFile(Uri uri) {
        return null;
    }

    public Task<ListResult> listAll() {
        return null;
    }

    public Task<Uri> getDownloadUrl() {
        return null;
    }

    public Task<Void> delete() {
        return null;
    }

    @Override
    public String toString() {
        return "gs://local/" + path;
    }
}
