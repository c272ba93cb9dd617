/*
 * Runs File.delete on a background thread and passes its result to an optional callback on the
 * main thread.
 */
package com.mivorio.dev94720.app323790;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one path off the main thread, then reports the result on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; the result is false when nothing was deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // With a null callback the result is dropped.
        if (callback != null)
            callback.onComplete(success);
    }
}
