/*
 * Deletes the first given path in the background and reports the result of File.delete() to the
 * callback on the main thread.
 */
package com.mivorio.dev706301.app778554;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells its callback whether that worked.
 */
class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    interface Callback {
        void onResult(boolean success);
    }

    private final Callback callback;

    DeleteFileTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used; a missing file gives false.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
