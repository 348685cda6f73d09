/*
 * Runs File.delete on each path in doInBackground and hands the combined result to the callback on
 * the main thread through onPostExecute.
 */
package com.torvevio.ray.suonolires;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and reports whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onFinished(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // delete() runs before the &&, so every path is tried even after one fails; the result
            // is false if any deletion failed, and true when no paths are given.
            success = new File(path).delete() && success;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onFinished(success);
    }
}
