/*
 * Tests drive the audio cache service under Robolectric against a local HTTP server, checking its
 * broadcasts, its item states and the cache files it writes. The service hands work to other
 * services by starting them, and Robolectric only records those starts, so each test takes the
 * next started intent, runs it by hand, and then waits for the broadcast that ends that step. The
 * server answers every path with "the sound of <name>", typed audio/ogg for .ogg names and
 * text/html otherwise, and with status 404 for names starting with "gone".
 */
package com.tornetor.naturesounds;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes for extra keys and broadcast actions; they must match the strings the service uses,
     * since the tests build intents and read extras by these names.
     */
    private static final String EXTRA = "com.tornetor.naturesounds.extra.";
    private static final String BROADCAST = "com.tornetor.naturesounds.AudioCache.broadcast.";

    private Application app;
    /**
     * Bound to port 0 so the system picks a free port, which url() reads back.
     */
    private HttpServer server;
    private BroadcastRecorder broadcasts;
    private ServiceController<AudioCacheService> controller;
    /**
     * Taken from the binder, so tests call the service's methods directly on the test thread.
     */
    private AudioCacheService service;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Reports external storage as mounted, so checks such as StorageUtils.isWritable see it as
        // writable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The registry is static and outlives a test, so it is cleared here; otherwise a cache
        // registered in one test, as registerCache does below, would be seen by the next.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        // Registered before the service is created so that no broadcast sent during setup is
        // missed.
        broadcasts = BroadcastRecorder.register(app, BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "LOADED",
                BROADCAST + "SAVED", BROADCAST + "STATUS_CHANGE");

        // Sounds end in .ogg; names starting with "gone" are not found.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The name is the path without its leading slash, e.g. "/rain.ogg" gives "rain.ogg".
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            byte[] body = body(name);
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".ogg") ? "audio/ogg" : "text/html");
            // Passing the body length sends a fixed Content-Length; a 404 still carries a body.
            exchange.sendResponseHeaders(name.startsWith("gone") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        // create() runs onCreate, and onBind is called directly instead of binding through the
        // application.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        IBinder binder = controller.get().onBind(new Intent(app, AudioCacheService.class));
        // The unchecked cast is why setUp suppresses that warning.
        service = ((ServiceBinder<AudioCacheService>) binder).getService();
    }

    @After
    public void tearDown() {
        // Destroys the service before the next test; stop(0) closes the server without waiting for
        // open exchanges.
        controller.destroy();
        server.stop(0);
    }

    /**
     * Each body holds its name, so a downloaded file can be compared byte for byte with what was
     * served.
     */
    private static byte[] body(String name) {
        return ("the sound of " + name).getBytes(StandardCharsets.UTF_8);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * The intent has no component because tests pass it straight to onStartCommand, where only the
     * action and extras count.
     */
    private static Intent intent(String action, String extra, String value) {
        return new Intent("com.tornetor.naturesounds.AudioCache.action." + action).putExtra(EXTRA + extra, value);
    }

    /**
     * Runs a service that the code started, as the host would.
     */
    private void run(Intent intent) throws ClassNotFoundException {
        // Started intents name a component, so the class is loaded by that name and whichever
        // service the code chose is built and started with flags 0 and start id 1.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private Intent runNextService() throws ClassNotFoundException {
        // A start may come from background work, so this polls until one is queued; peek leaves it
        // in place, and getNext then removes it so the following call sees the next start.
        BroadcastRecorder.waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
        Intent intent = shadowOf(app).getNextStartedService();
        run(intent);
        return intent;
    }

    /**
     * The outcome is the broadcast that ends loading, e.g. ERROR when the file has not been
     * written yet.
     */
    private void openCache(String filename, String outcome) throws ClassNotFoundException {
        service.activateCache(filename, false);
        runNextService();
        broadcasts.await(BROADCAST + outcome);
    }

    private void download(String uri) {
        service.onStartCommand(intent("DOWNLOAD", "FROM_URI", uri), 0, 1);
    }

    private void downloaded(String uri) throws ClassNotFoundException {
        download(uri);
        runNextService();
        // Waits for the item's flag, which the shown tests see set only once the download has
        // finished.
        BroadcastRecorder.waitUntil(() -> service.isItemFlagged(uri));
    }

    private void writeCache(String filename, String uri, String path) throws IOException {
        // Built and written directly, so the service reads a file it did not write itself.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setItemFlag(uri, true);
        map.setItemPath(uri, path);
        map.setItemState(uri, CacheItem.Status.DOWNLOADED);
        map.write(app, filename);
    }

    @Test
    public void activatingSavedCacheMakesItsItemsActive() throws Exception {
        String rain = url("rain.ogg");
        writeCache("sounds.cache", rain, "/sounds/rain.ogg");

        openCache("sounds.cache", "LOADED");

        assertEquals("sounds.cache", broadcasts.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isItemFlagged(rain));
        assertEquals("/sounds/rain.ogg", service.getItemPath(rain));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(rain).status);
    }

    @Test
    public void downloadsSoundsAndSavesActiveCacheAfterLastOne() throws Exception {
        // No sounds.cache exists yet, so opening it ends in ERROR, yet the later save still goes
        // to that name.
        openCache("sounds.cache", "ERROR");
        String rain = url("rain.ogg");
        String wind = url("wind.ogg");
        download(rain);
        download(wind);

        // Two downloads are queued but only one downloader is started at first; the next one
        // starts after the first finishes, as checked below.
        Intent first = runNextService();
        assertEquals(rain, broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(FileDownloader.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        runNextService();
        broadcasts.await(BROADCAST + "DOWNLOADED", 2);

        // The first DOWNLOADING broadcast is rain's, and its TO_PATH must be the path the
        // downloader intent carried.
        Intent downloading = broadcasts.await(BROADCAST + "DOWNLOADING");
        assertEquals(rain, downloading.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(first.getStringExtra(EXTRA + "TO_PATH"), downloading.getStringExtra(EXTRA + "TO_PATH"));
        for (String uri : Arrays.asList(rain, wind)) {
            assertTrue(service.isItemFlagged(uri));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
            byte[] bytes = Files.readAllBytes(new File(service.getItemPath(uri)).toPath());
            // The name after the last slash, e.g. "rain.ogg", gives the body the server sent.
            assertArrayEquals(body(uri.substring(uri.lastIndexOf('/') + 1)), bytes);
        }
        List<String> rainStatuses = new ArrayList<>();
        for (Intent change : broadcasts.all(BROADCAST + "STATUS_CHANGE")) {
            if (rain.equals(change.getStringExtra(EXTRA + "FILE"))) {
                rainStatuses.add(change.getStringExtra(EXTRA + "STATUS"));
            }
        }
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), rainStatuses);

        // The service started after the last download saves the active cache.
        runNextService();
        assertEquals("sounds.cache", broadcasts.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        AudioCacheMap saved = AudioCacheMap.read(app, "sounds.cache");
        assertTrue(saved.isItemFlagged(rain));
        assertTrue(saved.isItemFlagged(wind));
    }

    @Test
    public void repeatDownloadOfCachedSoundIsAlreadyInCacheAndLeavesForeground() throws Exception {
        String rain = url("rain.ogg");
        downloaded(rain);
        // Waits until the first download has left the foreground, so the check at the end shows
        // the repeat did not enter it again.
        BroadcastRecorder.waitUntil(() -> shadowOf(service).isForegroundStopped());

        download(rain);

        assertEquals(service.getItemPath(rain), broadcasts.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.Status.READY, service.getItem(rain).status);
        // A cached sound starts no downloader, and its status goes back to READY.
        assertNull(shadowOf(app).getNextStartedService());
        // no download runs, so no download notification is shown
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlOrMissingSoundEndsInError() throws Exception {
        String page = url("page.html");
        String gone = url("gone.ogg");
        download(page);
        runNextService();
        Intent error = broadcasts.await(BROADCAST + "ERROR");
        assertEquals(page, error.getStringExtra(EXTRA + "FILE"));
        // The text/html type fails the download before a 404 ever comes into play; the second
        // ERROR below comes from the 404.
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        download(gone);
        runNextService();
        assertTrue(broadcasts.await(BROADCAST + "ERROR", 2).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));

        for (String uri : Arrays.asList(page, gone)) {
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            // A failed download leaves no file at the item's path.
            assertFalse(new File(service.getItemPath(uri)).exists());
        }
    }

    @Test
    public void deleteRemovesDownloadedFile() throws Exception {
        String rain = url("rain.ogg");
        downloaded(rain);
        File file = new File(service.getItemPath(rain));

        service.onStartCommand(intent("DELETE", "FROM_URI", rain), 0, 2);

        assertEquals(file.getPath(), broadcasts.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertEquals(CacheItem.Status.READY, service.getItem(rain).status);
        assertFalse(service.isItemFlagged(rain));
    }

    @Test
    public void saveCacheWritesFileUnlessNothingChanged() throws Exception {
        String rain = url("rain.ogg");
        // Setting a value marks the cache as changed, so the first save with ONLY_IF_CHANGED
        // writes the file.
        service.setItemValue(rain, 7, CacheItem.Status.QUEUED);
        Intent save = intent("SAVE_CACHE", "FILENAME", "sounds.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true);

        service.onStartCommand(save, 0, 1);
        runNextService();
        assertEquals("sounds.cache", broadcasts.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(7, AudioCacheMap.read(app, "sounds.cache").getItem(rain).value);

        // Nothing changed since that save, so no service is started.
        service.onStartCommand(save, 0, 2);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void loadCacheReadsFileAgainAndReportsMissingOrUnreadableFile() throws Exception {
        writeCache("sounds.cache", url("rain.ogg"), "/sounds/rain.ogg");
        openCache("sounds.cache", "LOADED");
        // Overwrites the file with only wind, so a flag on wind proves LOAD_CACHE read the file
        // again and did not reuse the loaded map.
        writeCache("sounds.cache", url("wind.ogg"), "/sounds/wind.ogg");

        service.onStartCommand(intent("LOAD_CACHE", "FILENAME", "sounds.cache"), 0, 1);
        runNextService();
        broadcasts.await(BROADCAST + "LOADED", 2);
        assertTrue(service.isItemFlagged(url("wind.ogg")));

        service.onStartCommand(intent("LOAD_CACHE", "FILENAME", "missing.cache"), 0, 2);
        runNextService();
        broadcasts.await(BROADCAST + "ERROR");
        // An entry whose key is a number cannot be read as a cache, so loading it ends in a second
        // ERROR.
        StorageUtils.writePrivateFile(app, "bad.cache", "[{\"key\": 1}]");
        service.onStartCommand(intent("LOAD_CACHE", "FILENAME", "bad.cache"), 0, 3);
        runNextService();
        broadcasts.await(BROADCAST + "ERROR", 2);
    }

    @Test
    public void mergeJoinsOtherCacheAndDeletesItsFile() throws Exception {
        String rain = url("rain.ogg");
        String wind = url("wind.ogg");
        writeCache("sounds.cache", rain, "/sounds/rain.ogg");
        openCache("sounds.cache", "LOADED");
        writeCache("other.cache", wind, "/sounds/wind.ogg");

        // The loader runs directly with MERGE_AND_DELETE, adding other.cache's items to the active
        // cache.
        run(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));

        assertEquals("other.cache", broadcasts.await(BROADCAST + "LOADED", 2).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isItemFlagged(rain));
        assertTrue(service.isItemFlagged(wind));
        // The file is deleted in the background, so this polls; its not-found preference flag is
        // then set.
        BroadcastRecorder.waitUntil(() -> !app.getFileStreamPath("other.cache").exists());
        assertTrue(app.getSharedPreferences(AudioCacheService.AUDIOCACHE_SHARED_PREFS, 0)
                .getBoolean(AudioCacheService.AUDIOCACHE_NOTFOUND_PREFIX + "other.cache", false));
    }

    @Test
    public void downloadFinishingAfterItsCacheWasLeftIsRecordedInThatCache() throws Exception {
        String rain = url("rain.ogg");
        openCache("first.cache", "ERROR");
        download(rain);
        // Taking the downloader's intent off the queue lets the next runNextService run the loader
        // for second.cache.
        Intent downloader = shadowOf(app).getNextStartedService();
        service.activateCache("second.cache", false);
        runNextService();
        broadcasts.await(BROADCAST + "ERROR", 2);

        // The download ends after first.cache was left, so the service starts an updater that
        // writes the result into first.cache on disk.
        run(downloader);
        Intent updater = runNextService();

        assertEquals(AudioCacheUpdater.class.getName(), updater.getComponent().getClassName());
        assertEquals(rain, broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        AudioCacheMap first = AudioCacheMap.read(app, "first.cache");
        assertTrue(first.isItemFlagged(rain));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(rain).status);
        // The active cache, now second.cache, never gains the item.
        assertFalse(service.containsItem(rain));
    }

    @Test
    public void pastCapacityLeastUsedItemAndItsFileGo() throws Exception {
        // Holds two items, so a third forces one out.
        AudioCacheMap small = new AudioCacheMap(2, null);
        String[] uris = {url("rain.ogg"), url("wind.ogg")};
        for (String uri : uris) {
            File file = File.createTempFile("sound", ".ogg");
            small.setItemFlag(uri, true);
            small.setItemPath(uri, file.getPath());
        }
        AudioCacheService.registerCache("small.cache", small);
        service.activateCache("small.cache", false);
        File windFile = new File(service.getItemPath(uris[1]));
        // Reading rain makes wind the least used item.
        service.getItem(uris[0]);

        // Adding fire goes past capacity, so wind is removed, its file deleted and DELETED
        // broadcast with its URI.
        service.setItemState(url("fire.ogg"), CacheItem.Status.QUEUED);

        assertEquals(uris[1], broadcasts.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(windFile.exists());
        assertFalse(service.containsItem(uris[1]));
        assertTrue(service.containsItem(uris[0]));
    }
}
