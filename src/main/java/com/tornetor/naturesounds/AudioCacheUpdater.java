package com.tornetor.naturesounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the active one
 * <p></p>
 * SET_DOWNLOADED (AUDIO_CACHE_FILENAME, KEY, PATH): the map registered under that file, or else
 * the one in the file, gets KEY flagged and DOWNLOADED at PATH and is saved to the file.
 * Started as a foreground service. Broadcasts SAVED or ERROR with the extras of the request (KEY,
 * PATH, AUTOPLAY, AUTOPLAY_INTENT)
 */
public class AudioCacheUpdater extends IntentService
{
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        if (request == null || !"com.tornetor.naturesounds.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction()))
        {
            return;
        }
        final String filename = request.getStringExtra("com.tornetor.naturesounds.extra.AUDIO_CACHE_FILENAME");
        final String key = request.getStringExtra("com.tornetor.naturesounds.extra.KEY");
        String outcome = "ERROR";
        try
        {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null)
            {
                try
                {
                    map = AudioCacheMap.read(this, filename);
                }
                catch (FileNotFoundException e)
                {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            map.setItemFlag(key, true);
            map.setItemPath(key, request.getStringExtra("com.tornetor.naturesounds.extra.PATH"));
            map.setItemState(key, CacheItem.Status.DOWNLOADED);
            map.write(this, filename);
            outcome = "SAVED";
        }
        catch (IOException e)
        {
            // reported as ERROR
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                AudioCacheService.reply(request, "com.tornetor.naturesounds.AudioCacheUpdater.broadcast." + outcome));
    }
}
