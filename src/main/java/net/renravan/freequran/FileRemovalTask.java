package net.renravan.freequran;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute off the main thread, then hands the result to
 * the callback on the main thread.
 */
public final class FileRemovalTask extends AsyncTask<String, Void, Boolean> {
    private final RemovalCallback callback;

    public FileRemovalTask(RemovalCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onRemoved(deleted);
    }
}
