package com.norvatro.adjel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    static final String EXTRA = "com.norvatro.adjel.extra.";
    static final String BROADCAST = "com.norvatro.adjel.AudioCache.broadcast.";
    static final String SONG = "http://example.com/music/song.mp3";
    static final byte[] AUDIO = {1, 2, 3, 4, 5};

    final ServiceHost host = new ServiceHost(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADING",
            BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED",
            BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR",
            "com.norvatro.adjel.AudioCacheSaver.broadcast.SAVED", "com.norvatro.adjel.AudioCacheLoader.broadcast.LOADED");
    HttpServer server;
    AudioCacheService service;

    /**
     * Serves AUDIO on 127.0.0.1: /page.mp3 as text/html, /missing.mp3 with 404, and /slow.mp3
     * again and again for five seconds, until the client stops reading.
     */
    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int n = path.equals("/slow.mp3") ? 250 : 1; n > 0; n--) {
                    out.write(AUDIO);
                    out.flush();
                    if (n > 1)
                        Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // The client stopped reading.
            }
        });
        server.start();
        host.app.startService(intent("START"));
        service = host.bind();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    Intent intent(String action) {
        return new Intent("com.norvatro.adjel.AudioCache.action." + action, null, host.app, AudioCacheService.class);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void saveAndAwait(String filename) throws Exception {
        host.broadcasts.clear();
        host.app.startService(intent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", filename));
        host.await(() -> host.received(BROADCAST + "SAVED") != null);
    }

    void loadAndAwait(String filename) throws Exception {
        host.broadcasts.clear();
        host.app.startService(intent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", filename));
        host.await(() -> host.received(BROADCAST + "LOADED") != null || host.received(BROADCAST + "ERROR") != null);
    }

    @Test
    public void cacheStoreAnswersAndReportsStatusChanges() throws Exception {
        List<String> observed = new ArrayList<>();
        service.setListener((fromUri, status) -> observed.add(fromUri + " " + status));
        service.setItemStatus(SONG, 7, CacheStatus.QUEUED);
        service.setFilePath(SONG, "/music/song.mp3");
        service.setSize(SONG, 42);
        assertTrue(service.containsItem(SONG));
        assertFalse(service.hasItem(SONG));
        service.setFlag(SONG, true);
        assertTrue(service.hasItem(SONG));
        service.setStatus(SONG, CacheStatus.READY);
        host.await(() -> host.broadcasts.size() == 2);

        assertEquals(Arrays.asList(SONG + " QUEUED", SONG + " READY"), observed);
        Intent change = host.received(BROADCAST + "STATUS_CHANGE");
        assertEquals(SONG, change.getStringExtra(EXTRA + "FILE"));
        assertEquals("READY", change.getStringExtra(EXTRA + "STATUS"));
        CacheItem item = service.getItem(SONG);
        assertEquals(7, item.requestId);
        assertEquals(42, item.size);
        assertEquals(CacheStatus.READY, service.getStatus(SONG));
        assertEquals("/music/song.mp3", service.getFilePath(SONG));
        assertEquals("song.mp3", service.getDisplayName(SONG));
        String path = service.generatePath(SONG);
        assertTrue(path.startsWith(service.getCacheDirPath() + "/") && path.endsWith(".mp3"));
        assertNotEquals(path, service.generatePath(SONG + "?v=2"));
        assertFalse(service.containsItem(SONG + "?v=2"));
        assertEquals(CacheStatus.NONE, service.getStatus(SONG + "?v=2"));
        assertEquals("", service.getFilePath(SONG + "?v=2"));
    }

    @Test
    public void downloadFetchesIntoCacheThenFindsItThere() throws Exception {
        String uri = url("/music/song.mp3");
        host.app.startService(intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true));
        host.await(() -> host.received(BROADCAST + "DOWNLOADED") != null);

        String path = service.generatePath(uri);
        assertEquals(path, host.received(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "TO_PATH"));
        Intent downloaded = host.received(BROADCAST + "DOWNLOADED");
        assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.hasItem(uri));

        host.app.startService(intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        host.await(() -> host.received(BROADCAST + "ALREADY_IN_CACHE") != null);
        assertEquals(path, host.received(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheStatus.READY, service.getStatus(uri));
    }

    @Test
    public void refusedTypeHttpErrorAndEmptyUriDownloadNothing() throws Exception {
        host.app.startService(intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", ""));
        host.await(() -> true);
        assertTrue(host.broadcasts.isEmpty());

        for (String uri : new String[] {url("/page.mp3"), url("/missing.mp3")}) {
            host.broadcasts.clear();
            host.app.startService(intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
            host.await(() -> host.received(BROADCAST + "ERROR") != null);
            Intent error = host.received(BROADCAST + "ERROR");
            assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
            assertFalse(error.getStringExtra(EXTRA + "ERROR_MESSAGE").isEmpty());
            assertEquals(CacheStatus.ERROR, service.getStatus(uri));
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String uri = url("/slow.mp3");
        host.app.startService(intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        host.await(() -> service.getStatus(uri) == CacheStatus.DOWNLOADING);
        service.cancelDownload(uri);
        host.await(() -> service.getStatus(uri) == CacheStatus.CANCELLED);
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertFalse(service.hasItem(uri));
    }

    @Test
    public void deleteRemovesDownloadedFile() throws Exception {
        File file = new File(service.generatePath(SONG));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        service.setFilePath(SONG, file.getPath());
        service.setFlag(SONG, true);
        host.app.startService(intent("DELETE").putExtra(EXTRA + "FROM_URI", SONG));
        host.await(() -> host.received(BROADCAST + "DELETED") != null);

        assertEquals(file.getPath(), host.received(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertTrue(service.containsItem(SONG));
        assertFalse(service.hasItem(SONG));
        assertEquals(CacheStatus.READY, service.getStatus(SONG));
    }

    @Test
    public void saveWritesDefaultCacheFile() throws Exception {
        service.setFilePath(SONG, "/music/song.mp3");
        saveAndAwait(null);
        assertEquals("com.norvatro.adjel_cache.dat", host.received(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(host.app.getFileStreamPath("com.norvatro.adjel_cache.dat").length() > 0);
    }

    @Test
    public void loadReplacesCacheAndMissingFileIsError() throws Exception {
        loadAndAwait("missing.dat");
        assertNotNull(host.received(BROADCAST + "ERROR"));

        service.setFilePath(SONG, "/music/song.mp3");
        service.setFlag(SONG, true);
        saveAndAwait(null);
        service.setFilePath(SONG, "/changed.mp3");
        service.setStatus("http://example.com/other.mp3", CacheStatus.QUEUED);
        loadAndAwait(null);

        assertEquals("com.norvatro.adjel_cache.dat", host.received(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("/music/song.mp3", service.getFilePath(SONG));
        assertTrue(service.hasItem(SONG));
        assertFalse(service.containsItem("http://example.com/other.mp3"));
        List<CacheStatus> observed = new ArrayList<>();
        service.setListener((fromUri, status) -> observed.add(status));
        service.setStatus(SONG, CacheStatus.READY);
        host.await(() -> host.received(BROADCAST + "STATUS_CHANGE") != null);
        assertEquals(Arrays.asList(CacheStatus.READY), observed);
    }

    @Test
    public void switchSavesLoadedCacheThenLoadsOther() throws Exception {
        service.setFilePath(SONG, "/b.mp3");
        saveAndAwait("b.dat");
        saveAndAwait("a.dat");
        loadAndAwait("a.dat");
        service.setFilePath(SONG, "/a.mp3");

        host.broadcasts.clear();
        service.switchCache("b.dat");
        host.await(() -> host.received(BROADCAST + "LOADED") != null);
        assertEquals("a.dat", host.received(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("b.dat", host.received(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("/b.mp3", service.getFilePath(SONG));

        host.broadcasts.clear();
        service.switchCache("a.dat");
        host.await(() -> host.received(BROADCAST + "LOADED") != null);
        assertEquals("/a.mp3", service.getFilePath(SONG));
    }

    @Test
    public void destroySavesCacheToLoadedFile() throws Exception {
        saveAndAwait("kept.dat");
        loadAndAwait("kept.dat");
        service.setFilePath(SONG, "/kept.mp3");
        service.onDestroy();
        host.await(() -> host.received("com.norvatro.adjel.AudioCacheSaver.broadcast.SAVED") != null);

        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "kept.dat"));
        host.await(() -> host.received("com.norvatro.adjel.AudioCacheLoader.broadcast.LOADED") != null);
        Intent loaded = host.received("com.norvatro.adjel.AudioCacheLoader.broadcast.LOADED");
        assertEquals("/kept.mp3", ((AudioCacheMap) loaded.getParcelableExtra(EXTRA + "AUDIO_CACHE")).getFilePath(SONG));
    }
}
