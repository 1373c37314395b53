/*
 * Runs File.delete on the AsyncTask background thread and hands the boolean result to the callback
 * on the main thread.
 */
package net.calsazo.MuhammadJibrelMp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and hands the outcome to the callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; false when the file does not exist or could not be deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread, so the callback can update views.
        callback.onResult(success);
    }
}
