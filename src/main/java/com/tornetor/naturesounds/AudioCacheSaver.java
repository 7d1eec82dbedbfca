package com.tornetor.naturesounds;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file of the app's private files
 * <p></p>
 * Started as a foreground service. Broadcasts SAVED or ERROR with the extras of the request
 * (FILENAME)
 */
public class AudioCacheSaver extends IntentService
{
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a service writing a cache file, on AudioCacheService's channel
     */
    static Notification savingNotification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(NOTIFICATION_ID, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        if (request == null)
        {
            return;
        }
        final String filename = request.getStringExtra("com.tornetor.naturesounds.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String outcome = "ERROR";
        if (map != null)
        {
            try
            {
                map.write(this, filename);
                outcome = "SAVED";
            }
            catch (IOException e)
            {
                // reported as ERROR
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                AudioCacheService.reply(request, "com.tornetor.naturesounds.AudioCacheSaver.broadcast." + outcome));
    }
}
