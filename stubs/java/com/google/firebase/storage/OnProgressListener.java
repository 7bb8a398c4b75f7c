// Stand-in for the Firebase Storage client interface OnProgressListener (not the real library).
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT snapshot);
}
