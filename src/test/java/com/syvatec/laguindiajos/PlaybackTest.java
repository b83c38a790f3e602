/*
 * Drives the player screen end to end under Robolectric, with Host binding it to the live
 * AudioService and delivering each service it starts. Each test gets a fresh Host in setUp, acts
 * through views, options-menu items or the seek bar listener, then pumps so that service starts
 * and their broadcasts settle before it checks both the service and the screen. Host's media
 * provider makes every source a two-second track, which fixes the total time shown and the idle
 * span finishTrack needs to cross a track's end.
 */
package com.syvatec.laguindiajos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;
    private Audio279953 activity;
    /**
     * This is the same instance Host bound the screen to, so the assertions see exactly what the
     * screen's taps changed.
     */
    private AudioService service;

    @Before
    public void setUp() {
        host = Host.start();
        activity = host.activity;
        service = host.service(AudioService.class);
    }

    /**
     * The recycler's first child is taken as the group that holds the rows; getChildAt returns
     * null past the last row, which the first test uses to prove there is no extra row.
     */
    private View row(int index) {
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(index);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Pumping after the tap delivers what the screen started and lets the service's broadcasts
     * reach the screen before anything is asserted.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        host.pump();
    }

    private void playRow(int index) {
        row(index).performClick();
        host.pump();
    }

    /**
     * A throwaway PopupMenu supplies an empty Menu, the activity fills it with its options, and
     * the item is then selected by id as the toolbar would do it.
     */
    private void menu(int id) {
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.play)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(id));
        host.pump();
    }

    /**
     * 2100 ms is just past the 2000 ms every track lasts, so the player's completion fires; the
     * pump then delivers whatever the service starts in response.
     */
    private void finishTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        host.pump();
    }

    @Test
    public void screenShowsTitleAndOneRowPerTrack() {
        assertEquals("Audio Player", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        String[] titles = {"First Track", "Second Track", "Third Track", "Fourth Track"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.title)).getText().toString());
        }
        assertNull(row(titles.length));
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        playRow(1);
        assertTrue(service.isPlaying());
        assertEquals("Second Track", service.getCurrentItem().title);
        assertEquals("Second Track", text(R.id.track_title));
        // The 2000 ms duration is shown as minutes and seconds, 0:02.
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        // The screen takes only this app's broadcasts, and a missing or unknown state changes nothing.
        for (ShadowApplication.Wrapper receiver : shadowOf(host.app).getRegisteredReceivers()) {
            // Every receiver registered so far must carry the RECEIVER_NOT_EXPORTED flag.
            assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags & Context.RECEIVER_NOT_EXPORTED);
        }
        for (String state : new String[] {null, "Buffering"}) {
            host.app.sendBroadcast(new Intent("com.syvatec.laguindiajos.broadcast.STATE_CHANGED")
                    .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.syvatec.laguindiajos.extra.STATE", state));
            host.pump();
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void pauseAndPlayResume() {
        playRow(0);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("First Track", service.getCurrentItem().title);
    }

    @Test
    public void nextAndPrevMoveTheServiceWhileThisListPlays() {
        playRow(0);
        click(R.id.next);
        assertEquals("Second Track", service.getCurrentItem().title);
        click(R.id.prev);
        // From Second, one prev gives First and the next prev wraps to Fourth, the last of the
        // four tracks.
        click(R.id.prev);
        assertEquals("Fourth Track", service.getCurrentItem().title);
    }

    @Test
    public void nextAndPrevMoveTheListCursorWhenNothingOfThisListPlays() {
        // With no list in the service, next and prev only move the screen's cursor, seen through
        // each row's now_playing marker, and the service stays stopped.
        service.setPlaylist(null);
        click(R.id.next);
        click(R.id.next);
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.now_playing).getVisibility());
        click(R.id.prev);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.now_playing).getVisibility());
        assertTrue(service.isStopped());
    }

    @Test
    public void nextWithoutPlaylistSaysSo() {
        // A second screen built directly; its tap is checked right after performClick, with no
        // Host pump in between.
        Audio279953 bare = Robolectric.buildActivity(Audio279953.class).setup().get();
        bare.findViewById(R.id.next).performClick();
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        playRow(0);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag does; 1500 ms then shows
        // as 0:01, the half second dropped.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        host.pump();
        assertEquals(1500, service.getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleIsToggledSetAndKept() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Shuffle chosen before anything plays must survive leaving and returning, and reach the
        // service on the next play, where shuffleOrder holds one entry per track.
        host.restart();
        click(R.id.play);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(4, service.getPlaylist().shuffleOrder.size());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        // The menu entry sets shuffle on rather than toggling it.
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void repeatCyclesIsSetAndKept() {
        playRow(0);
        // The indicator cycles from off to one track, then to all tracks, then back to off.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Leaving and returning keeps the repeat mode the service holds.
        host.restart();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void stopAndGoToCurrentTrackMenus() {
        playRow(2);
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // After stop there is no current track, so the menu entry only toasts.
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        // With the repeat mode the screen starts with, the end of the last track stops playback.
        playRow(3);
        finishTrack();
        assertTrue(service.isStopped());

        // One track replays First; all tracks wraps from Fourth to First; off moves from First on
        // to Second.
        menu(R.id.repeat_mode_single);
        playRow(0);
        finishTrack();
        assertTrue(service.isPlaying());
        assertEquals("First Track", service.getCurrentItem().title);

        menu(R.id.repeat_mode_all);
        playRow(3);
        finishTrack();
        assertTrue(service.isPlaying());
        assertEquals("First Track", service.getCurrentItem().title);

        menu(R.id.repeat_mode_off);
        playRow(0);
        finishTrack();
        assertEquals("Second Track", service.getCurrentItem().title);
    }
}
