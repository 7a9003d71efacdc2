package com.norvatro.adjel;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file whose path is given to execute() off the main thread and hands the outcome to
 * a {@link DeleteCallback} on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
