/*
 * Drives PlaylistManager end to end: each test starts the service with an action intent, waits for
 * the local broadcast that reports a filename, playlist id or status extra, and checks the current
 * playlist and AudioService.playlist. Both playlist references are static and outlive a test, so
 * setUp clears them and registers a fresh recorder before any service starts. Recorded broadcasts
 * pile up for the whole test, so a later wait for the same action has to ask for the next count.
 */
package com.tornetor.naturesounds;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

import static com.tornetor.naturesounds.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final long ONE_DAY = 24 * 60 * 60 * 1000L;

    private Application app;
    private BroadcastRecorder broadcasts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Without this reset, a playlist left over from an earlier test would make the expand and
        // load checks pass or fail by test order.
        setCurrentPlaylist(null);
        AudioService.playlist = null;
        // register replaces the LocalBroadcastManager singleton, so only broadcasts from this
        // test's services are recorded.
        broadcasts = BroadcastRecorder.register(app, ERROR_BROADCAST, PLAYLIST_EXPANDED_BROADCAST,
                PLAYLIST_LOADED_BROADCAST, PLAYLIST_NOT_LOADED_BROADCAST, PLAYLIST_SAVED_BROADCAST);
    }

    /**
     * The timestamp lets the stale-load test backdate a file: two days old against a one-day
     * limit.
     */
    private static Playlist playlist(String id, long timestamp) {
        Playlist.Builder builder = new Playlist.Builder(id, timestamp);
        builder.name = "Evening";
        builder.category = "Relax";
        builder.description = "Calm sounds";
        builder.version = 2;
        // Parallel arrays of length one give a single track whose four fields loadsSavedPlaylist
        // checks one by one.
        return builder.withTracks(new String[]{"rain.ogg"}, new String[]{"Rain"}, new String[]{"Soft rain"},
                new String[]{"loop"}).build();
    }

    /**
     * Writes through FileHandler directly rather than through the service, so the load tests start
     * with a file already on disk.
     */
    private void save(Playlist playlist, String fileName) throws IOException {
        new Playlist.FileHandler(playlist).save(app, fileName);
    }

    private static void start(Intent intent) {
        // Each call builds a new service instance and delivers the intent with start id 1; results
        // arrive only as broadcasts, which await picks up.
        Robolectric.buildService(PlaylistManager.class, intent).create().startCommand(0, 1);
    }

    private static Intent save(String fileName) {
        return new Intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, fileName);
    }

    @Test
    public void savesCurrentPlaylistAndRejectsEmptyName() {
        setCurrentPlaylist(playlist("p1", System.currentTimeMillis()));

        start(save("evening.playlist"));
        assertEquals("evening.playlist", broadcasts.await(PLAYLIST_SAVED_BROADCAST).getStringExtra(EXTRA_FILENAME));
        assertTrue(app.getFileStreamPath("evening.playlist").exists());

        // An empty file name must produce an error broadcast, not a saved broadcast.
        start(save(""));
        assertEquals("ERROR_SAVING", broadcasts.await(ERROR_BROADCAST).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void loadsSavedPlaylist() throws IOException {
        save(playlist("p1", System.currentTimeMillis()), "evening.playlist");

        // createLoadIntent builds the load request for a file name, with no max-age limit set,
        // unlike the stale case below.
        start(createLoadIntent(app, "evening.playlist"));

        Intent loaded = broadcasts.await(PLAYLIST_LOADED_BROADCAST);
        assertEquals("evening.playlist", loaded.getStringExtra(EXTRA_FILENAME));
        assertEquals("p1", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist current = getCurrentPlaylist();
        assertEquals("p1", current.id);
        assertEquals("Evening", current.name);
        assertEquals("Relax", current.category);
        assertEquals("Calm sounds", current.description);
        assertEquals(2, current.version);
        assertEquals(1, current.tracks.size());
        Playlist.Track track = current.tracks.get(0);
        assertEquals("rain.ogg", track.file);
        assertEquals("Rain", track.title);
        assertEquals("Soft rain", track.description);
        assertEquals("loop", track.type);
        // Loading hands the very same object to AudioService, not a copy.
        assertSame(current, AudioService.playlist);
    }

    @Test
    public void staleMissingOrUnreadablePlaylistIsNotLoaded() throws IOException {
        save(playlist("old", System.currentTimeMillis() - 2 * ONE_DAY), "old.playlist");
        // Saved two days ago but allowed to be one day old, so the file exists yet is refused as
        // STALE.
        start(new Intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, "old.playlist").putExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY));
        assertEquals("STALE", broadcasts.await(PLAYLIST_NOT_LOADED_BROADCAST).getStringExtra(EXTRA_STATUS));

        start(createLoadIntent(app, "missing.playlist"));
        // Count 2, because the STALE broadcast is still recorded; the three refusals here arrive
        // as first, second and third of the same action.
        assertEquals("NOT_FOUND", broadcasts.await(PLAYLIST_NOT_LOADED_BROADCAST, 2).getStringExtra(EXTRA_STATUS));

        // A file holding only an id is readable JSON but not a complete playlist, so the load
        // fails with ERROR_LOADING instead of NOT_FOUND.
        StorageUtils.writePrivateFile(app, "bad.playlist", "{\"id\": \"p1\"}");
        start(createLoadIntent(app, "bad.playlist"));
        assertEquals("ERROR_LOADING", broadcasts.await(PLAYLIST_NOT_LOADED_BROADCAST, 3).getStringExtra(EXTRA_STATUS));
        // None of the three refused loads may set a current playlist.
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void expandsCurrentPlaylistFromArraysAndSavesIt() throws IOException {
        // setUp left no current playlist and no array ids are given, so expanding fails with
        // ERROR_EXPANDING.
        start(new Intent(ACTION_EXPAND));
        assertEquals("ERROR_EXPANDING", broadcasts.await(ERROR_BROADCAST).getStringExtra(EXTRA_STATUS));

        setCurrentPlaylist(playlist("p1", 1000L));
        // Four parallel resource arrays supply the tracks; the save flag and file name make the
        // service save the result after expanding.
        start(new Intent(ACTION_EXPAND)
                .putExtra(EXTRA_FILES_RES_ID, R.array.sound_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.sound_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.sound_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.sound_track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(EXTRA_FILENAME, "expanded.playlist"));

        assertEquals("p1", broadcasts.await(PLAYLIST_EXPANDED_BROADCAST).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist expanded = getCurrentPlaylist();
        assertEquals("Evening", expanded.name);
        assertEquals("Relax", expanded.category);
        Resources res = app.getResources();
        String[] files = res.getStringArray(R.array.sound_files);
        String[] titles = res.getStringArray(R.array.sound_titles);
        String[] descriptions = res.getStringArray(R.array.sound_descriptions);
        String[] types = res.getStringArray(R.array.sound_track_types);
        // Track i matches element i of each array, and the count equals the array length, so the
        // expanded tracks come only from the arrays.
        assertEquals(files.length, expanded.tracks.size());
        for (int i = 0; i < files.length; i++) {
            Playlist.Track track = expanded.tracks.get(i);
            assertEquals(files[i], track.file);
            assertEquals(titles[i], track.title);
            assertEquals(descriptions[i], track.description);
            assertEquals(types[i], track.type);
        }
        assertSame(expanded, AudioService.playlist);

        assertEquals("expanded.playlist", broadcasts.await(PLAYLIST_SAVED_BROADCAST).getStringExtra(EXTRA_FILENAME));
        // Reading the file back with a fresh handler shows that the saved copy, not just the
        // object in memory, holds the expanded tracks.
        Playlist.FileHandler handler = new Playlist.FileHandler();
        handler.load(app, "expanded.playlist");
        assertEquals(files.length, new Playlist(handler, app).tracks.size());
    }

    @Test
    public void cancelMarksLoadCancelled() throws IOException {
        save(playlist("p1", System.currentTimeMillis()), "evening.playlist");
        ServiceController<PlaylistManager> controller =
                Robolectric.buildService(PlaylistManager.class).create();
        // The service's own looper is paused so the load intent queues but does not run until the
        // cancel has also been delivered.
        ShadowLooper worker = shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper"));
        worker.pause();

        controller.withIntent(createLoadIntent(app, "evening.playlist")).startCommand(0, 1);
        // Start id 2 on the same controller reaches the same service instance that holds the
        // queued load.
        controller.withIntent(new Intent(ACTION_CANCEL)).startCommand(0, 2);
        // Releasing the looper runs the queued work; the load then reports CANCELLED_LOADING and
        // never sets a current playlist.
        worker.unPause();

        assertEquals("CANCELLED_LOADING", broadcasts.await(ERROR_BROADCAST).getStringExtra(EXTRA_STATUS));
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void statusChecksAnswerFromStoredStatus() {
        setCurrentPlaylist(playlist("p1", System.currentTimeMillis()));
        // Without the resource ids the expansion throws and the status stays EXPANDING.
        try {
            // Calling onHandleIntent on the test thread lets its exception reach this try block
            // instead of being lost on the service's looper.
            Robolectric.buildService(PlaylistManager.class).create().get()
                    .onHandleIntent(new Intent(ACTION_EXPAND));
            fail();
        } catch (Resources.NotFoundException expected) {
        }
        // The status checks take only a context and read the stored status, so they still report
        // expanding after the service has failed.
        assertTrue(isExpanding(app));
        assertTrue(isLoadingOrExpanding(app));
        assertTrue(isSavingOrExpanding(app));

        // A finished save writes a new stored status, so all three checks turn false.
        start(save("evening.playlist"));
        broadcasts.await(PLAYLIST_SAVED_BROADCAST);
        assertFalse(isExpanding(app));
        assertFalse(isLoadingOrExpanding(app));
        assertFalse(isSavingOrExpanding(app));
    }
}
