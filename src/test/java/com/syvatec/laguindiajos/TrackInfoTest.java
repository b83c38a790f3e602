/*
 * Tests the track-info flow, from choosing the context-menu entry through the wait dialog and the
 * background task to the info dialog. A local HTTP server stands in for a stream's status page;
 * the test controls its reply through status, page and hold and counts requests in hits. Asset
 * tracks get their tags from the shadow metadata retriever, and streams read the server's
 * comma-separated status line. Each test starts the host activity and the server before it runs,
 * and stops the server afterwards.
 */
package com.syvatec.laguindiajos;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private Host host;
    private Audio279953 activity;
    private HttpServer server;
    /**
     * hits, status, page and hold are shared with the server's handler thread, so they are atomic
     * or volatile.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * When hold is set, each request waits on this latch; tearDown counts it down so no handler is
     * left waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private volatile int status = 200;
    private volatile String page;
    private volatile boolean hold;

    @Before
    public void setUp() throws Exception {
        host = Host.start();
        activity = host.activity;
        // Port 0 picks a free port, which streamAt reads back to build the stream URI.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            try {
                if (hold) {
                    // The handler waits at most five seconds, then answers anyway.
                    release.await(5, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the reply is still sent.
                Thread.currentThread().interrupt();
            }
            // Tests that reach the server set page first; the body length is sent as the content
            // length.
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private AudioItem item(int index) {
        // The playlist is a private field of the activity, read by reflection.
        Playlist playlist = ReflectionHelpers.getField(activity, "currentPlaylist");
        return playlist.getItem(index);
    }

    private void streamAt(int index) {
        AudioItem stream = item(index);
        // Every path is served by the root context, so the stream URI just has to point at this
        // server's port.
        stream.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        stream.title = "Radio";
        stream.description = "A radio.";
        stream.type = AudioItem.Type.STREAM;
    }

    // The track's context menu entry "Track info" (group 6, the track index as id).
    private void choose(int index) {
        // The throwaway PopupMenu only supplies a MenuItem with group 6 and the track index as its
        // id.
        activity.onContextItemSelected(new PopupMenu(activity, activity.findViewById(R.id.play)).getMenu().add(6, index, 0, "x"));
    }

    // Chooses track info and waits for dialog 2, then returns it.
    private Dialog open(int index) {
        choose(index);
        // Pumps until the activity marks the info dialog as shown, for at most 5000 ms.
        assertTrue(host.pumpUntil(() -> activity.showingTrackInfo, 5000));
        Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void ok(Dialog dialog) {
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click is handled on the main looper, so it is pumped before the test goes on.
        host.pump();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void assetTrackShowsItsTagsAndHidesEmptyFields() throws Exception {
        // The shadow retriever keys a descriptor source by the object; key it by offset instead.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The metadata is keyed by the same offset-based source that the activity builds when it
        // opens this asset.
        AssetFileDescriptor afd = activity.getAssets().openFd("Audio279953/track1.ogg");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "The Album");
        // This date must show as the year 2024.
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_DATE, "20240101T000000.000Z");

        Dialog dialog = open(0);
        assertEquals("First Track", text(dialog, R.id.title_text));
        assertEquals("The Artist", text(dialog, R.id.artist_text));
        assertEquals("The Album", text(dialog, R.id.album_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        assertEquals("The first track.", text(dialog, R.id.description_text));
        assertTrue(shown(dialog, R.id.artist_heading) && shown(dialog, R.id.description_heading));
        assertFalse(shown(dialog, R.id.shoutcast_heading) || shown(dialog, R.id.shoutcast_line));
        // An asset's info is read without leaving a task behind.
        assertNull(activity.trackInfoTask);
        ok(dialog);
        assertFalse(activity.showingTrackInfo);

        // A track without tags or title: the placeholder title, the tag headings hidden.
        item(1).title = "";
        dialog = open(1);
        assertEquals(activity.getString(R.string.track_has_no_title), text(dialog, R.id.title_text));
        assertFalse(shown(dialog, R.id.artist_heading) || shown(dialog, R.id.album_text) || shown(dialog, R.id.year_line));
        assertEquals("The second track.", text(dialog, R.id.description_text));
    }

    @Test
    public void streamTrackShowsItsServerStatus() {
        // The fields are read as listeners 5, status 1 (Online), peak 9, max 100, unique 4 and
        // bitrate 128, and the rest is the song, commas included.
        page = "<html><body>5,1,9,100,4,128,Song, with a comma</body></html>";
        streamAt(1);
        Dialog dialog = open(1);
        // The dialog lines are joined with the platform line separator.
        String nl = System.getProperty("line.separator");
        assertEquals("Radio" + nl + nl + "Song, with a comma", text(dialog, R.id.title_text));
        assertEquals("Online" + nl + "Listeners: 5 (4 unique)" + nl + "Peak listeners: 9" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertTrue(shown(dialog, R.id.shoutcast_heading));
        assertEquals("A radio.", text(dialog, R.id.description_text));
        // A good status page is not remembered as bad.
        assertNull(activity.lastBadStatusUrl);
        ok(dialog);

        // A second stream on the same screen shows its own title and status.
        page = "<html><body>2,1,3,50,2,64,Other Song</body></html>";
        streamAt(2);
        item(2).title = "Other Radio";
        dialog = open(2);
        assertEquals("Other Radio" + nl + nl + "Other Song", text(dialog, R.id.title_text));
        assertEquals("Online" + nl + "Listeners: 2 (2 unique)" + nl + "Peak listeners: 3" + nl
                + "Max listeners: 50" + nl + "Bitrate: 64 kbps", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void badStatusPagesAreRememberedFailuresAreNot() {
        streamAt(1);
        String uri = item(1).uri;
        // -1: a page without a status line; -3: an HTTP error page. Both are remembered.
        for (int code : new int[]{200, 500}) {
            // Each round starts with nothing remembered, so it checks its own page.
            activity.lastBadStatusUrl = null;
            status = code;
            page = "<html><body>no status here</body></html>";
            int before = hits.get();
            Dialog dialog = open(1);
            // Exactly one request reaches the server per round.
            assertEquals(before + 1, hits.get());
            assertEquals("Radio", text(dialog, R.id.title_text));
            assertEquals("A radio.", text(dialog, R.id.description_text));
            assertFalse(shown(dialog, R.id.shoutcast_heading));
            assertEquals(uri, activity.lastBadStatusUrl);
            ok(dialog);
            // The same stream is not fetched again; the dialog shows the item alone.
            dialog = open(1);
            // The remembered URL stops a second request: the count is unchanged.
            assertEquals(before + 1, hits.get());
            assertEquals("Radio", text(dialog, R.id.title_text));
            ok(dialog);
        }
        // -2: no server there. The dialog still opens, and nothing is remembered.
        activity.lastBadStatusUrl = null;
        // With the server stopped, the connection fails.
        server.stop(0);
        Dialog dialog = open(1);
        assertEquals("A radio.", text(dialog, R.id.description_text));
        assertNull(activity.lastBadStatusUrl);
    }

    @Test
    public void assetThatCannotBeOpenedToastsUnableToGetTrackInfo() {
        // No asset has this name, so opening it fails and only a toast results.
        item(1).uri = "missing.ogg";
        choose(1);
        host.pump();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // (Robolectric's removeDialog forgets the dialog without dismissing it.)
        assertNull(shadowOf(activity).getDialogById(3));
        // A failed asset read leaves neither a task nor a pending item.
        assertNull(activity.trackInfoTask);
        assertNull(activity.pendingTrackInfoItem);
    }

    @Test
    public void cancellingTheWaitDialogCancelsTheTask() {
        page = "<html><body>5,1,9,100,4,128,Song</body></html>";
        // Holding the reply keeps the task running while the wait dialog is cancelled.
        hold = true;
        streamAt(1);
        choose(1);
        host.pump();
        TrackInfoTask task = activity.trackInfoTask;
        // While the task waits on the server, the latest dialog is the wait dialog.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        wait.cancel();
        host.pump();
        assertTrue(task.isCancelled());
        assertNull(activity.trackInfoTask);
        assertNull(activity.pendingTrackInfoItem);
        // Letting the held request finish must still not bring up the info dialog within 1000 ms.
        release.countDown();
        assertFalse(host.pumpUntil(() -> activity.showingTrackInfo, 1000));
    }
}
