/*
 * Robolectric tests of AudioCacheService against a local HttpServer that serves one byte pattern
 * three ways: as audio, as an HTML page, and as a reply held after its first 1000 bytes. setUp
 * starts the server and registers a receiver that keeps every cache broadcast in order. cache()
 * makes a fresh Host, takes the service from it and records every status the listener hears.
 * Commands go through command(), which starts the service and pumps; last() then finds the newest
 * broadcast of an action. The release latch, shared by the slow handler, the cancel test and
 * tearDown, lets a held reply finish.
 */
package com.syvatec.laguindiajos;

import static com.syvatec.laguindiajos.CacheItem.Status.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The audio cache downloads, deletes, saves and loads; the screen binds it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every extra name the cache sends and reads, e.g. X + "FROM_URI".
     */
    private static final String X = "com.syvatec.laguindiajos.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<CacheItem.Status> statuses = new ArrayList<>();
    /**
     * Counted down once; until then each /slow.mp3 reply holds back its last 2000 bytes, for at
     * most five seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Filled in setUp with i cast to byte, a pattern repeating every 256 bytes, so a downloaded
     * copy can be compared byte for byte.
     */
    private final byte[] audio = new byte[3000];
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String acceptHeader;
    private HttpServer server;
    private Host host;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port; url() reads it back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", ex -> {
            // Keeps the Accept header of the latest /a.mp3 request so the download test can check
            // it.
            acceptHeader = ex.getRequestHeaders().getFirst("Accept");
            reply(ex, "audio/mpeg", false);
        });
        // An audio-looking name with an HTML content type, so the refusal must come from the
        // header and not from the name.
        server.createContext("/page.mp3", ex -> reply(ex, "text/html; charset=utf-8", false));
        server.createContext("/slow.mp3", ex -> reply(ex, "audio/mpeg", true));
        server.start();
        NetworkState.init(app);
        IntentFilter filter = new IntentFilter();
        // The six cache broadcast actions, each under the same action prefix.
        for (String a : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction("com.syvatec.laguindiajos.AudioCache.broadcast." + a);
        }
        // A broadcast carrying CATEGORY_DEFAULT matches only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Counted down first so that a handler still held in reply() can finish before the server
        // stops.
        release.countDown();
        server.stop(0);
    }

    /** Serves the audio bytes; a slow reply sends a third of them, then waits for release. */
    private void reply(HttpExchange ex, String type, boolean slow) {
        try (OutputStream out = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", type);
            // A length of 0 makes HttpServer send the body chunked, so the slow reply gives the
            // client no total size; otherwise all 3000 bytes are announced.
            ex.sendResponseHeaders(200, slow ? 0 : audio.length);
            out.write(audio, 0, slow ? 1000 : audio.length);
            if (slow) {
                out.flush();
                // Once release comes or five seconds pass, the remaining 2000 bytes are written
                // either way.
                release.await(5, TimeUnit.SECONDS);
                out.write(audio, 1000, audio.length - 1000);
            }
        } catch (IOException | InterruptedException e) {
            // the downloader went away
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Each call makes a new Host, and the listener records statuses in the order they are set.
     */
    private AudioCacheService cache() {
        host = new Host();
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.setListener((uri, status) -> statuses.add(status));
        return cache;
    }

    /**
     * Starts the service by explicit component with one extra plus AUTOPLAY true, then pumps so
     * the command has run before the caller checks anything.
     */
    private void command(String action, String extra, String value) {
        app.startService(new Intent("com.syvatec.laguindiajos.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(X + extra, value).putExtra(X + "AUTOPLAY", true));
        host.pump();
    }

    private Intent last(String action) {
        // Walks back from the newest broadcast, so a repeated action returns its latest one;
        // returns null when none came.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith("." + action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    private void pumpUntil(BooleanSupplier condition) {
        // Fails the test if the condition is not met within 5000 ms of pumping.
        assertTrue(host.pumpUntil(condition, 5000));
    }

    @Test
    public void downloadsAnHttpUrlOnceThenAnswersFromTheCache() throws IOException {
        AudioCacheService cache = cache();
        String uri = url("/a.mp3");
        command("DOWNLOAD", "FROM_URI", uri);
        // A fresh download reports exactly these three statuses, in this order.
        assertEquals(Arrays.asList(QUEUED, DOWNLOADING, DOWNLOADED), statuses);
        assertEquals("audio/*", acceptHeader);
        String path = cache.getFilePath(uri);
        // The path doubles as the assertion message, shown if the file is not in the cache folder
        // or has lost its .mp3 extension.
        assertTrue(path, path.startsWith(cache.getCacheFolder() + "/") && path.endsWith(".mp3"));
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isCached(uri));
        Intent done = last("DOWNLOADED");
        assertEquals(uri, done.getStringExtra(X + "FROM_URI"));
        assertEquals(path, done.getStringExtra(X + "TO_PATH"));
        assertTrue(done.getBooleanExtra(X + "AUTOPLAY", false));

        // A cached uri is still accepted but starts no service; the answer comes as
        // ALREADY_IN_CACHE once the host is pumped.
        assertTrue(cache.download(uri, false, false));
        assertNull(shadowOf(app).getNextStartedService());
        host.pump();
        assertEquals(READY, cache.getStatus(uri));
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
    }

    @Test
    public void refusesHtmlAndNeedsTheNetwork() {
        AudioCacheService cache = cache();
        String page = url("/page.mp3");
        // The request is accepted, and the failure only shows after pumping, as an ERROR status
        // and a FILE extra naming the content type.
        assertTrue(cache.download(page, false, false));
        host.pump();
        assertEquals(ERROR, cache.getStatus(page));
        assertTrue(last("ERROR").getStringExtra(X + "FILE").contains("text/html"));
        assertFalse(cache.isCached(page));
        assertFalse(new File(cache.getFilePath(page)).exists());

        // With no active network the cache refuses the download and does not even add the uri.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.download(url("/a.mp3"), false, false));
        assertFalse(cache.contains(url("/a.mp3")));
    }

    @Test
    public void cancelStopsARunningDownload() {
        AudioCacheService cache = cache();
        String uri = url("/slow.mp3");
        assertTrue(cache.download(uri, false, false));
        // The downloader runs on its own thread here, so the test can cancel while it waits.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        pumpUntil(() -> cache.getStatus(uri) == DOWNLOADING);
        // A cancel of another uri leaves this download alone.
        downloader.onStartCommand(new Intent("com.syvatec.laguindiajos.FileDownloader.action.CANCEL").putExtra(X + "FROM_URI", url("/a.mp3")), 0, 2);
        downloader.onStartCommand(new Intent("com.syvatec.laguindiajos.FileDownloader.action.CANCEL").putExtra(X + "FROM_URI", uri), 0, 3);
        // Frees the held reply so the download's waiting read returns and its run can end.
        release.countDown();
        // The cancelled download leaves neither a cached flag nor a partial file.
        pumpUntil(() -> cache.getStatus(uri) == CANCELLED);
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        AudioCacheService cache = cache();
        String uri = url("/a.mp3");
        command("DOWNLOAD", "FROM_URI", uri);
        String path = cache.getFilePath(uri);
        command("DELETE", "FROM_URI", uri);
        // The delete is not done when command returns, so the test pumps until its broadcast
        // appears.
        pumpUntil(() -> last("DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
        // A deleted uri stays in the cache as READY, and its DELETED broadcast names the removed
        // path.
        assertEquals(READY, cache.getStatus(uri));
        assertEquals(path, last("DELETED").getStringExtra(X + "TO_PATH"));
        // Nothing is downloaded any more, so there is nothing to delete.
        assertFalse(cache.delete(uri));

        // A delete still running when the service ends finishes without the cache.
        command("DOWNLOAD", "FROM_URI", uri);
        // Cleared so that the DELETED found below comes from this second delete.
        broadcasts.clear();
        assertTrue(cache.delete(uri));
        // The service ends right after the delete is asked for, and the broadcast must still
        // arrive.
        cache.onDestroy();
        pumpUntil(() -> last("DELETED") != null);
    }

    @Test
    public void savesAndLoadsTheCacheFile() throws IOException {
        AudioCacheService cache = cache();
        String x = "http://example.invalid/x.mp3";
        String y = "http://example.invalid/y.ogg";
        // States are set directly without downloading; y is left PAUSED at progress 42.
        cache.setStatus(x, DOWNLOADED);
        cache.setFilePath(x, "/cache/x.mp3");
        cache.setDownloaded(x, true);
        cache.setStatusWithProgress(y, 42, PAUSED);
        command("SAVE_CACHE", "FILENAME", "c.dat");
        assertEquals("c.dat", last("SAVED").getStringExtra(X + "FILENAME"));
        // Changed after saving, so the load below has to restore DOWNLOADED from the file.
        cache.setStatus(x, ERROR);
        command("LOAD_CACHE", "FILENAME", "c.dat");
        // loadedFile records which file the in-memory cache came from.
        assertEquals("c.dat", cache.loadedFile);
        assertEquals(DOWNLOADED, cache.getStatus(x));
        assertTrue(cache.isCached(x));
        assertEquals("x.mp3", cache.getFileName(x));
        assertEquals(PAUSED, cache.getStatus(y));
        assertEquals(42, cache.getItem(y).progress);
        // After loading, the listener still hears changes: one setStatus gives one READY.
        statuses.clear();
        cache.setStatus(y, READY);
        assertEquals(Arrays.asList(READY), statuses);

        // A load asked for while a save runs starts only once the save has ended.
        cache.saveCache("c.dat");
        cache.loadCache("c.dat");
        // Only the save has started a service; the load waits until the save ends, and one pump
        // then gives both broadcasts.
        assertEquals(1, shadowOf(app).getAllStartedServices().size());
        // Cleared so that SAVED and LOADED below come from this save and load.
        broadcasts.clear();
        host.pump();
        assertNotNull(last("SAVED"));
        assertNotNull(last("LOADED"));

        // A file that cannot be read is an error and leaves the loaded cache in place.
        Files.write(app.getFileStreamPath("bad.dat").toPath(), new byte[] {0, 0, 0, 5, 1});
        // bad.dat was just written with bytes the cache file reader cannot accept.
        command("LOAD_CACHE", "FILENAME", "bad.dat");
        assertNotNull(last("ERROR"));
        // The failed load keeps the cache from c.dat, both its name and its entries.
        assertEquals("c.dat", cache.loadedFile);
        assertTrue(cache.isCached(x));

        // A file not saved yet loads as an empty cache, saved under that name when the service ends.
        command("LOAD_CACHE", "FILENAME", "new.dat");
        // A file that does not exist yet loads as an empty cache under that name.
        assertEquals("new.dat", cache.loadedFile);
        assertFalse(cache.contains(x));
        cache.setStatus(x, QUEUED);
        // Ending the service writes the cache, the QUEUED entry included, to new.dat.
        cache.onDestroy();
        host.pump();
        DataInputStream in = new DataInputStream(app.openFileInput("new.dat"));
        // Read back with AudioCacheMap.read, the format the service writes.
        assertEquals(QUEUED, AudioCacheMap.read(in).getStatus(x));
        in.close();
    }

    @Test
    public void theScreenLoadsItsCacheAndSyncsItWhenBound() throws IOException {
        // A cache file is written under the screen's file name before the host starts; it marks a
        // track downloaded at a path that does not exist.
        AudioCacheMap saved = new AudioCacheMap();
        saved.setStatus("track1.ogg", READY);
        saved.setFilePath("track1.ogg", "/gone/track1.ogg");
        saved.setDownloaded("track1.ogg", true);
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio279953_cache.dat", 0))) {
            saved.write(out);
        }
        // Host.start brings up the screen, which loads its cache file into the service.
        host = Host.start();
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertEquals("Audio279953_cache.dat", cache.loadedFile);
        assertEquals("/gone/track1.ogg", cache.getFilePath("track1.ogg"));
        // Back on the screen the service is bound again and SyncCacheTask drops the flags of
        // files that have gone.
        cache.setStatus("track2.ogg", READY);
        // track2 is added only in memory after the load, so the sync must also cover entries the
        // file never held.
        cache.setFilePath("track2.ogg", "/gone/track2.ogg");
        cache.setDownloaded("track2.ogg", true);
        // Restarting binds the service again; both tracks lose their downloaded flag because
        // neither file exists.
        host.restart();
        pumpUntil(() -> !cache.isCached("track1.ogg") && !cache.isCached("track2.ogg"));
        // The file name stays as it was loaded.
        assertEquals("Audio279953_cache.dat", cache.loadedFile);
    }
}
