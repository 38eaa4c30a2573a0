/*
 * Wraps File.delete in an AsyncTask, so the result comes back through the single callback that the
 * task holds.
 */
package com.quavevik.micdropsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given file off the main thread, then tells its callback on the main thread whether
 * the file was deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public DeleteFileTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only paths[0] is used. File.delete gives false when nothing is at the path or the path
        // is a non-empty directory, and the callback receives that false.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        callback.onComplete(success);
    }
}
