/*
 * Service that plays one playlist track at a time, using a fresh MediaPlayer for each track.
 * Clients bind to reach the service through LocalBinder and set the playlist, then start it with
 * the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions. play opens the track from the assets, under
 * the playlist folder, or from its uri, and prepares it asynchronously. onPrepared starts it,
 * onCompletion moves on through the playlist, and onError stops it. Every state change is copied
 * into the playlist and broadcast with the current item, alongside TRACK_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED and ERROR broadcasts.
 */
package com.syvatec.laguindiajos;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer; bound for its state and started with actions.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped;

        /** The state a broadcast's STATE extra names, or null when it is missing or unknown. */
        static PlaybackState fromName(String name) {
            // valueOf throws NullPointerException for a null name and IllegalArgumentException for
            // an unknown one; both give null.
            try {
                return valueOf(name);
            } catch (IllegalArgumentException | NullPointerException e) {
                return null;
            }
        }
    }

    private static final String ACTION = "com.syvatec.laguindiajos.audio.action.";
    private static final String BROADCAST = "com.syvatec.laguindiajos.broadcast.";
    private static final String EXTRA = "com.syvatec.laguindiajos.extra.";

    /**
     * Playback errors in a row.
     */
    int errorCount;
    private boolean autoPlay;
    private MediaPlayer player;
    /**
     * Changed only through setState, so the playlist copy and the broadcasts stay in step with it.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            // A paused track resumes when it is the one asked for.
            if (state == PlaybackState.Paused && playlist != null && (index == -1 || index == playlist.getCurrentIndex())
                    && AudioItem.isSameTrack(currentItem, playlist.getCurrentItem())) {
                // Paused is reached only from Playing, so the player still holds the paused track
                // here.
                player.start();
                setState(PlaybackState.Playing);
            } else if (playlist != null) {
                // Without an index the current track plays, or the first one when there is none.
                if (index == -1) {
                    // If the playlist yields an invalid index, play returns without changing
                    // anything.
                    index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : playlist.next(Playlist.AdvanceType.MANUAL);
                }
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                play(playlist.next(Playlist.AdvanceType.MANUAL));
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                play(playlist.previous());
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated to replay lost
        // commands.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    String getPlayAction() {
        return ACTION + "PLAY";
    }

    String getPauseAction() {
        return ACTION + "PAUSE";
    }

    String getStopAction() {
        return ACTION + "STOP";
    }

    String getNextAction() {
        return ACTION + "NEXT";
    }

    String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The old player is released before the index moves, so a failed open below leaves no
        // player and the new index current.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // E.g. folder "audio" and uri "a.mp3" open asset "audio/a.mp3"; a null or empty
                // folder opens "a.mp3".
                String path = folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // setDataSource has already taken the descriptor when it returns, so it can be
                // closed here.
                afd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
        } catch (IOException | RuntimeException e) {
            // An unreadable asset or a bad uri counts as a playback error: the count grows, the
            // player is released and ERROR is broadcast.
            fail(e.getMessage());
            return;
        }
        // Preparing and the new track are broadcast before prepareAsync; onPrepared or onError
        // follows later.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        player.prepareAsync();
    }

    private void stop() {
        releasePlayer();
        // Nothing is broadcast when already stopped, so repeated STOP actions stay silent.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail(String message) {
        // Grows by one for each failure and resets to 0 in onPrepared, so it counts failures in a
        // row.
        errorCount++;
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message != null ? message : ""));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        errorCount = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At the end of a track the playlist moves on as its repeat mode says; at its end playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Without a playlist, next is -1 and playback stops.
        int next = playlist != null ? playlist.next(Playlist.AdvanceType.AUTOMATIC) : -1;
        if (next == -1) {
            stop();
        } else {
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Playback error " + what + "/" + extra);
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        // The state goes out by name; receivers turn it back with PlaybackState.fromName.
        intent.putExtra(EXTRA + "STATE", newState.name());
        // This service always sends PLAYER_TYPE 0.
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    PlaybackState getState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    boolean isStreaming() {
        // True only while playing, so a paused stream reports false.
        return isPlaying() && currentItem != null && currentItem.type.isStream();
    }

    /**
     * A track is loaded once it is prepared, while it plays or is paused.
     */
    boolean isTrackLoaded() {
        // Preparing is excluded because the position, duration and seek calls below need a
        // prepared player.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    int getCurrentPosition() {
        // -1 stands for no loaded track, and getDuration uses the same convention.
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    void seekTo(int millis) {
        if (isTrackLoaded()) {
            player.seekTo(millis);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // Falls back to the uri when the title is null or empty.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * With no playlist the mode is dropped and getRepeatMode reports OFF.
     */
    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
