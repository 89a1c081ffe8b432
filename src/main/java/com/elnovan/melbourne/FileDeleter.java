/*
 * Runs file deletion as an AsyncTask and hands one combined result to a callback on the UI thread.
 */
package com.elnovan.melbourne;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and reports on the UI thread whether all of them are
 * gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The non-short-circuit &= still tries every path after a failure; with no paths the
            // result stays true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}
