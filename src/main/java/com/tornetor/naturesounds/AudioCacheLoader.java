package com.tornetor.naturesounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file FILENAME from the app's private files and registers its map with
 * AudioCacheService
 * <p></p>
 * Broadcasts LOADED, FILE_NOT_FOUND or ERROR with the extras of the request (FILENAME,
 * MERGE_AND_DELETE)
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        if (request == null)
        {
            return;
        }
        final String filename = request.getStringExtra("com.tornetor.naturesounds.extra.FILENAME");
        String outcome = "LOADED";
        try
        {
            AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
        }
        catch (FileNotFoundException e)
        {
            outcome = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            outcome = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                AudioCacheService.reply(request, "com.tornetor.naturesounds.AudioCacheLoader.broadcast." + outcome));
    }
}
