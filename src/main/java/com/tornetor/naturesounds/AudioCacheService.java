/*
 * Keeps a cache of downloaded audio items in a background Android service and hands the slow work
 * to helper services it starts: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver
 * read and write cache files, and AudioCacheUpdater updates a cache file that is not the active
 * one. Clients drive it with action intents through onStartCommand, or call its methods directly
 * once bound. Results from the helpers come back as local broadcasts to four inner receivers,
 * which update the active AudioCacheMap and send AudioCache broadcasts to clients. Those receivers
 * share state: a static registry of maps by filename, the active map and its filename, guard
 * fields for the one load and one save in flight, the set of pending URLs and a count of active
 * downloads. While that count is above zero the service runs in the foreground with a progress
 * notification. When the last counted download ends, and in onDestroy, the cache is saved if it
 * changed since the last save.
 */
package com.tornetor.naturesounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCache Service
 * <p></p>
 * Provides background access to an AudioCacheMap
 * <p></p>
 * Issues download requests to FileDownloader
 * <p></p>
 * Provides access to the service via ServiceBinder
 * <p></p>
 * Issues load and save requests to AudioCacheLoader and AudioCacheSaver
 * <p></p>
 * Requests saving when the last active download has finished and when the service is destroyed
 * <p></p>
 * Clients send Intents with AudioCache actions to start downloads, delete items, save and load caches
 * <p></p>
 * Clients use setters/getters to access/set items
 * <p></p>
 * Clients listen for AudioCache broadcasts indicating status changes
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Name of the private SharedPreferences file that markNotFound writes into.
     */
    public static final String AUDIOCACHE_SHARED_PREFS = "AudioCacheService";
    /**
     * Prefixed to a cache filename to form a preference key; for example, "rain.cache" gives the
     * key "notfound_rain.cache".
     */
    public static final String AUDIOCACHE_NOTFOUND_PREFIX = "notfound_";

    /**
     * Static registry of maps by cache filename, created lazily by registerCache and shared by
     * every instance of the service. It is a ConcurrentHashMap, so lookups from other threads see
     * whole entries. Until registerCache first runs with a non-empty filename it is null, and
     * getCacheMap returns null.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Clients must register maps for each file they intend to use/create
     * The register is used to deliver new map contents
     * @param filename
     * @param map
     */
    public static void registerCache(String filename, AudioCacheMap map)
    {
        // A null or empty filename is ignored entirely, so no map is ever registered under "".
        if (filename != null && filename.length() > 0)
        {
            // The registry is only ever created here, so getCacheMap and the merge branch of the
            // loader receiver must handle a null registry.
            if (cacheRegistry == null)
            {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            // Passing a null map unregisters the filename, because ConcurrentHashMap does not
            // accept null values.
            if (map != null)
            {
                cacheRegistry.put(filename, map);
            }
            else
            {
                cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Records in SharedPreferences that a cache file should no longer be expected, by storing true
     * under the prefixed key. Both the merge-and-delete path and FILE_NOT_FOUND for a merge
     * request use it.
     */
    static private void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences(AUDIOCACHE_SHARED_PREFS, Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    // Only true is ever written here, and this method never clears the key.
                    editor.putBoolean(AUDIOCACHE_NOTFOUND_PREFIX + filename, true);
                    // apply() writes to disk asynchronously and reports no failure.
                    editor.apply();
                }
            }
        }
    }


    /**
     * Returns the map registered under filename, or null for an empty name, an unknown name, or
     * before anything has been registered.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        if (filename != null && filename.length() > 0 && cacheRegistry != null)
        {
            return cacheRegistry.get(filename);
        }
        else
        {
            return null;
        }
    }


    /**
     * The broadcast of action by which a helper service answers request: it carries CATEGORY_DEFAULT
     * and the extras of the request, which the receivers here read back
     */
    static Intent reply(Intent request, String action)
    {
        // The reply's action is set here, before the extras are copied.
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras(Intent) copies only the extras of request, not its action or categories. That
        // is why the reply keeps the action given here.
        return intent.putExtras(request);
    }


    /**
     * Package-visible so inner receivers can use it. It sends all broadcasts within this process,
     * and onCreate sets it before any receiver is registered.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Incremented once per download started in startDownload and decremented when a counted
     * download finishes, is cancelled or fails. It is clamped at zero, and reaching zero ends the
     * foreground state and triggers a save.
     */
    private int activeDownloads;

    private AudioCacheApi.StatusListener externalStatusListener;
    /**
     * Filename of the active cache. It is set only by activateCache, and it is the fallback for
     * SAVE_CACHE and LOAD_CACHE intents that carry no filename.
     */
    String currentFilename = "";
    /**
     * Filename passed to AudioCacheLoader and not yet resolved. loadCache uses it to avoid
     * starting a second load of the same file, and the loader receiver reports CANCELLED,
     * FILE_NOT_FOUND and ERROR only for this file.
     */
    private String loadingFilename;
    /**
     * A file to load once the current save finishes. The saver receiver loads it and clears it,
     * and loadCache clears it when that file starts loading.
     */
    private String queuedFilename = "";
    /**
     * Filename passed to AudioCacheSaver and not yet resolved. It blocks a second save of the same
     * file, and the saver receiver acts only on results for this file.
     */
    private String savingFilename;
    /**
     * Wall-clock times in milliseconds. hasUnsavedChanges compares them, and both start at 0, so
     * nothing counts as changed until a status change or a load sets lastChangeTime.
     */
    private long lastChangeTime, lastSaveTime;

    /**
     * URIs whose download this service is waiting on. It is created on the first add and reset to
     * null when emptied, so every reader must handle null, as isPending does.
     */
    private Set<String> pendingUrls;

    /**
     * Set on maps as their removal listener. It turns a file removal into a DELETED broadcast, or
     * an ERROR broadcast whose message names the path that could not be deleted.
     */
    private AudioCacheMap.FileRemovalListener evictionListener = new AudioCacheMap.FileRemovalListener()
    {
        @Override
        public final void onRemoved(final String key, final String path, boolean deleted)
        {
            if (deleted)
            {
                broadcastDeleted(key, path);
            }
            else
            {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The single value passed when any map is created here, both at field initialisation and in
     * onCreate and activateCache.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    /**
     * Built during construction, before onCreate. onCreate then attaches the status listener,
     * which needs broadcastManager to be set first.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), evictionListener);



    /**
     * Attached to the active map. Every item status change marks the cache as changed, goes out as
     * a STATUS_CHANGE broadcast with the status enum name, and is passed on to the optional
     * external listener.
     */
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener()
    {
        @Override
        public final void onStatusChanged(final String filename, final CacheItem.Status status)
        {
            // Setting lastChangeTime makes hasUnsavedChanges true, so the next saveIfChanged call
            // writes the cache.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.tornetor.naturesounds.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.tornetor.naturesounds.extra.STATUS", status.name());
            intent.putExtra("com.tornetor.naturesounds.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);

            if (externalStatusListener != null)
            {
                externalStatusListener.onStatusChanged(filename, status);
            }
        }
    };


    /**
     * Called once per started download. The count rises on every call, while startForeground with
     * the same notification id replaces a single notification rather than adding more.
     */
    private void startForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }


    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder wrapping this service, through which clients call the
        // public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O onwards. On older versions the channel
        // id given to the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Must match the channel id used in getNotificationBuilder, or notifications posted on
            // O and later have no channel.
            String channelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initialiser normally has already built a map. This check covers a map that is
        // null or the shared EMPTY instance, so that a listener is never attached to EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(defaultCacheSize(), evictionListener);
        }
        // Done here rather than at construction because the listener sends broadcasts through
        // broadcastManager, which is only set above.
        cacheMap.statusListener = cacheStatusListener;

        // Each receiver is registered only when its field is null, so a second onCreate on the
        // same object does not register it twice. onDestroy nulls the fields again.
        if (downloaderReceiver == null)
        {
            // The filters list both the action names and CATEGORY_DEFAULT. An intent matches only
            // if each of its categories is in the filter, and helper replies carry
            // CATEGORY_DEFAULT.
            IntentFilter filter = new IntentFilter("com.tornetor.naturesounds.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.tornetor.naturesounds.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.tornetor.naturesounds.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.tornetor.naturesounds.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.tornetor.naturesounds.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }


        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.tornetor.naturesounds.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.tornetor.naturesounds.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.tornetor.naturesounds.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Clearing the guard together with the receiver means no save is treated as in flight
            // when results start arriving.
            savingFilename = "";
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.tornetor.naturesounds.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.tornetor.naturesounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.tornetor.naturesounds.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.tornetor.naturesounds.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            // Same for loading: a fresh loader receiver starts with no pending load, so the next
            // loadCache call for any file goes through.
            loadingFilename = "";
        }


        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.tornetor.naturesounds.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.tornetor.naturesounds.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.tornetor.naturesounds.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        // clean up receivers so that we won't get LOADED/SAVED/ERROR broadcasts
        if (downloaderReceiver != null)
        {
            // Receivers are removed first so that no LOADED, SAVED or downloader results arrive
            // while the map is being detached below.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // request a save if any changes were made
        saveIfChanged();

        // The save is requested before the map is cleared, because startSaving does nothing when
        // given a null map. Listeners are then removed because the map can stay in the static
        // registry and outlive this service.
        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.removalListener = null;
        }

        // After this line every accessor returns its empty default, and startDownload and
        // deleteItem return false.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Every handled action is compared by exact string; an unknown action falls through and
        // only the return value applies.
        final String action = intent.getAction();

        // START only starts the service
        if (action.equals("com.tornetor.naturesounds.AudioCache.action.START"))
        {

        }

        // SAVE_CACHE means that an explicit request has been made to save the cache
        // include ONLY_IF_CHANGED to trigger a save only if there have
        // been changes since the last save
        else if (action.equals("com.tornetor.naturesounds.AudioCache.action.SAVE_CACHE"))
        {
            // An explicit FILENAME extra wins. Without one the active cache is saved, and if there
            // is no active cache either, f stays null or empty and startSaving ignores it.
            String f = intent.getStringExtra("com.tornetor.naturesounds.extra.FILENAME");
            if ((f == null || f.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                f = currentFilename;
            }

            // With ONLY_IF_CHANGED, for example, a change at 5000 ms after a save at 4000 ms still
            // saves, but with no change since the last save nothing happens. Without the extra the
            // save always goes to startSaving.
            boolean ifChanged = intent.getBooleanExtra("com.tornetor.naturesounds.extra.ONLY_IF_CHANGED", false);
            if (!ifChanged || hasUnsavedChanges())
            {
                saveCache(f);
            }
        }

        // LOAD_CACHE means that an explicit request has been made to load the cache
        else if (action.equals("com.tornetor.naturesounds.AudioCache.action.LOAD_CACHE"))
        {
            // Same fallback as SAVE_CACHE. The loader receiver activates the result only if this
            // filename equals currentFilename.
            String f = intent.getStringExtra("com.tornetor.naturesounds.extra.FILENAME");
            if ((f == null || f.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                f = currentFilename;
            }

            loadCache(f);
        }

        // SET_ITEM is accepted but does nothing
        else if (action.equals("com.tornetor.naturesounds.AudioCache.action.SET_ITEM"))
        {
        }

        else if (action.equals("com.tornetor.naturesounds.AudioCache.action.DOWNLOAD"))
        {
            // The DOWNLOAD extras map one to one onto the startDownload parameters. Missing
            // booleans default to false, and a missing URI makes startDownload return false.
            final String uri = intent.getStringExtra("com.tornetor.naturesounds.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.tornetor.naturesounds.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.tornetor.naturesounds.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.tornetor.naturesounds.extra.AUTOPLAY_INTENT");
            startDownload(uri, overwrite, autoplay, autoplayIntent);
        }

        else if (action.equals("com.tornetor.naturesounds.AudioCache.action.DELETE"))
        {
            // deleteItem does nothing for a missing URI or an item not flagged as downloaded.
            final String uri = intent.getStringExtra("com.tornetor.naturesounds.extra.FROM_URI");
            deleteItem(uri);
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are waiting.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }


    /**
     * Makes filename the active cache. When nothing is registered under that name, a fresh map is
     * created, registered and loaded in the background. Otherwise the registered map gets this
     * service's listeners and becomes active.
     */
    final void activateCache(String filename, boolean copyActiveOriginal)
    {
        // getCacheMap returns null for an empty filename as well, and registerCache and loadCache
        // below both ignore an empty name.
        AudioCacheMap map = getCacheMap(filename);
        if (map == null)
        {
            cacheMap = new AudioCacheMap(defaultCacheSize(), evictionListener);
            cacheMap.statusListener = cacheStatusListener;
            registerCache(filename, cacheMap);
            loadCache(filename);
        }
        else
        {
            // The registered map may have been created elsewhere or detached in onDestroy, so both
            // listeners are attached again before it becomes active.
            map.removalListener = evictionListener;
            map.statusListener = cacheStatusListener;
            // The previous map is passed to map.copy only when asked, when there is a previous
            // map, and when it is a different object. The identity check keeps a map from being
            // copied into itself.
            if (copyActiveOriginal && cacheMap != null && map != cacheMap)
            {
                map.copy(cacheMap);
            }
            cacheMap = map;
        }

        // Set last in both branches. The loader receiver compares against currentFilename, so a
        // load started above is activated when its result arrives.
        currentFilename = filename;
    }

    /**
     * Starts AudioCacheLoader for filename unless that same file is already loading. Empty or null
     * names are ignored. The result comes back to AudioCacheLoaderReceiver.
     */
    final void loadCache(String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            // For example, two LOAD_CACHE intents for "a.cache" in a row start one load; the guard
            // is cleared only by a result for that file.
            if (!filename.equals(loadingFilename))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.tornetor.naturesounds.extra.FILENAME", filename);
                // Set before the service is started, so a second call during this one is already
                // blocked.
                loadingFilename = filename;

                startService(intent);

                // clear if loading now: no longer queued
                if (filename.equals(queuedFilename))
                {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * True when the last status change or load is newer than the last confirmed save. For example,
     * a change at 2000 ms and a save at 1500 ms give true.
     */
    private boolean hasUnsavedChanges()
    {
        // Only a SAVED result for the file being saved advances lastSaveTime, so a cancelled or
        // failed save leaves the changes marked as unsaved.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Saves the active map to currentFilename, but only when it changed since the last successful
     * save.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Saves the active map under filename without checking for changes, which lets SAVE_CACHE
     * write the map under another name.
     */
    final void saveCache(String filename)
    {
        startSaving(filename, cacheMap);
    }

    /**
     * Starts AudioCacheSaver for filename unless a save of that file is already in flight. Empty
     * names and a null map are ignored.
     */
    private void startSaving(String filename, AudioCacheMap mapToSave)
    {
        if (filename != null && filename.length() > 0 && mapToSave != null)
        {
            if (!filename.equals(savingFilename))
            {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                // Registered first, so that getCacheMap(filename) returns this map while the save
                // runs.
                registerCache(filename, mapToSave);

                saveIntent.putExtra("com.tornetor.naturesounds.extra.FILENAME", filename);
                savingFilename = filename;
                // Started as a foreground service, which on Android O and later allows starting it
                // while the app is in the background.
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }


    /**
     * Adds a URI to the pending set, creating the set on first use. Adding a URI already present
     * changes nothing.
     */
    private void addPending(String uri)
    {
        if (pendingUrls == null)
        {
            // The support library ArraySet is used; it is not synchronized, so it is only touched
            // from this service's calls and receivers.
            pendingUrls = new android.support.v4.util.ArraySet<>();
        }
        pendingUrls.add(uri);
    }

    /**
     * Reports whether this service is waiting on a download of uri. A null URI or a null set gives
     * false.
     */
    final boolean isPending(String uri)
    {
        return pendingUrls != null && uri != null && pendingUrls.contains(uri);
    }


    /**
     * Builds the download notification builder once and reuses it. Because it is shared, each
     * caller sets the content text it needs before building.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            String channel = "audio_cache";
            // Uses the same "audio_cache" channel id that onCreate registers on Android O and
            // later.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channel)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }


    /**
     * These setters and the getters below pass straight to the active map. With no map, as after
     * onDestroy, the setters do nothing and the getters return "", false or CacheItem.empty().
     */
    public final void setItemValue(String uri, int value)
    {
        if (cacheMap != null)
        {
            cacheMap.setItemValue(uri, value);
        }
    }

    public final void setItemValue(String uri, int value, CacheItem.Status status)
    {
        if (cacheMap != null)
        {
            cacheMap.setItemValue(uri, value, status);
        }
    }

    public final void setItemState(String uri, CacheItem.Status status)
    {
        if (cacheMap != null)
        {
            cacheMap.setItemState(uri, status);
        }
    }

    public final void setItemFlag(String uri, boolean flag)
    {
        if (cacheMap != null)
        {
            cacheMap.setItemFlag(uri, flag);
        }
    }

    public final String getCacheDirectory()
    {
        if (cacheMap != null)
        {
            return cacheMap.getDirectory();
        }
        return "";
    }

    public final CacheItem getItem(String uri)
    {
        if (cacheMap != null)
        {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean containsItem(String uri)
    {
        if (cacheMap != null)
        {
            return cacheMap.containsItem(uri);
        }
        return false;
    }

    public final boolean isItemFlagged(String uri)
    {
        if (cacheMap != null)
        {
            return cacheMap.isItemFlagged(uri);
        }
        return false;
    }

    public final String getItemPath(String uri)
    {
        if (cacheMap != null)
        {
            return cacheMap.getItemPath(uri);
        }
        return "";
    }

    public final String getItemFilename(String uri)
    {
        if (cacheMap != null)
        {
            return cacheMap.getItemFilename(uri);
        }
        return "";
    }

    /**
     * Plain download without overwrite or autoplay.
     */
    public final boolean startDownload(String uri)
    {
        return startDownload(uri, false, false, null);
    }

    /**
     * Queues a download of uri with FileDownloader,
     * unless it is already pending or (without overwrite) already in the cache
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A URI already pending returns true without a second request, so repeated DOWNLOAD
        // intents for it neither add to activeDownloads nor start another FileDownloader.
        if (isPending(uri))
        {
            return true;
        }

        if (cacheMap != null && uri != null && uri.length() > 0)
        {
            // Without overwrite, a flagged item whose file is still on disk is not fetched again:
            // it is set READY and ALREADY_IN_CACHE is broadcast. A flagged item whose file is gone
            // falls through and downloads again.
            if (!overwrite && cacheMap.isItemFlagged(uri))
            {
                String path = cacheMap.getItemPath(uri);
                if (new File(path).exists())
                {
                    cacheMap.setItemState(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }

            // Unwritable storage, a null or empty URI or a missing map all make the method return
            // false with no state change.
            if (StorageUtils.isWritable())
            {
                cacheMap.setItemState(uri, CacheItem.Status.QUEUED);
                // The cache directory is created if needed, and mkdirs does nothing when it
                // already exists.
                new File(cacheMap.getDirectory()).mkdirs();
                // The path is stored on the item before the intent is built, and the intent then
                // reads it back from the map.
                String path = cacheMap.makeItemPath(uri);
                cacheMap.setItemPath(uri, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.tornetor.naturesounds.extra.FROM_URI", uri);
                intent.putExtra("com.tornetor.naturesounds.extra.TO_PATH", cacheMap.getItemPath(uri));
                intent.putExtra("com.tornetor.naturesounds.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.tornetor.naturesounds.extra.AUTOPLAY", autoplay);
                // Records which cache the download belongs to. FileDownloaderReceiver compares it
                // with currentFilename when results arrive, so a download that finishes after a
                // cache switch goes to AudioCacheUpdater.
                intent.putExtra("com.tornetor.naturesounds.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.tornetor.naturesounds.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                {
                    intent.putExtra("com.tornetor.naturesounds.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.tornetor.naturesounds.extra.OVERWRITE", false);

                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                // FileDownloader receives a list of MIME types to reject; "text/html" is the only
                // entry.
                intent.putStringArrayListExtra("com.tornetor.naturesounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                // The foreground notification is started, and activeDownloads raised, before the
                // downloader is started. A result then cannot arrive before the count that it
                // lowers.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);
                // Added last. Repeated calls are blocked by the isPending check at the top.
                addPending(uri);
                return true;
            }
        }
        // A false return means no download was requested.
        return false;
    }

    /**
     * Deletes the downloaded file of uri (if any) and resets the item to READY
     */
    public final boolean deleteItem(final String uri)
    {
        // Only items flagged as downloaded can be deleted, and only on writable storage. Any other
        // case returns false and changes nothing.
        if (cacheMap != null && uri != null && uri.length() > 0 && StorageUtils.isWritable() && cacheMap.isItemFlagged(uri))
        {
            final String path = cacheMap.getItemPath(uri);
            // A flagged item with an empty path returns true but is left as it is.
            if (path != null && path.length() > 0)
            {
                if (new File(path).exists())
                {
                    // The file is deleted off the main thread. The item is reset and DELETED
                    // broadcast only in the callback, after the file is actually gone.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                    {
                        @Override
                        public final void onDeleted(final boolean deleted)
                        {
                            if (deleted)
                            {
                                cacheMap.setItemFlag(uri, false);
                                cacheMap.setItemState(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, path);
                            }
                            else
                            {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                }
                else
                {
                    // When the file is already missing, the item is reset at once and no DELETED
                    // broadcast is sent.
                    cacheMap.setItemFlag(uri, false);
                    cacheMap.setItemState(uri, CacheItem.Status.READY);
                }
            }
            // True means the request was accepted, not that the file has been deleted. The outcome
            // of an asynchronous delete arrives later as DELETED or ERROR.
            return true;
        }
        return false;
    }


    /**
     * This helper and the ones below send local broadcasts with CATEGORY_DEFAULT; clients tell
     * them apart by action. Download-related ones carry FROM_URI and TO_PATH, and cache-file ones
     * carry FILENAME.
     */
    private void broadcastAlreadyInCache(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.tornetor.naturesounds.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tornetor.naturesounds.extra.FROM_URI", uri);
        intent.putExtra("com.tornetor.naturesounds.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.tornetor.naturesounds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tornetor.naturesounds.extra.FROM_URI", uri);
        intent.putExtra("com.tornetor.naturesounds.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.tornetor.naturesounds.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tornetor.naturesounds.extra.FROM_URI", uri);
        intent.putExtra("com.tornetor.naturesounds.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error with an empty FILE extra and no message, used when no detail is available.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.tornetor.naturesounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tornetor.naturesounds.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error with a message. FILE holds the URI or key the error concerns, not necessarily a cache
     * filename.
     */
    final void broadcastErrorMessage(String file, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.tornetor.naturesounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tornetor.naturesounds.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.tornetor.naturesounds.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells clients a cache file has been loaded or merged and the active map is ready to read.
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.tornetor.naturesounds.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tornetor.naturesounds.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for a cancelled save or load, but only for the file that the matching guard field was
     * waiting on.
     */
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.tornetor.naturesounds.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tornetor.naturesounds.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles results from AudioCacheUpdater, which stores a finished download into a cache that
     * was not active. It fires autoplay, settles the download count for URIs this service was
     * waiting on, and sends DOWNLOADED on success.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent data)
        {
            final String action = data.getAction();

            // SAVED, CANCELLED and ERROR share the bookkeeping below; only SAVED triggers autoplay
            // and the DOWNLOADED broadcast.
            if ("com.tornetor.naturesounds.AudioCacheUpdater.broadcast.SAVED".equals(action) || "com.tornetor.naturesounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action) || "com.tornetor.naturesounds.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // SAVED here means the updater stored the item in its target cache file.
                boolean saved = "com.tornetor.naturesounds.AudioCacheUpdater.broadcast.SAVED".equals(action);
                String uri = data.getStringExtra("com.tornetor.naturesounds.extra.KEY");
                // A result without a KEY extra is dropped without touching the download count.
                if (uri != null && uri.length() > 0)
                {
                    String path = data.getStringExtra("com.tornetor.naturesounds.extra.PATH");

                    if (saved)
                    {
                        boolean autoplay = data.getBooleanExtra("com.tornetor.naturesounds.extra.AUTOPLAY", false);
                        // The PendingIntent only arrives here if FileDownloader sent it back in
                        // its DOWNLOADED extras, which FileDownloaderReceiver copies into the
                        // updater request.
                        if (autoplay)
                        {
                            final PendingIntent pendingIntent = data.getParcelableExtra("com.tornetor.naturesounds.extra.AUTOPLAY_INTENT");

                            if (pendingIntent != null)
                            {
                                try
                                {
                                    // A PendingIntent cancelled by its creator throws
                                    // CanceledException, and autoplay is then skipped without any
                                    // broadcast.
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException pe)
                                {
                                    // do nothing here
                                }
                            }
                        }
                    }

                    // was this the URI that was actually intended to be downloaded?
                    if (isPending(uri))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }

                        // can't just reflect the broadcast, need activeDownloads check below
                        if (saved)
                        {
                            broadcastDownloaded(uri, path);
                        }

                        // we also stop foreground service, and trigger a save
                        // if and when the number of active downloads are gone
                        activeDownloads--;
                        // For example, two downloads give a count of 2. This result lowers it to 1
                        // and the notification stays; the next counted result reaches 0, saves if
                        // changed and removes the notification.
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                    // but if this uri was not pending
                    // go ahead and reflect the downloaded status
                    else
                    {
                        // we don't lower activeDownloads here
                        // and we don't trigger any save here
                        if (saved)
                        {
                            broadcastDownloaded(uri, path);
                        }
                    }
                }
            }
        }
    }

    /**
     * Responds to "finished" downloads to map files
     * Broadcast as needed
     * After last file, triggers a save
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Handles FileDownloader broadcasts. DOWNLOADING, DOWNLOADED, CANCELLED and ERROR update
         * item status and the download count, and PROGRESS refreshes the notification. A result is
         * applied to the active map when it belongs to the active cache file or the map already
         * holds the URI.
         */
        @Override
        public void onReceive(Context context, Intent data)
        {
            final String action = data.getAction();

            // The cache filename that startDownload put into the request, sent back by the
            // downloader.
            final String filename = data.getStringExtra("com.tornetor.naturesounds.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing or the active cache has changed since the download
            // began.
            final boolean isCurrent = ((filename != null) && filename.equals(currentFilename));

            if ("com.tornetor.naturesounds.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String uri = data.getStringExtra("com.tornetor.naturesounds.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    // DOWNLOADING is tested with its own if, not else-if, but it cannot also match
                    // the DOWNLOADED test below.
                    if (isCurrent || cacheMap.containsItem(uri))
                    {
                        final String path = data.getStringExtra("com.tornetor.naturesounds.extra.TO_PATH");
                        cacheMap.setItemState(uri, CacheItem.Status.DOWNLOADING);
                        // A download reported as running becomes pending even if this service did
                        // not start it. Its later result then counts down activeDownloads.
                        addPending(uri);

                        Intent intent = new Intent();
                        intent.setAction("com.tornetor.naturesounds.AudioCache.broadcast.DOWNLOADING");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.tornetor.naturesounds.extra.FROM_URI", uri);
                        intent.putExtra("com.tornetor.naturesounds.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(intent);
                    }
                }
            }

            if ("com.tornetor.naturesounds.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String uri = data.getStringExtra("com.tornetor.naturesounds.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    // Items are updated here when they belong to the active cache or the active
                    // map holds the URI. Forwarding to the updater further down depends only on
                    // isCurrent, so both can happen for one result.
                    if (isCurrent || cacheMap.containsItem(uri))
                    {
                        final String path = data.getStringExtra("com.tornetor.naturesounds.extra.TO_PATH");
                        // The flag marks the item as having a file on disk. startDownload and
                        // deleteItem test it before acting.
                        cacheMap.setItemFlag(uri, true);
                        cacheMap.setItemState(uri, CacheItem.Status.DOWNLOADED);

                        // always trigger autoplay, pendingIntent was stored
                        boolean autoplay = data.getBooleanExtra("com.tornetor.naturesounds.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            final PendingIntent pendingIntent = data.getParcelableExtra("com.tornetor.naturesounds.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null)
                            {
                                try
                                {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException pe)
                                {
                                    // do nothing here
                                }
                            }
                        }

                        // need to decrement if we're the foreground cache
                        // or if we're in the pendingUrls
                        boolean shouldCountDown = isCurrent || isPending(uri);

                        // shouldCountDown was computed above, before the URI leaves the pending
                        // set, because isPending is false after removal.
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(uri, path);

                        // A download that is neither for the active cache nor pending still
                        // broadcasts DOWNLOADED but leaves activeDownloads unchanged.
                        if (shouldCountDown)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // if the item is in the foreground cache
                    // then we have updated it (above) already
                    // otherwise let AudioCacheUpdater update the target cache file
                    if (!isCurrent)
                    {
                        // we must get the filename of the intended target
                        final String path = data.getStringExtra("com.tornetor.naturesounds.extra.TO_PATH");
                        // The download belongs to another cache file. With both its filename and
                        // the path known, AudioCacheUpdater is started to record it there; with
                        // either missing, nothing is forwarded.
                        if (filename != null && filename.length() > 0)
                        {
                            if (path != null && path.length() > 0)
                            {
                                Intent i = new Intent("com.tornetor.naturesounds.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                                // Copy data's extras. The original extras go in first, so
                                // the explicit filename, key and path below win on any clash.
                                i.putExtras(data.getExtras());

                                i.putExtra("com.tornetor.naturesounds.extra.AUDIO_CACHE_FILENAME", filename);
                                i.putExtra("com.tornetor.naturesounds.extra.KEY", uri);
                                i.putExtra("com.tornetor.naturesounds.extra.PATH", path);

                                ContextCompat.startForegroundService(AudioCacheService.this, i);
                            }
                        }
                    }
                }
            }

            else if ("com.tornetor.naturesounds.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String uri = data.getStringExtra("com.tornetor.naturesounds.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    // Progress updates only the notification and sends no broadcast to clients.
                    if (isCurrent || cacheMap.containsItem(uri))
                    {
                        // no need to broadcast progress at this time
                        final long progress = data.getLongExtra("com.tornetor.naturesounds.extra.PROGRESS_BYTES", 0);
                        final long total = data.getLongExtra("com.tornetor.naturesounds.extra.TOTAL_BYTES", 0);
                        String to = data.getStringExtra("com.tornetor.naturesounds.extra.TO_PATH");
                        String text = "";
                        if (to != null)
                        {
                            // show only the file name of the target path
                            text = to;
                            // Takes the part after the last separator, for example
                            // "/cache/audio/rain.mp3" becomes "rain.mp3". Backslash is tried only
                            // when there is no forward slash, and a path with neither is shown
                            // whole.
                            int p = text.lastIndexOf('/');
                            if (p < 0)
                            {
                                p = text.lastIndexOf('\\');
                            }
                            if (p >= 0)
                            {
                                text = text.substring(p + 1);
                            }
                        }

                        // The long byte counts are narrowed to int, because setProgress takes int
                        // arguments.
                        final Notification notification = getNotificationBuilder()
                                .setContentText(text)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        // Same id as startForeground, so this replaces the foreground notification
                        // rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            else if ("com.tornetor.naturesounds.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String uri = data.getStringExtra("com.tornetor.naturesounds.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (isCurrent || cacheMap.containsItem(uri))
                    {
                        // The cancelled state is set for any matching item, but the URI leaves the
                        // pending set only when the download is counted.
                        cacheMap.setItemState(uri, CacheItem.Status.CANCELLED);

                        // need to decrement if we're the foreground cache
                        // or if we're in the pendingUrls
                        boolean shouldCountDown = isCurrent || isPending(uri);
                        // Same counting rule as DOWNLOADED: only downloads of the active cache or
                        // pending URIs lower activeDownloads.
                        if (shouldCountDown)
                        {
                            if (pendingUrls != null)
                            {
                                pendingUrls.remove(uri);
                                if (pendingUrls.isEmpty())
                                {
                                    pendingUrls = null;
                                }
                            }

                            // no need to broadcast cancellation at this time
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            else if ("com.tornetor.naturesounds.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String uri = data.getStringExtra("com.tornetor.naturesounds.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (isCurrent || cacheMap.containsItem(uri))
                    {
                        cacheMap.setItemState(uri, CacheItem.Status.ERROR);

                        // broadcast error message
                        String message = data.getStringExtra("com.tornetor.naturesounds.extra.ERROR_MESSAGE");

                        // A non-empty message from the downloader goes out with the URI as FILE.
                        // Otherwise the generic error with an empty FILE is sent.
                        if (message != null && message.length() > 0)
                        {
                            Intent intent = new Intent();
                            intent.setAction("com.tornetor.naturesounds.AudioCache.broadcast.ERROR");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.tornetor.naturesounds.extra.ERROR_MESSAGE", message);
                            intent.putExtra("com.tornetor.naturesounds.extra.FILE", uri);
                            broadcastManager.sendBroadcast(intent);
                        }
                        else
                        {
                            broadcastError();
                        }

                        // need to decrement if we're the foreground cache
                        // or if we're in the pendingUrls
                        boolean shouldCountDown = isCurrent || isPending(uri);
                        if (shouldCountDown)
                        {
                            if (pendingUrls != null)
                            {
                                pendingUrls.remove(uri);
                                if (pendingUrls.isEmpty())
                                {
                                    pendingUrls = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Handles AudioCacheSaver results for the file in savingFilename and ignores results for any
     * other file. Each outcome clears the save guard and then loads queuedFilename if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent data)
        {
            final String action = data.getAction();
            String fn;

            if ("com.tornetor.naturesounds.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                fn = data.getStringExtra("com.tornetor.naturesounds.extra.FILENAME");
                // Matching savingFilename drops results for saves this service is no longer
                // waiting on, such as those left over from before onCreate reset the guard.
                if (fn != null && fn.equals(savingFilename))
                {
                    // Advancing lastSaveTime makes hasUnsavedChanges false until the next status
                    // change or load.
                    lastSaveTime = System.currentTimeMillis();

                    Intent intent = new Intent();
                    intent.setAction("com.tornetor.naturesounds.AudioCache.broadcast.SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.tornetor.naturesounds.extra.FILENAME", fn);
                    broadcastManager.sendBroadcast(intent);

                    // Cleared before the queued load, so a later save of the same file is allowed
                    // again.
                    savingFilename = "";

                    // check if we have a queuedFilename
                    // if so load it now
                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            else if ("com.tornetor.naturesounds.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                fn = data.getStringExtra("com.tornetor.naturesounds.extra.FILENAME");
                // A cancelled save leaves lastSaveTime unchanged, so the changes still count as
                // unsaved and saveIfChanged will try again.
                if (fn != null && fn.equals(savingFilename))
                {
                    broadcastCancelled(fn);
                    savingFilename = "";

                    // check if we have a queuedFilename
                    // if so load it now
                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            else if ("com.tornetor.naturesounds.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                fn = data.getStringExtra("com.tornetor.naturesounds.extra.FILENAME");
                // A failed save is reported with the generic error, and its filename is not
                // included.
                if (fn != null && fn.equals(savingFilename))
                {
                    broadcastError();
                    savingFilename = "";

                    // check if we have a queuedFilename
                    // if so load it now
                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }


    /**
     * Decides what to do once a load operation has completed
     * For our current file, activate the loaded map and broadcast that the cache is loaded
     * For a merge request, merge the loaded map into the active one, delete its file and mark it not found
     * Broadcast cancelled and errors as needed
     * **/
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        /**
         * Handles AudioCacheLoader results. A LOADED result for a merge request folds the loaded
         * map into the active one and removes the source file. A plain LOADED result activates the
         * map only when it is for currentFilename. CANCELLED, FILE_NOT_FOUND and ERROR are
         * reported only for the load in loadingFilename.
         */
        @Override
        public void onReceive(Context context, Intent data)
        {
            final String action = data.getAction();
            String filename;

            if ("com.tornetor.naturesounds.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                filename = data.getStringExtra("com.tornetor.naturesounds.extra.FILENAME");

                if (filename != null && filename.length() > 0)
                {
                    // A MERGE_AND_DELETE request is set by whoever starts the loader. loadCache
                    // here never sets it.
                    if (data.getBooleanExtra("com.tornetor.naturesounds.extra.MERGE_AND_DELETE", false))
                    {
                        // merging the current file into itself is ignored
                        if (!filename.equals(currentFilename))
                        {
                            // merge the loaded map into the active one
                            // and register it under the current filename
                            AudioCacheMap map = getCacheMap(filename);
                            // Nothing happens unless a map is registered under the loaded
                            // filename.
                            if (map != null)
                            {
                                map.removalListener = evictionListener;
                                map.statusListener = cacheStatusListener;
                                // The active map is passed to map.copy, and the loaded map then
                                // becomes the active one. The identity check keeps a map from
                                // being copied into itself.
                                if (map != cacheMap && cacheMap != null)
                                {
                                    map.copy(cacheMap);
                                }
                                cacheMap = map;
                                // The merged map takes over the active filename. If
                                // currentFilename is empty, registerCache ignores the call.
                                registerCache(currentFilename, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File f = getFileStreamPath(filename);
                                final String file = f.getAbsolutePath();

                                if (f.exists())
                                {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                    {
                                        @Override
                                        public final void onDeleted(final boolean deleted)
                                        {
                                            // note that success of deletion is irrelevant
                                        }
                                    });
                                    task.execute(file);
                                }

                                // The source is marked not found whether or not the file existed
                                // or its delete succeeds.
                                markNotFound(AudioCacheService.this, filename);

                                // drop the merged map from the registry
                                if (filename != null && filename.length() > 0 && cacheRegistry != null)
                                {
                                    cacheRegistry.remove(filename);
                                }

                                // set lastChanged to now in order to guarantee future save
                                lastChangeTime = System.currentTimeMillis();

                                // broadcast loaded now to let clients know everything is ready
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else
                    {
                        // A plain LOADED for any file other than currentFilename changes nothing
                        // here, and loadingFilename keeps its value.
                        if (filename.equals(currentFilename))
                        {
                            // activateCache picks up the map registered under this filename and
                            // passes the previous active map to its copy method.
                            activateCache(filename, true);

                            // clear if loading now: no longer queued
                            if (filename.equals(queuedFilename))
                            {
                                queuedFilename = "";
                            }

                            // set lastChanged to now in order to guarantee future save
                            lastChangeTime = System.currentTimeMillis();

                            // broadcast loaded now to let clients know everything is ready
                            broadcastLoaded(filename);

                            // Cleared last, after activation and the broadcast, so loadCache for
                            // this file is blocked until the load has been handled.
                            loadingFilename = "";
                        }
                    }
                }
            }

            else if ("com.tornetor.naturesounds.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                filename = data.getStringExtra("com.tornetor.naturesounds.extra.FILENAME");

                // A cancel for a file other than loadingFilename is ignored, which also covers
                // merge requests that this service did not start.
                if (filename != null && filename.equals(loadingFilename))
                {
                    // only broadcast when it's a cancel of an actual loadCache call
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            else if ("com.tornetor.naturesounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                filename = data.getStringExtra("com.tornetor.naturesounds.extra.FILENAME");
                // A missing source for a merge is only recorded in SharedPreferences; no broadcast
                // is sent and loadingFilename is left alone.
                if (data.getBooleanExtra("com.tornetor.naturesounds.extra.MERGE_AND_DELETE", false))
                {
                    // record that nothing is to be expected from this file
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    // only broadcast when it's a notFound of an actual loadCache call
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            else if ("com.tornetor.naturesounds.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                filename = data.getStringExtra("com.tornetor.naturesounds.extra.FILENAME");
                // For merge requests the error is dropped, and loadingFilename and clients are
                // left untouched.
                if (data.getBooleanExtra("com.tornetor.naturesounds.extra.MERGE_AND_DELETE", false))
                {
                    // errors of merge requests are ignored
                }
                else
                {
                    // only broadcast when it's an error on an actual loadCache call
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
}
