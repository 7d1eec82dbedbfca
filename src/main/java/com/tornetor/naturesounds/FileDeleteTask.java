package com.tornetor.naturesounds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files it is executed with off the main thread, then tells its callback on the main
 * thread whether all of them are gone
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean deleted = true;
        for (String path : paths)
        {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        if (callback != null)
        {
            callback.onDeleted(deleted);
        }
    }
}
