/*
 * Runs file deletions on an AsyncTask worker and passes one combined answer to a callback on the
 * main thread.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and answers on the main thread whether all of them
 * were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface TaskCallback {
        void onResult(boolean result);
    }

    private final TaskCallback callback;

    public FileDeleteTask(TaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // The &= goes on deleting after a failure, and the result is true only if every delete
            // succeeded; an empty path list gives true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
