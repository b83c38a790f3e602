/*
 * Tests the playlist manager service, which loads the saved JSON list, expands the bundled M3U,
 * saves the result and reports each step as a broadcast, and tests the Playlist model's next and
 * previous rules. Some tests go through a full screen start with Host; others hand single intents
 * to a created manager to reach one action or error at a time. broadcasts() reads and then clears
 * the recorded broadcasts, so each assertion sees only those sent since the previous call. Two
 * tests run a local HttpServer on a free port to serve remote M3U reads.
 */
package com.syvatec.laguindiajos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix shared by the manager's action and broadcast names.
     */
    private static final String MANAGER = "com.syvatec.laguindiajos.Audio279953.PlaylistManager.";
    private static final String EXTRA = "com.syvatec.laguindiajos.PlaylistManager.extra.";
    /**
     * The saved list's name in the app's files directory.
     */
    private static final String FILE = "Audio279953_playlist.json";
    private static final List<String> TITLES = Arrays.asList("First Track", "Second Track", "Third Track", "Fourth Track");
    private final Application app = RuntimeEnvironment.getApplication();

    /** The manager's broadcasts so far, as "ACTION" or "ACTION:STATUS". */
    private List<String> broadcasts() {
        List<String> names = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().startsWith(MANAGER)) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Only what follows the last dot is kept, so a NOT_LOADED broadcast with status
                // NOT_FOUND becomes "PLAYLIST_NOT_LOADED:NOT_FOUND".
                names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
            }
        }
        // Clearing here makes each call return only what arrived since the last one.
        shadowOf(app).clearBroadcastIntents();
        return names;
    }

    private static List<String> titles(Host host) {
        // The list the screen's adapter holds, which is what the user sees.
        Playlist shown = ((PlaylistAdapter) ((RecyclerView) host.activity.findViewById(R.id.recycler)).getAdapter()).playlist;
        List<String> titles = new ArrayList<>();
        for (AudioItem item : shown.items) {
            titles.add(item.title);
        }
        return titles;
    }

    /** A first start that has left its saved list behind and gone. */
    private void firstStartAndLeave() {
        Host host = Host.start();
        // Stopping and pumping lets anything the screen starts on leaving run before the
        // broadcasts are dropped, so the saved file is in place for the next start.
        host.controller.pause().stop();
        host.pump();
        broadcasts();
    }

    private static Intent action(String name, String filename) {
        return new Intent(MANAGER + "action." + name).putExtra(EXTRA + "FILENAME", filename);
    }

    private static Audio279953_PlaylistManager manager() {
        // A created manager that Host does not know of, so it handles only the intents a test
        // passes to it.
        return Robolectric.buildService(Audio279953_PlaylistManager.class).create().get();
    }

    @Test
    public void firstStartExpandsTheM3uAndSaves() {
        Host host = Host.start();
        // A fresh run has no saved file, so the load fails with NOT_FOUND and the screen falls
        // back to expanding and saving.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals(TITLES, titles(host));
        AudioItem third = Audio279953_PlaylistManager.getCurrentPlaylist().getItem(2);
        // The third entry keeps its relative asset name and is typed as an asset.
        assertEquals("track3.ogg", third.uri);
        assertEquals(AudioItem.Type.ASSET, third.type);
        assertEquals(PlaylistStatus.SAVED, Audio279953_PlaylistManager.getStatus(app));
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void laterStartLoadsTheSavedListWithoutExpanding() {
        firstStartAndLeave();
        Host host = Host.start();
        // With a saved file the list is loaded and saved again, and no expand broadcast is sent.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals(TITLES, titles(host));
    }

    @Test
    public void staleFileIsExpandedAgainUnlessMaxAgeIsZero() throws Exception {
        firstStartAndLeave();
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The saved timestamp is moved two days back.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

        Audio279953_PlaylistManager manager = manager();
        // A max age of zero loads the file whatever its age and leaves the status FRESH.
        manager.onHandleIntent(action("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals(PlaylistStatus.FRESH, Audio279953_PlaylistManager.getStatus(app));
        assertEquals(Collections.singletonList("PLAYLIST_LOADED"), broadcasts());

        Host host = Host.start();
        // The screen's own load finds the two-day-old file stale and expands afresh.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals(TITLES, titles(host));
    }

    @Test
    public void refreshExpandsAgainWithSpinnerUntilDone() {
        Host host = Host.start();
        broadcasts();
        Menu menu = ((Toolbar) host.activity.findViewById(R.id.toolbar)).getMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        host.activity.onOptionsItemSelected(refresh);
        // While the refresh runs the spinner is the expanded action view; the pump delivers the
        // expand and save, whose answer collapses it.
        assertTrue(refresh.isActionViewExpanded());
        host.pump();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(TITLES, titles(host));

        // With no playlist to expand the manager answers ERROR_EXPANDING, which stops the spinner too.
        host.activity.onOptionsItemSelected(refresh);
        // The list is cleared before the pump, so the expand the second refresh started finds
        // nothing to expand.
        Audio279953_PlaylistManager.setCurrentPlaylist(null);
        host.pump();
        assertEquals(Collections.singletonList("ERROR:ERROR_EXPANDING"), broadcasts());
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        firstStartAndLeave();
        Audio279953_PlaylistManager manager = manager();
        // The cancel goes in through onStartCommand before LOAD and EXPAND are handled directly;
        // both then end as cancels, each reported as an ERROR broadcast.
        manager.onStartCommand(action("CANCEL", null), 0, 1);
        manager.onHandleIntent(action("LOAD", FILE));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio279953_PlaylistManager.getStatus(app));
        // A built playlist gives EXPAND something to work on, so only the cancel can stop it.
        Audio279953_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio279953/list", null).build());
        manager.onHandleIntent(action("EXPAND", FILE));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio279953_PlaylistManager.getStatus(app));
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), broadcasts());

        // A remote list whose server holds its answer until the cancel, then drops the connection:
        // the failed read stays a cancel.
        CountDownLatch requested = new CountDownLatch(1), cancelled = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/slow.m3u", exchange -> {
            requested.countDown();
            try {
                cancelled.await();
            } catch (InterruptedException ignored) {
            }
            // Closing without sending headers drops the connection and fails the read.
            exchange.close();
        });
        server.start();
        try {
            // The three arrays passed besides the URL each hold one entry to match the single URL.
            String[] one = {""};
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio279953/list", null);
            Thread reading = new Thread(() -> expander.expand(new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/slow.m3u"}, one, one, new String[] {"playlist"}));
            reading.start();
            requested.await();
            expander.cancel();
            cancelled.countDown();
            // After the thread ends, the dropped connection must still leave the expander
            // cancelled.
            reading.join();
            assertTrue(expander.isCancelled());
        } finally {
            server.stop(0);
        }

        // The next launch shows the saved list.
        assertEquals(TITLES, titles(Host.start()));
    }

    @Test
    public void saveAndLoadErrors() throws Exception {
        Audio279953_PlaylistManager manager = manager();
        // SAVE with no current list and SAVE with no file name each fail with ERROR_SAVING.
        Audio279953_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(action("SAVE", FILE));
        Audio279953_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio279953/list", null).build());
        manager.onHandleIntent(action("SAVE", null));
        assertEquals(Arrays.asList("ERROR:ERROR_SAVING", "ERROR:ERROR_SAVING"), broadcasts());

        // A file that cannot be parsed fails the load; the screen then expands afresh.
        Files.write(app.getFileStreamPath(FILE).toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
        Host host = Host.start();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals(TITLES, titles(host));
    }

    @Test
    public void remoteM3uGivesUrlTracksAndAMissingOneFails() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // The first entry is relative and titled by its EXTINF line; the second is an absolute
            // URL with no title.
            byte[] body = "#EXTM3U\n#EXTINF:-1,Remote One\none.mp3\nhttp://127.0.0.1/two.mp3\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            String[] one = {""};
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio279953/list", null);
            Playlist playlist = expander.expand(new String[] {base + "list.m3u"}, one, one, new String[] {"playlist"}).build();
            assertEquals(Playlist.PlaylistExpander.ExpandState.FINISHED, expander.state);
            // The relative entry is resolved against the list's base URL; the untitled one takes
            // its file name and is typed as a URL.
            assertEquals(base + "one.mp3", playlist.getUri(0));
            assertEquals("Remote One", playlist.getItem(0).title);
            assertEquals("two.mp3", playlist.getItem(1).title);
            assertEquals(AudioItem.Type.URL, playlist.getItem(1).type);

            Playlist.PlaylistExpander failing = new Playlist.PlaylistExpander("Audio279953/list", null);
            // The server has no context for this path, so the fetch fails and build returns null.
            assertNull(failing.expand(new String[] {base + "missing.m3u"}, one, one, new String[] {"playlist"}).build());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void nextAndPreviousFollowModes() {
        // Three asset tracks a, b and c at indexes 0 to 2.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        String[] three = {"a", "b", "c"};
        expander.setTrackArrays(three, three, three, new String[] {"asset", "asset", "asset"});
        Playlist p = expander.build();
        Playlist.AdvanceType manual = Playlist.AdvanceType.MANUAL, auto = Playlist.AdvanceType.AUTOMATIC;
        p.setCurrentIndex(2);
        // A manual next from the last index wraps to 0, and previous from 0 wraps back to 2.
        assertEquals(0, p.next(manual));
        assertEquals(2, p.previous());
        p.repeatMode = Playlist.RepeatMode.OFF;
        // Repeat off: an automatic next from the last track returns -1 and the index stays at 2.
        assertEquals(-1, p.next(auto));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // One track: an automatic next repeats index 2, while a manual next still moves on to 0.
        assertEquals(2, p.next(auto));
        assertEquals(0, p.next(manual));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // All tracks: an automatic next from the last track wraps to 0.
        assertEquals(0, p.next(auto));

        // Shuffled, the moves follow shuffleOrder: 2, 0, 1.
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        p.setCurrentIndex(2);
        // From 2, first in the order, an automatic next gives 0 and a manual next gives 1, the
        // last in the order.
        assertEquals(0, p.next(auto));
        assertEquals(1, p.next(manual));
        p.repeatMode = Playlist.RepeatMode.OFF;
        // Repeat off at the end of the order ends with -1; a manual next wraps to 2, and previous
        // from there wraps back to 1.
        assertEquals(-1, p.next(auto));
        assertEquals(2, p.next(manual));
        assertEquals(1, p.previous());
        // A fresh shuffle must hold each index exactly once, whatever its order.
        p.shuffle();
        List<Integer> order = new ArrayList<>(p.shuffleOrder);
        Collections.sort(order);
        assertEquals(Arrays.asList(0, 1, 2), order);
    }
}
