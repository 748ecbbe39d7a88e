/*
 * An AsyncTask deletes one path on a worker thread and hands the result to a callback on the main
 * thread.
 */
package com.mivorio.dev442089.app485010;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports on the main thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultCallback {
        void onResult(boolean success);
    }

    private final DeleteResultCallback callback;

    public FileDeleteTask(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; any further ones are ignored.
        File f = new File(paths[0]);
        // A file that was already absent counts as deleted.
        return f.delete() || !f.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread after doInBackground returns.
        callback.onResult(success);
    }
}
