package com.ixlerel.dev16586.app809315;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and tells the listener, on the main thread, whether
 * all of them are gone.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    interface Listener {
        void onResult(boolean success);
    }

    private final Listener listener;

    DeleteFileTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // No paths gives true.
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already gone counts as deleted; &= does not stop early, so every path
            // is still tried after a failure.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onResult(success);
    }
}
