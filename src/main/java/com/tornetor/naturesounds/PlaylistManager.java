package com.tornetor.naturesounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading/saving playlists and expanding them into
 * fully filled-in objects that can be used to interact with users (or update the
 * state of a service).
 * <p/>
 * Some operations (loading/expanding of available playlists, saving of new playlists)
 * should be done asynchronously outside the UI thread.
 */
public class PlaylistManager extends IntentService {
    /**
     * Each action constant starts with getPackagePrefix(); the intent must also target this class,
     * as createLoadIntent does.
     */
    public static final String ACTION_EXPAND = "com.tornetor.naturesounds.Audioplayer_1587108298_431ae2ccf2.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.tornetor.naturesounds.Audioplayer_1587108298_431ae2ccf2.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.tornetor.naturesounds.Audioplayer_1587108298_431ae2ccf2.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.tornetor.naturesounds.Audioplayer_1587108298_431ae2ccf2.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions share the same prefix. Receivers must register with LocalBroadcastManager,
     * because every broadcast here goes through it.
     */
    public static final String ERROR_BROADCAST = "com.tornetor.naturesounds.Audioplayer_1587108298_431ae2ccf2.PlaylistManager.broadcast.ERROR";
    public static final String PLAYLIST_EXPANDED_BROADCAST = "com.tornetor.naturesounds.Audioplayer_1587108298_431ae2ccf2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_LOADED_BROADCAST = "com.tornetor.naturesounds.Audioplayer_1587108298_431ae2ccf2.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.tornetor.naturesounds.Audioplayer_1587108298_431ae2ccf2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED_BROADCAST = "com.tornetor.naturesounds.Audioplayer_1587108298_431ae2ccf2.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // For extra data in the intent that starts this service:
    public static final String EXTRA_FILENAME = "com.tornetor.naturesounds.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.tornetor.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.tornetor.naturesounds.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.tornetor.naturesounds.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tornetor.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.tornetor.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.tornetor.naturesounds.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.tornetor.naturesounds.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tornetor.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFERENCES_NAME = "com.tornetor.naturesounds.Audioplayer_1587108298_431ae2ccf2.PlaylistManager";
    private static final String STATUS_PREFERENCE_NAME = "STATUS";
    /**
     * Computed in int arithmetic: 24 * 60 * 60 * 1000 = 86,400,000, well below Integer.MAX_VALUE.
     */
    private static final long ONE_DAY_MILLISECS = 1 * 24 * 60 * 60 * 1000;

    /**
     * Static, so the playlist outlives each service instance. IntentService stops itself once its
     * queue is empty, and the next intent creates a new instance.
     */
    private static Playlist currentPlaylist;

    /**
     * These volatile fields are written on the worker thread and read or changed from the main
     * thread in onStartCommand and onDestroy.
     */
    private volatile Playlist.FileHandler loader;
    private volatile Playlist.Builder expander;
    private volatile boolean cancelled;
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Creates an intent that can be sent to this service to load a playlist into memory
     * from file (containing playlist and audio track metadata).
     *
     * @param context  A context to create the intent with.
     * @param fileName The name of the file to load from.
     * @return The intent that can be sent to this service to load a playlist from file.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // 0 turns the age check off. Without this extra, onHandleIntent falls back to
        // ONE_DAY_MILLISECS.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // Playlist is never too old
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or marked FAILED. A
     * cancelled or FAILED load returns without an exception and leaves the status as the caller
     * set it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist result = null;
        PlaylistManagerStatus failureStatus = null;
        loader = new Playlist.FileHandler();
        try {
            long startMillisecs = System.currentTimeMillis();
            loader.load(this, fileName);
            if ((!loader.isCancelled()) && !(loader.state == Playlist.FileHandler.State.FAILED)) {
                long ageMillisecs = startMillisecs - loader.timestamp;
                // A non-positive limit accepts any age. A negative age, meaning a file
                // timestamp later than now, counts as stale. Example: limit 86,400,000 and a
                // file saved two days ago gives an age of 172,800,000, which sets STALE.
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    failureStatus = PlaylistManagerStatus.STALE;
                } else {
                    result = new Playlist(loader, this);
                    setStatus(PlaylistManagerStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            }
        } catch (FileNotFoundException fnfe) {
            failureStatus = PlaylistManagerStatus.NOT_FOUND;
        } catch (IOException ioe) {
            failureStatus = PlaylistManagerStatus.ERROR_LOADING;
            ioe.printStackTrace();
        }
        if (failureStatus != null) {
            setStatus(failureStatus);
        }
        return result;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a constant name. Renaming
     * a PlaylistManagerStatus constant breaks statuses already saved under the old name.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper ctx) {
        PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences pref = ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ((pref != null) && pref.contains(STATUS_PREFERENCE_NAME)) {
            String name = pref.getString(STATUS_PREFERENCE_NAME, PlaylistManagerStatus.UNKNOWN.name());
            result = PlaylistManagerStatus.valueOf(name);
        }
        return result;
    }

    /**
     * Gets the constant string representing the package and playlist manager names.
     *
     * @return The constant string representing the package and playlist manager names.
     */
    public static String getPackagePrefix() {
        return "com.tornetor.naturesounds.Audioplayer_1587108298_431ae2ccf2.PlaylistManager.";
    }

    /**
     * Sets the currently loaded/expanded or scheduled to be loaded playlist.
     *
     * @param currentPlaylist The newly loaded playlist or playlist scheduled to be loaded.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty name ends in ERROR_SAVING plus an error broadcast, the
     * same as an IOException. Only a completed save returns early with SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistManagerStatus.SAVING);
            loader = new Playlist.FileHandler(playlist);
            try {
                loader.save(this, fileName);
                setStatus(PlaylistManagerStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The status is persisted so the static readStatus checks can see it from any context.
     * commit() writes synchronously, so a read that follows this call sees the new value.
     */
    private void setStatus(PlaylistManagerStatus newStatus) {
        status = newStatus;
        writeStatusPref(STATUS_PREFERENCE_NAME, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent2Broadcast = new Intent();
        intent2Broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
        intent2Broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intent2Broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent2Broadcast);
    }

    private void writeStatusPref(String name, PlaylistManagerStatus status2Write) {
        SharedPreferences pref = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(name, status2Write.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must call setStatus before this method.
     */
    private void broadcastError(String fileName, String playlistUUID) {
        Intent intent2Broadcast = new Intent();
        intent2Broadcast.setAction(ERROR_BROADCAST);
        intent2Broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intent2Broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent2Broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistUUID != null) {
            intent2Broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistUUID);
        }
        broadcaster.sendBroadcast(intent2Broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Gets a value indicating whether the status of the playlist manager is currently EXPANDING.
     *
     * @param ctx A context wrapper used to read the current status of the playlist manager.
     * @return true if the status of the playlist manager is currently EXPANDING; false otherwise.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistManagerStatus.EXPANDING);
    }

    /**
     * Gets a value indicating whether the status of the playlist manager is currently either LOADING or EXPANDING.
     *
     * @param ctx A context wrapper used to read the current status of the playlist manager.
     * @return true if the status of the playlist manager is currently either LOADING or EXPANDING; false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistManagerStatus curStatus = readStatus(ctx);
        return (curStatus == PlaylistManagerStatus.LOADING || curStatus == PlaylistManagerStatus.EXPANDING);
    }

    /**
     * Gets a value indicating whether the status of the playlist manager is currently either SAVING or EXPANDING.
     *
     * @param ctx A context wrapper used to read the current status of the playlist manager.
     * @return true if the status of the playlist manager is currently either SAVING or EXPANDING; false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistManagerStatus curStatus = readStatus(ctx);
        return (curStatus == PlaylistManagerStatus.SAVING || curStatus == PlaylistManagerStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running when the service is destroyed. Only a pending or
        // running load is marked cancelled.
        if (status != PlaylistManagerStatus.SAVING) {
            if (loader != null
                    &&
                    (
                            (loader.state == Playlist.FileHandler.State.PENDING) ||
                                    (loader.state == Playlist.FileHandler.State.RUNNING)
                    ))
                loader.state = Playlist.FileHandler.State.CANCELLED;
        }
        if (expander != null
                &&
                (
                        (expander.state == Playlist.Builder.State.PENDING) ||
                                (expander.state == Playlist.Builder.State.RUNNING)
                ))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with the intent that started the service.
     * When this method returns, IntentService stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistManagerStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A missing age extra means at most one day old.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
            if (fileName != null && !"".equals(fileName)) {
                Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
                // Any cancellation reports CANCELLED_LOADING, even when a playlist was read.
                // cancelled is never reset within this instance.
                if ((!cancelled) && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                    if (newPlaylist != null) {
                        Intent intent2Broadcast = new Intent();
                        intent2Broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
                        intent2Broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist see the new one.
                        currentPlaylist = newPlaylist;
                        intent2Broadcast.putExtra(EXTRA_FILENAME, fileName);
                        intent2Broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(intent2Broadcast);
                        return;
                    } else {
                        Intent intent2Broadcast = new Intent();
                        intent2Broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        intent2Broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // This holds what loadPlaylist set (STALE, NOT_FOUND, ERROR_LOADING), or
                        // LOADING if the load ended without a status change.
                        intent2Broadcast.putExtra(EXTRA_STATUS, status.name());
                        intent2Broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(intent2Broadcast);
                        return;
                    }
                } else {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
            } else {
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistManagerStatus.EXPANDING);
            Playlist currentPlaylist = getCurrentPlaylist();
            if (currentPlaylist != null) {
                String playlistUUID = currentPlaylist.id;
                Playlist newPlaylist = null;
                // All four resource-ID extras are required. A missing one stays 0, which is not a
                // valid resource ID, and getStringArray throws Resources.NotFoundException.
                int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name turns off saving. A null name keeps the flag and reaches
                // savePlaylist, which reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistUUID);
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder reuses the loaded playlist's id and timestamp, so the
                        // expanded playlist keeps its identity. The metadata is copied below.
                        expander = new Playlist.Builder(currentPlaylist.id, currentPlaylist.timestamp);
                        String[] fileNames = res.getStringArray(filesResID);
                        String[] fileTitles = res.getStringArray(titlesResID);
                        String[] fileDescriptions = res.getStringArray(descriptionsResID);
                        String[] trackTypes = res.getStringArray(trackTypesResID);
                        expander.name = currentPlaylist.name;
                        expander.category = currentPlaylist.category;
                        expander.description = currentPlaylist.description;
                        expander.version = currentPlaylist.version;
                        newPlaylist = expander.withTracks(
                                fileNames, fileTitles, fileDescriptions, trackTypes
                        )
                                .build();
                    }
                }
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistUUID);
                    return;
                }
                if (newPlaylist == null) {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistUUID);
                } else {
                    setStatus(PlaylistManagerStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                    Intent intent2Broadcast = new Intent();
                    intent2Broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
                    intent2Broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before broadcasting so receivers read the expanded playlist.
                    PlaylistManager.currentPlaylist = newPlaylist;
                    intent2Broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcaster.sendBroadcast(intent2Broadcast);
                    if (saveAfterExpanding) {
                        // The status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING, and
                        // savePlaylist sends its own broadcast.
                        savePlaylist(newPlaylist, fileName);
                        return;
                    }
                }
            } else {
                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Set before the file name is checked so isSavingOrExpanding reports true at once.
            // savePlaylist sets it again.
            setStatus(PlaylistManagerStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand().
        }
    }

    /**
     * This runs on the main thread as soon as the intent arrives. onHandleIntent runs queued
     * intents one at a time, so a cancel handled there would wait behind the operation it should
     * stop. The cancel intent is still queued and does nothing when it is reached.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                &&
                (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.FileHandler.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
