/*
 * Runs an audio playlist screen. It builds the playlist from resource arrays, or asks
 * Audio279953_PlaylistManager to load or expand a saved JSON copy, and shows it in a RecyclerView.
 * Playback runs through a bound AudioService, which receives play, pause, stop, previous and next
 * intents. A second binding to AudioCacheService lets SyncCacheTask match cached downloads and
 * per-track status against the files on storage and the player state. Receivers registered in
 * onStart and removed in onStop carry state, position, now-playing text and playlist results back
 * into the seek bar, labels, title and list, while track context menus lead to ringtone setting
 * behind a permission chain, sharing and a track info dialog filled by background metadata tasks.
 */
package com.syvatec.laguindiajos;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the transport buttons. It is also the track click and
 * context-menu callback that updatePlaylistAdapter passes to PlaylistAdapter, so list rows and
 * buttons all route back into the methods below.
 */
public class Audio279953 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Shared by all instances; only isParentReachable consults it, to ask whether the "material"
     * theme is in use.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    private static boolean firstLaunch = true;
    /**
     * Position of this class's name in R.array.activity_000_classes, found in onCreate; it stays
     * -1 when the name is absent. Share actions pass it to ActivityTitles.getTitle for the
     * fallback "listening to" text.
     */
    int activityIndex = -1;
    /**
     * Kept so saveListIndex can read the first fully visible row and updatePlaylistAdapter can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created each time the cache service connects and cancelled in onStop; a new connection needs
     * a fresh task because an AsyncTask instance can execute only once.
     */
    private SyncCacheTask cacheSyncTask;
    /**
     * The playlist the list shows. After onServiceConnected or a playlist broadcast it can be the
     * very object the service plays, so changes to its index or modes then reach playback
     * directly.
     */
    private Playlist currentPlaylist;
    /**
     * Polls the service once per second while playing. It copies the position in milliseconds to
     * the seek bar and time label, then reposts itself on the seek bar only while isPlaying holds,
     * so a pause ends the loop until updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // onStop sets seekBar to null, so a run that fires after the screen stops does nothing
            // and does not repost.
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 from getCurrentPosition means no position is known; the label then reads
                // "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Receives the AudioService after bindService in onStart or playTrack, then brings the seek
     * bar, time blinker, playlist and mode indicators in line with it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the running service through serviceRef; every later call in this
            // class goes through the audioService field set here.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused when the screen connects starts the blinking time
            // label at once.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                scheduleHideTimeDisplay();
            }
            // Reconciles the two playlists. A service with no or an empty playlist takes the local
            // one without auto-play. A service already holding the same playlist wins, and the
            // local field and the adapter switch to its instance so both share one current index.
            // A service on a different playlist is left alone.
            if (currentPlaylist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                } else if (currentPlaylist.isSame(audioServicePlaylist)) {
                    currentPlaylist = audioServicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // When set, track 0 starts once and the flag clears so a later reconnect does not
                // restart it.
                if (restoringFromPlaylist) {
                    playTrack(0);
                    restoringFromPlaylist = false;
                }
            }
            // The indicators show the persisted modes, read through getShuffleMode and
            // getRepeatMode.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // serviceBindRequested stays true, so onStart does not bind a second time; onStop
            // still unbinds because either flag triggers it.
            serviceBound = false;
        }
    };
    /**
     * Binds AudioCacheService, points it at this screen's cache file, then runs SyncCacheTask to
     * match cache entries against storage and playback.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheServiceBound = true;
            AudioCacheService cacheService = audioCacheService;
            if ("Audio279953_cache.dat".length() > 0) {
                // Three cases: no file loaded yet, so this file loads now; this file already
                // loaded, so any queued load is cleared; a different file loaded, so this one is
                // queued and the loaded one is saved first.
                if (cacheService.loadedFile == null || cacheService.loadedFile.length() == 0) {
                    cacheService.loadCache("Audio279953_cache.dat");
                } else if ("Audio279953_cache.dat".equals(cacheService.loadedFile)) {
                    cacheService.queuedLoadFile = "";
                } else {
                    cacheService.queuedLoadFile = "Audio279953_cache.dat";
                    cacheService.saveCache(cacheService.loadedFile);
                }
            }
            // The activity is set before execute because doInBackground reads the playlist and
            // both services through it.
            cacheSyncTask = new SyncCacheTask();
            cacheSyncTask.activity = Audio279953.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Any pending cache request is dropped together with the binding.
            pendingCacheLoad = null;
        }
    };
    // Blinks the current time display while playback is paused.
    private DelayedHider timeBlinker = new DelayedHider(new Runnable() {
        @Override
        public final void run() {
            // Each run applies the stored flag and then inverts it, so successive runs alternate
            // between shown and hidden.
            if (currentTimeView != null) {
                if (currentTimeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                currentTimeVisible = !currentTimeVisible;
            }
        }
    });
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested marks a
     * bindService call still waiting; together they keep onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Last title given to setTrackTitle, saved as "StatusText" so a rotation restores the title
     * before the service reconnects.
     */
    private String currentTrackTitle;
    /**
     * Tints replaced by applyThemeColor during onCreate and again when onToolbarSwatchReady
     * supplies a color. Transport icons use activeColor; idle shuffle and repeat indicators use
     * inactiveColor.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Play and pause share one slot: updatePlayPauseButtons shows exactly one of them.
     */
    private ImageButton playButton;
    private AudioService audioService;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; prepareTrackInfoDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    private AudioCacheService audioCacheService;
    private SeekBar seekBar;
    /**
     * Set on connection; cleared in onStop after unbinding, or when the service disconnects.
     */
    private boolean cacheServiceBound;
    private MenuItem refreshMenuItem;
    private boolean playlistExpandable;
    private CacheRequest pendingCacheLoad;
    /**
     * Saved under "LastBad7Html"; isNewStatusUrl compares stream URLs against it to decide whether
     * dialog 3 fetches stream status. Being volatile, a write on one thread is visible to reads on
     * another.
     */
    volatile String lastBadStatusUrl;
    /**
     * Toolbar swatch background, applied to the control bar in onToolbarSwatchReady.
     */
    private int controlsBackgroundColor;
    /**
     * These flags gate context menu entries and their handlers. With the initial values, ringtone,
     * notification and alarm entries are offered and share is not, and shareInMenu false removes
     * the toolbar share item.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationSoundAllowed = true;
    private boolean alarmSoundAllowed = true;
    private boolean shareAllowed = false;
    private boolean shareInMenu = false;
    /**
     * The visibility the blinker applies on its next run; each run flips it.
     */
    private boolean currentTimeVisible = false;
    /**
     * Reread from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A ringtone request carried across the settings page and the permission dialogs. The code is
     * the menu group (1 ringtone, 2 notification, 3 alarm), the index is the track, and -1 in
     * either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * When true, the next service connection or adapter update starts track 0 and clears it;
     * onCreate sets it false.
     */
    private boolean restoringFromPlaylist;
    /**
     * Records that the refresh spinner should run before the menu item exists; onCreateOptionsMenu
     * starts it once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the toolbar keeps its refresh item; onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;
    private int displayRotation = -1;
    /**
     * True while dialog 2 is showing; saved so a rotation brings the info back.
     */
    boolean showingTrackInfo;
    /**
     * Values shown by dialog 2. They survive rotation through the saved state, and setTrackInfo
     * writes them for streams.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of dialog 2's scroll view, restored after layout in prepareTrackInfoDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info lookup is running; saved as "GettingTrackInfo" so onCreate knows a lookup
     * was in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task; cancelled in onDestroy or when the progress dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Created with the activity on the main thread, so the runnables posted to it run on the UI
     * thread; dialog removal and showing go through it.
     */
    private final Handler handler = new Handler();
    private boolean retainingConfiguration;
    /**
     * One Toast reused by showToast, so quick taps replace the message instead of queuing new
     * toasts.
     */
    private Toast toast = null;

    /**
     * Builds "audio_event"; the callers in this class discard the value.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio279953_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only under the "material" theme.
        return themeHelper.hasTheme(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the options menu, then drops the share and refresh items this screen should not
     * show. The refresh item is kept in refreshMenuItem so the spinner can expand it later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareInMenu) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now.
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, the submenu entries matching the persisted shuffle and repeat
     * modes are checked, so changes made through the indicator buttons show up here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int repeatResId;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleModeMenu = shuffleItem.getSubMenu();
            if (shuffleModeMenu != null) {
                MenuItem menuItem = shuffleModeMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatModeMenu = repeatItem.getSubMenu();
            if (repeatModeMenu != null) {
                switch (getRepeatMode()) {
                    case OFF:
                        repeatResId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatResId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatResId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem2 = repeatModeMenu.findItem(repeatResId);
                if (menuItem2 != null) {
                    menuItem2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Toolbar actions. Shuffle entries return false so the superclass still sees them; repeat
     * entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Refresh stores the list position first, then reruns the expansion, which also
                // starts the spinner.
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String listeningText = "";
                // Share text prefers the service's now-playing text unless it is empty or the "no
                // track" string, and appends the URI for web links. Example: now-playing "Song A"
                // on a web link gives the listening_to string for "Song A", a space, then the
                // item's URI.
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (!(trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track)))) {
                        listeningText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (listeningText.length() > 0) {
                            listeningText = listeningText + " ";
                        }
                        listeningText = listeningText + currentItem.uri;
                    }
                } else if (!(this.currentPlaylist == null || this.currentPlaylist.getCurrentIndex() == -1)) {
                    listeningText = getListeningText(this.currentPlaylist.getCurrentItem());
                }
                // Last resort: the text names the screen itself.
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex));
                }
                // A plain-text SEND intent lets the user pick any app that accepts shared text.
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", listeningText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    // Stop is sent as an intent carrying the service's own stop action.
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // This entry only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Context menu rows carry the track index as item id and the action as group id.
     * onCreateTrackContextMenu here adds groups 1 to 4 and 6; the remaining groups handle
     * download, cancel, play, pause, stop, progress reset and delete. An id of -1 goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (this.ringtoneAllowed) {
                    // Ringtone-type groups need write-settings access first, which
                    // canWriteSettings reports as present below API 23. Without it the settings
                    // page is requested and the action resumes in onActivityResult.
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(1, trackIndex);
                        break;
                    }
                    requestWriteSettingsPermission(1, trackIndex);
                }
                break;
            case 2:
                if (this.notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(2, trackIndex);
                        break;
                    }
                    requestWriteSettingsPermission(2, trackIndex);
                }
                break;
            case 3:
                if (this.alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(3, trackIndex);
                        break;
                    }
                    requestWriteSettingsPermission(3, trackIndex);
                }
                break;
            case 4:
                // Share builds a SEND intent from the chosen row's track rather than the playing
                // one.
                if (this.shareAllowed) {
                    Intent share;
                    if (this.currentPlaylist != null) {
                        AudioItem shareItem = this.currentPlaylist.getItem(trackIndex);
                        if (shareItem != null) {
                            String listeningText = getListeningText(shareItem);
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex));
                            }
                            share = new Intent("android.intent.action.SEND");
                            share.setType("text/plain");
                            share.putExtra("android.intent.extra.TEXT", listeningText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            share = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        share = null;
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            case 6:
                if (this.currentPlaylist != null) {
                    AudioItem infoItem = this.currentPlaylist.getItem(trackIndex);
                    if (infoItem != null) {
                        infoItem.type.isStream();
                        // Stored so onPrepareDialog for dialog 3 knows which item to look up;
                        // showDialog(3) shows the progress dialog and starts the lookup.
                        this.pendingTrackInfoItem = infoItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.currentPlaylist != null) {
                    AudioItem autoplayItem = this.currentPlaylist.getItem(trackIndex);
                    // Only cacheable, non-stream items are downloaded. A bound cache service gets
                    // a direct call; otherwise a DOWNLOAD intent starts it. Group 11 passes true
                    // as the third argument and in the AUTOPLAY extra, group 12 passes false.
                    if (autoplayItem != null && autoplayItem.isCacheable() && !autoplayItem.type.isStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(autoplayItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.syvatec.laguindiajos.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.syvatec.laguindiajos.extra.FROM_URI", autoplayItem.uri);
                            intent.putExtra("com.syvatec.laguindiajos.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (this.currentPlaylist != null) {
                    AudioItem downloadItem = this.currentPlaylist.getItem(trackIndex);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(downloadItem.uri, false, false);
                            break;
                        }
                        Intent downloadIntent = new Intent("com.syvatec.laguindiajos.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.syvatec.laguindiajos.extra.FROM_URI", downloadItem.uri);
                        downloadIntent.putExtra("com.syvatec.laguindiajos.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                break;
            case 13:
                if (this.currentPlaylist != null && this.audioCacheService != null) {
                    AudioItem cancelItem = this.currentPlaylist.getItem(trackIndex);
                    if (cancelItem != null) {
                        AudioCacheService cacheService = this.audioCacheService;
                        String fromUri = cancelItem.uri;
                        // Only an entry whose cache status is DOWNLOADING gets a CANCEL intent,
                        // which goes to FileDownloader through the cache service's context.
                        if (cacheService.cache != null && fromUri != null && fromUri.length() > 0) {
                            CacheItem.Status status = cacheService.cache.getStatus(fromUri);
                            if (status != CacheItem.Status.QUEUED && status == CacheItem.Status.DOWNLOADING) {
                                Intent cancel = new Intent("com.syvatec.laguindiajos.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancel.putExtra("com.syvatec.laguindiajos.extra.FROM_URI", fromUri);
                                cacheService.startService(cancel);
                            }
                        }
                    }
                }
                break;
            case 14:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service holds; the error count and auto-play are reset first.
                if (this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSame(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(trackIndex)) {
                    this.audioService.errorCount = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSame(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(trackIndex)) {
                    this.audioService.errorCount = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                if (this.audioService != null && this.currentPlaylist != null) {
                    boolean cacheCleared;
                    // Resets a track's saved progress to zero. If it is the service's current
                    // track the player also seeks to 0. With no cache service and another track
                    // nothing changes, so the list is redrawn only when something was reset.
                    if (this.currentPlaylist.isSame(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(trackIndex)) {
                        this.audioService.errorCount = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.currentPlaylist.getUri(trackIndex), 0);
                        }
                        cacheCleared = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.currentPlaylist.getUri(trackIndex), 0);
                        cacheCleared = true;
                    } else {
                        cacheCleared = false;
                    }
                    if (cacheCleared) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.currentPlaylist != null) {
                    AudioItem deleteItem = this.currentPlaylist.getItem(trackIndex);
                    if (deleteItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.delete(deleteItem.uri);
                            break;
                        }
                        Intent deleteIntent = new Intent("com.syvatec.laguindiajos.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.syvatec.laguindiajos.extra.FROM_URI", deleteItem.uri);
                        startService(deleteIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports true, even when its conditions skipped the action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the control bar, wires buttons and list, finds activityIndex, restores saved
        // state, then either builds the playlist at once or asks the playlist manager for it. It
        // ends by setting the volume stream, loading the ad, reading the display rotation and
        // applying theme tints.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio279953_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // An inflated id of NO_ID keeps the stub's own id, so later lookups of
            // R.id.music_controls find the inflated layout.
            musicControls.setInflatedId(View.NO_ID);
            // inflate() returns the new view; the stub is hidden if nothing came back.
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Each button found gets this activity as its click listener; buttons absent from the
        // layout are skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes do not alter the RecyclerView's own size, so it can skip
        // relayout of itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Linear search by fully qualified name. Example: if entry 2 of the array is
        // "Audio279953", the class name "com.syvatec.laguindiajos.Audio279953" equals the prefix
        // plus that entry, giving i = 2; no match gives -1.
        if (this.activityIndex == -1) {
            String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            int i = 0;
            while (true) {
                if (i >= activityClassNames.length) {
                    i = -1;
                    break;
                } else if (className.equals(packagePrefix + activityClassNames[i])) {
                    break;
                } else {
                    i++;
                }
            }
            this.activityIndex = i;
        }
        boolean retrieveTrackInfo = false;
        if (savedInstanceState != null) {
            // A lookup in progress or an open dialog both mean track info must come back; here
            // that only changes the max age passed to loadPlaylist.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                retrieveTrackInfo = true;
            } else {
                retrieveTrackInfo = this.showingTrackInfo;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.currentTrackTitle = savedInstanceState.getString("StatusText");
            // The title is restored right away so the bar is not blank before the service
            // reconnects.
            if (this.currentTrackTitle != null) {
                setTrackTitle(this.currentTrackTitle);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        this.restoringFromPlaylist = false;
        // With nothing in flight at the manager, an expandable playlist is loaded from
        // "Audio279953_playlist.json" with a max age of 86400000 ms (24 hours), or 0 when track
        // info must be restored. A fixed playlist is built right here from the four resource
        // arrays.
        if (!Audio279953_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                if (this.showingTrackInfo || retrieveTrackInfo) {
                    loadPlaylist(0L);
                } else {
                    loadPlaylist(86400000L);
                }
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio279953/playlist_765351_245788_279953";
                expander.source = Playlist.PlaylistExpander.Source.RESOURCES;
                Resources resources = getResources();
                expander.setTrackArrays(resources.getStringArray(R.array.Audio279953_track_files),
                        resources.getStringArray(R.array.Audio279953_track_titles),
                        resources.getStringArray(R.array.Audio279953_track_descriptions),
                        resources.getStringArray(R.array.Audio279953_track_types));
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                // build() returns the playlist directly, so the adapter can be set now without
                // waiting for a broadcast.
                this.currentPlaylist = expander.build();
                updatePlaylistAdapter();
            }
        } else {
            // The manager is busy and its broadcast delivers the playlist later. A fresh start
            // recomputes expandability, a restored start keeps the saved flags, and the spinner
            // runs only for an expansion.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio279953_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The "window" system service is the WindowManager.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColor to take its colors from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here must match those onCreate reads; a key renamed on one side
        // restores null, false or 0.
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadStatusUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is saved only while dialog 2 shows and its view exists; otherwise no
        // offset is stored and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.currentTrackTitle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; the next onPause
        // clears it.
        this.retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to a stopped screen refreshes an expandable playlist: a manager status of
        // EXPANDED expands again, SAVED reloads with the 24-hour max age, and other states do
        // nothing.
        if (this.playlistExpandable) {
            AdLoader.getInstance();
            PlaylistStatus status = Audio279953_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on each pause so updatePlaylistAdapter can scroll back to it.
        saveListIndex();
        this.retainingConfiguration = false;
    }

    @Override
    protected void onStart() {
        // Binds both services and registers three receivers. Each receiver field is null after
        // onStop, so each start registers every receiver once.
        super.onStart();
        // The player type is reread each start so preference changes take effect.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.syvatec.laguindiajos.audio.action.START", null, this, AudioService.class);
            // The START intent asks the service for player type 0.
            intent.putExtra("com.syvatec.laguindiajos.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            bindService(new Intent("com.syvatec.laguindiajos.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // The filters list every action the receivers' onReceive methods check; a new action
            // needs adding in both places.
            IntentFilter intentFilter = new IntentFilter("com.syvatec.laguindiajos.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.syvatec.laguindiajos.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.syvatec.laguindiajos.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.syvatec.laguindiajos.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.syvatec.laguindiajos.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                AudioCacheService.registerAppReceiver(this, this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.syvatec.laguindiajos.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.syvatec.laguindiajos.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                AudioCacheService.registerAppReceiver(this, this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.syvatec.laguindiajos.Audio279953.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.syvatec.laguindiajos.Audio279953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.syvatec.laguindiajos.Audio279953.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.syvatec.laguindiajos.Audio279953.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.syvatec.laguindiajos.Audio279953.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                AudioCacheService.registerAppReceiver(this, this.playlistManagerReceiver, intentFilter3);
            }
        }
        // Reattaches the seek bar, which onStop cleared, and syncs it with a service that is
        // already connected.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Reverses onStart: saves an expandable playlist unless the manager is already saving or
        // expanding, cancels the sync task, unbinds both services, unregisters the receivers and
        // drops cached views.
        super.onStop();
        if (this.playlistExpandable && !Audio279953_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            // cancel(true) may interrupt the background loop, which also checks isCancelled
            // between tracks.
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        // Unbinds also while the bind is still pending, because bindService already registered the
        // connection.
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping these views stops progressUpdater and makes the next updateSeekBar and
        // setTrackTitle look them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running metadata lookup and drops the pending item and the service
        // reference.
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means the swatch has no background; the foreground color goes to applyThemeColor,
        // where -1 again means use theme colors.
        if (backgroundColor != -1) {
            this.controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        applyThemeColor(foregroundColor);
    }

    private void startRefreshAnimation() {
        // Expands the refresh item's action view; if the menu is not built yet, the request is
        // remembered in startProgressWhenReady instead.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    void stopRefreshAnimation() {
        // Collapses the action view and clears any pending request.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    private void updatePlaylistAdapter() {
        // The first call creates the adapter with this activity as all three listeners; later
        // calls only swap its playlist. It then scrolls to the saved "listIndex" and, when
        // restoring, starts track 0 if the service is stopped, or paused on another playlist.
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist));
            } else {
                PlaylistAdapter adapter2 = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter2 != null) {
                    adapter2.setPlaylist(this.currentPlaylist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }
            if (this.restoringFromPlaylist && this.currentPlaylist != null && this.audioService != null) {
                boolean isSamePlaylist = this.currentPlaylist.isSame(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                this.restoringFromPlaylist = false;
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the saved playlist file; the answer arrives in
        // PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.syvatec.laguindiajos.Audio279953.PlaylistManager.action.LOAD", null, this, Audio279953_PlaylistManager.class);
        intent.putExtra("com.syvatec.laguindiajos.PlaylistManager.extra.FILENAME", "Audio279953_playlist.json");
        intent.putExtra("com.syvatec.laguindiajos.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        // Rebuilds the playlist. A template with this screen's id, update mode and current shuffle
        // and repeat modes goes into the manager's static holder, and the intent carries the four
        // track array resource ids plus the save file name. PLAYLIST_EXPANDED reports completion.
        Intent intent = new Intent("com.syvatec.laguindiajos.Audio279953.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio279953_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio279953/playlist_765351_245788_279953";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio279953_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.syvatec.laguindiajos.PlaylistManager.extra.FILES_RES_ID", R.array.Audio279953_track_files);
        intent.putExtra("com.syvatec.laguindiajos.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio279953_track_titles);
        intent.putExtra("com.syvatec.laguindiajos.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio279953_track_descriptions);
        intent.putExtra("com.syvatec.laguindiajos.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio279953_track_types);
        intent.putExtra("com.syvatec.laguindiajos.PlaylistManager.extra.FILENAME", "Audio279953_playlist.json");
        // With this flag the expanded result is also written to the file, so the EXPANDED branch
        // of the receiver does not save again.
        intent.putExtra("com.syvatec.laguindiajos.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void savePlaylist() {
        // Places the local playlist in the manager's holder and asks the manager to write it to
        // the JSON file.
        Intent intent = new Intent("com.syvatec.laguindiajos.Audio279953.PlaylistManager.action.SAVE", null, this, Audio279953_PlaylistManager.class);
        intent.putExtra("com.syvatec.laguindiajos.PlaylistManager.extra.FILENAME", "Audio279953_playlist.json");
        Audio279953_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        startService(intent);
    }

    private void saveListIndex() {
        // Stores scroll and playback position in the activity's private preferences.
        // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, such as
        // with an empty list, and that is stored as 0.
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.currentPlaylist != null) {
                        // The state name and current index let a later screen see where playback
                        // was.
                        editor.putString("playerState", this.currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
                    }
                    // commit() writes synchronously, so the values are on disk before the activity
                    // can be killed.
                    editor.commit();
                }
            }
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds the same playlist as the screen, whether playing, paused
        // or stopped; most controls use it to decide whether to act on the service.
        return this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSame(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // WRITE_SETTINGS is a special access from API 23 on; older versions report true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        // Used to hide the ringtone menu entry and to refuse ringtone setting on devices without a
        // phone radio.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports no
        // telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isCachedFileAvailable(String fromUri) {
        // True only when the cache service's file path for the URI exists on disk; a null or empty
        // URI or a missing service gives false.
        return this.audioCacheService != null && fromUri != null && fromUri.length() > 0 && new File(this.audioCacheService.getFilePath(fromUri)).exists();
    }

    private void cancelHideTimeDisplay() {
        // Removes a pending blink and forces the label visible, so playback does not leave it
        // hidden mid-blink.
        if (this.timeBlinker != null && this.currentTimeView != null) {
            DelayedHider hider = this.timeBlinker;
            hider.handler.removeCallbacks(hider.hideRunnable);
            hider.scheduled = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void scheduleHideTimeDisplay() {
        // The scheduled flag keeps repeated calls, such as a pause broadcast after
        // onServiceConnected already scheduled a blink, from posting twice.
        if (this.timeBlinker != null) {
            DelayedHider hider = this.timeBlinker;
            if (!hider.scheduled) {
                hider.handler.postDelayed(hider.hideRunnable, hider.delayMillis);
                hider.scheduled = true;
            }
        }
    }

    private void resetProgress() {
        // Zeroes the bar and the current-time label when playback stops; the bar is looked up if
        // onStop cleared it.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * onActivityResult reads pendingTrackIndex back after the settings page returns with request
     * code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Any choice other than the positive button clears the pending request.
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The system page opens for this package; its result returns with request
                        // code 50.
                        Intent permissionPage = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        permissionPage.setData(Uri.parse("package:com.syvatec.laguindiajos"));
                        startActivityForResult(permissionPage, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void updateSeekBar() {
        // Re-finds the seek bar and enables it only for a service on this playlist. With a loaded
        // track it sets the maximum to the duration, fills both labels, restarts progressUpdater
        // when playing and installs a listener for user drags; the play and pause buttons follow
        // isPlaying.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(false);
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.isTrackLoaded()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // A null title view means playTrack or onStop just cleared it, so the title is
                // refreshed from the service.
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int seekPosition = this.audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    this.seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                // The duration in milliseconds is formatted by TimeFormat for the total label; -1
                // shows "0:00".
                int durationMillis = this.audioService.getDuration();
                if (durationMillis != -1) {
                    setTotalTimeText(TimeFormat.format(durationMillis));
                } else {
                    setTotalTimeText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                // No track loaded yet: the bar stays at 0, but the drag listener and buttons below
                // are still set.
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean touchInitiated) {
                    // Only user drags seek, so progress set by the updater or by broadcasts does
                    // not feed back into the service. Example: dragging to 90000 seeks to 90000 ms
                    // and shows that time; the label follows the drag even when the service plays
                    // another playlist.
                    if (touchInitiated && audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing and the service holds this playlist; otherwise play shows.
        // Both views are looked up lazily.
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void applyThemeColor(int color) {
        // Takes the active tint from the argument, or from the toolbar theme's primary text color
        // when it is -1, and derives the inactive tint as that theme's disabled variant; without a
        // toolbar theme both stay equal. Transport icons and time texts get the active tint, and
        // shuffle and repeat the inactive one until updateShuffleIndicator and
        // updateRepeatIndicator recolor them.
        if (color == -1) {
            int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.themedContext(this, toolbarTheme));
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeAttrs.getDisabledColor(ThemeAttrs.themedContext(this, toolbarTheme), this.activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.activeColor);
        }
    }

    private void setCurrentTimeText(String timeText) {
        // Looked up lazily; calls made before the controls exist change nothing.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String title) {
        // The title is stored even when no view exists, so onSaveInstanceState and the Stopped
        // branch of the receiver still see it.
        this.currentTrackTitle = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void playTrack(int trackIndex) {
        // Marks the index current, then reads the item through the adapter's playlist to confirm
        // it exists. The service receives the local playlist and a play intent with the index. If
        // the service is not bound yet, the same intent binds it and onServiceConnected refreshes
        // the seek bar; otherwise updateSeekBar runs now.
        AudioItem item = null;
        if (this.currentPlaylist != null) {
            this.currentPlaylist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null;
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.errorCount = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.syvatec.laguindiajos.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the view makes updateSeekBar fetch the new now-playing title.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    // Copies the shuffle order from the local playlist into the service playlist when both match.
    private void syncServicePlaylist(Playlist playlist) {
        // Syncs the service with a playlist that arrived from the manager. If the service holds a
        // different playlist nothing changes. If it holds the same playlist as another instance or
        // with other content, the new one takes the index of the playing track and the player
        // state, and the service then switches to it with its error count reset.
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                Playlist current = this.currentPlaylist;
                boolean playlistsEqual;
                if (current == servicePlaylist) {
                    playlistsEqual = true;
                } else if (current instanceof Playlist) {
                    // Compares every listed field, including items and shuffle order; any
                    // difference triggers the index search below.
                    playlistsEqual = ObjectUtils.equal(servicePlaylist.id, current.id) && ObjectUtils.equal(servicePlaylist.title, current.title)
                            && ObjectUtils.equal(servicePlaylist.source, current.source) && ObjectUtils.equal(servicePlaylist.folder, current.folder)
                            && ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) && ObjectUtils.equal(servicePlaylist.updateMode, current.updateMode)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) && ObjectUtils.equal(servicePlaylist.currentIndex, current.currentIndex)
                            && ObjectUtils.equal(servicePlaylist.items, current.items) && ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder);
                } else {
                    playlistsEqual = false;
                }
                if (!playlistsEqual) {
                    if (!servicePlaylist.isSame(playlist)) {
                        return;
                    }
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    found: {
                        // The service's own index is kept when its item there is the track the
                        // service plays. Otherwise the playing item is searched in the new
                        // playlist by equals, then by URI ignoring case, and no match leaves -1.
                        // Example: service index 4 holds another track and the playing one is
                        // equal to position 2 of the new list, so the new index becomes 2.
                        if (servicePlaylistIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(servicePlaylistIndex), this.audioService.getCurrentItem())) {
                            AudioItem trackItem = this.audioService.getCurrentItem();
                            if (trackItem != null) {
                                foundByItem: {
                                    if (playlist.items != null && trackItem != null) {
                                        int size = playlist.items.size();
                                        for (servicePlaylistIndex = 0; servicePlaylistIndex < size; servicePlaylistIndex++) {
                                            if (trackItem.equals(playlist.items.get(servicePlaylistIndex))) {
                                                break foundByItem;
                                            }
                                        }
                                    }
                                    servicePlaylistIndex = -1;
                                }
                                if (servicePlaylistIndex == -1) {
                                    String trackUri = trackItem.uri;
                                    if (playlist.items != null && trackUri != null) {
                                        int size = playlist.items.size();
                                        for (servicePlaylistIndex = 0; servicePlaylistIndex < size; servicePlaylistIndex++) {
                                            if (trackUri.equalsIgnoreCase(playlist.items.get(servicePlaylistIndex).uri)) {
                                                break found;
                                            }
                                        }
                                    }
                                    servicePlaylistIndex = -1;
                                }
                            } else {
                                servicePlaylistIndex = -1;
                            }
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own index in place.
                    if (playlist.isValidIndex(servicePlaylistIndex)) {
                        playlist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                // The state is copied so saveListIndex records what the service is doing.
                playlist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.errorCount = 0;
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Shuffle on keeps the current drawable and tints it active; any other mode restores the
        // plain shuffle icon with the inactive tint.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF and unknown modes show the plain repeat icon inactive; ONE_TRACK swaps in the
        // repeat-one icon; ALL_TRACKS shows the plain icon active.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Applies the mode to the local and service playlists, persists it as "PLAYLIST_MODE" and
        // optionally shows a toast. Turning shuffle on reshuffles locally, then gives the service
        // a copy of the local order so both step through the same sequence.
        Playlist serviceCurrentPlaylist = null;
        if (this.currentPlaylist != null) {
            this.currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.currentPlaylist.shuffle();
            }
        }
        if (this.audioService != null) {
            serviceCurrentPlaylist = this.audioService.getPlaylist();
        }
        if (serviceCurrentPlaylist != null) {
            serviceCurrentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean orderCopied = false;
                if (this.currentPlaylist != null) {
                    Playlist master = this.currentPlaylist;
                    if (master == null || master.shuffleOrder == null) {
                        orderCopied = false;
                    } else {
                        // The order is copied only if its size matches the service's items or the
                        // service list is empty. Example: a local order of 10 entries against 10
                        // service items is copied; against 12 items the service shuffles on its
                        // own.
                        if (serviceCurrentPlaylist.items == null || serviceCurrentPlaylist.items.size() == 0 || master.shuffleOrder.size() == serviceCurrentPlaylist.items.size()) {
                            serviceCurrentPlaylist.shuffleOrder = new ArrayList<>(master.shuffleOrder);
                            orderCopied = true;
                        } else {
                            orderCopied = false;
                        }
                    }
                }
                if (!orderCopied) {
                    serviceCurrentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences settings = getSharedPreferences("com.syvatec.laguindiajos.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Sets the mode on the service and the local playlist, redraws the indicator, persists
        // "REPEAT_MODE" and optionally shows a toast.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getSharedPreferences("com.syvatec.laguindiajos.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored preference wins, defaulting to SEQUENTIAL. Since valueOf of the default name
        // returns that constant, mode is non-null whenever the preferences exist, and the playlist
        // and service fallbacks apply only if they do not. Enum.valueOf throws
        // IllegalArgumentException for a stored name that matches no constant.
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.syvatec.laguindiajos.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode != null) {
            return mode;
        }
        if (this.currentPlaylist != null) {
            return this.currentPlaylist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same lookup for "REPEAT_MODE", with OFF as the default.
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.syvatec.laguindiajos.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode != null) {
            return mode;
        }
        if (this.currentPlaylist != null) {
            return this.currentPlaylist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * The types are RingtoneManager's ringtone, notification and alarm types. Menu group 3 maps to
     * the alarm type, and any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private boolean isNewStatusUrl(String urlText) {
        // The method returns true when the URL differs from lastBadStatusUrl, including when none
        // is stored. A null URL is never new.
        return urlText != null && !urlText.equals(this.lastBadStatusUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info in an inflated view kept in trackInfoView, and OK or back
        // clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog; cancelling it
        // stops the running task and removes the dialog so the next request builds it anew.
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.track_info_dialog_title);
                return dialogBuilder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only a task that is still set is cancelled; without one the cancel
                        // leaves the state as it is.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info dialog is filled only while showingTrackInfo is set.
        if (id != 2 || this.showingTrackInfo) {
            prepareTrackInfoDialog(id);
        }
    }

    // Fills the info dialog's views from the trackInfo fields (dialog 2's path), if they exist.
    void updateTrackInfoViews() {
        prepareTrackInfoDialog(2);
    }

    // The lookup is over: a rotation from here on does not restart it, and dialog 2 opens at the top.
    void prepareTrackInfo() {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        this.trackInfoScrollY = 0;
    }

    private void prepareTrackInfoDialog(int id) {
        // For dialog 2, each section's heading, rule and text hide together when its value is
        // empty and show with the value otherwise; a missing title shows the "no title" string.
        // For dialog 3, the lookup for pendingTrackInfoItem starts, or the dialog is removed when
        // there is none.
        if (id == 2) {
            if (this.trackInfoView == null) {
                return;
            }
            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                    titleText.setText(getString(R.string.track_has_no_title));
                } else {
                    titleText.setText(this.trackInfoTitle);
                }
            }
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                    return;
                }
                return;
            }
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
                descriptionText.setText(this.trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                // Posted so the scroll happens after the new description is laid out; earlier, the
                // content may not yet be tall enough to reach the saved offset.
                final ScrollView sv = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    sv.post(new Runnable() {
                        @Override
                        public final void run() {
                            sv.scrollTo(0, Audio279953.this.trackInfoScrollY);
                        }
                    });
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                // Stream metadata is fetched only when the URL differs from lastBadStatusUrl.
                // Otherwise the item's own title and description are shown.
                if (item.type.isStream()) {
                    if (isNewStatusUrl(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        // The listener is built with this activity and the item, so the stream
                        // result can be shown for the right track.
                        StreamStatusTask streamTask = new StreamStatusTask(new StreamInfoListener(this, item));
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        // Posted: dialog 3 cannot be removed while showDialog is still opening it.
                        this.handler.post(new ItemInfoDialogOpener(this, item));
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    // Non-stream items: assets are opened through the asset manager and read by
                    // FileMetadataTask, and other URIs go to MetadataLoadTask; both report through
                    // the same TrackInfoDialogOpener.
                    TrackInfoListener callback = new TrackInfoDialogOpener(this, item);
                    if (item.isAsset()) {
                        FileMetadataTask fileTask = new FileMetadataTask(callback);
                        this.trackInfoTask = fileTask;
                        try {
                            String fileName = item.uri;
                            String folder = this.currentPlaylist.folder;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder uses "a.mp3" alone.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            fileTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new TrackInfoErrorToast(this));
                            }
                        }
                    } else {
                        MetadataLoadTask loadTask = new MetadataLoadTask(callback);
                        this.trackInfoTask = loadTask;
                        loadTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no item to look up, the progress dialog is removed, posted so showDialog
                // finishes opening it first.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Metadata equal by identity to StreamMetadata.empty() is treated as no metadata.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // The song title goes below the item title after a blank line. Example: item "Radio
            // One" and song "Tune" give "Radio One", two line separators, then "Tune".
            if (metadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            // The status block lists online or offline, current and unique listeners, peak,
            // maximum and bitrate, one per line.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared in both cases, so their sections hide, and the
        // description comes from the item.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Called when a lookup finishes. The task state clears at once; then on the UI thread the
        // progress dialog is removed, the info stored, the scroll reset, the views filled and
        // dialog 2 shown. showingTrackInfo is set before showDialog so onPrepareDialog fills the
        // dialog as well.
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    updateTrackInfoViews();
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStatusUrl(item.uri);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Play hands the local playlist to the service and plays its current index, or 0 without a
        // playlist. Prev and next go to the service when it holds this playlist; otherwise they
        // move the local index and redraw the list. The shuffle indicator toggles, and the repeat
        // indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.currentPlaylist);
                        this.audioService.errorCount = 0;
                        Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        playIntent.putExtra("com.syvatec.laguindiajos.extra.TRACK_INDEX", this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.syvatec.laguindiajos.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.prev:
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.currentPlaylist != null) {
                        // Without service playback only the highlighted local track moves; nothing
                        // starts playing.
                        this.currentPlaylist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.currentPlaylist != null) {
                        this.currentPlaylist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.indicator_repeat:
                    switch (getRepeatMode()) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    }

    private String getListeningText(AudioItem item) {
        // Builds "title (album, artist, year)" with only the parts present, then appends the URI
        // for web links. Example: title "Song", album "Album", artist "Band" and no year give
        // "Song (Album, Band)". Without a title the URI is used, and a null item yields the
        // listening_to string around an empty name.
        String listeningTo = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                StringBuilder text = new StringBuilder();
                String title = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                text.append(title);
                if (hasAlbum || hasArtist || hasYear) {
                    text.append(" (");
                    if (hasAlbum) {
                        text.append(album);
                        if (hasArtist) {
                            text.append(", ").append(artist);
                        }
                        if (hasYear) {
                            text.append(", ").append(year);
                        }
                    } else if (hasArtist) {
                        text.append(artist);
                        if (hasYear) {
                            text.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        text.append(year);
                    }
                    text.append(")");
                }
                if (item.isWebLink()) {
                    if (text.length() > 0) {
                        text.append(" ");
                    }
                    text.append(item.uri);
                }
                listeningTo = text.toString();
            } else if (item.uri != null && item.uri.length() > 0) {
                listeningTo = item.uri;
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener rationaleClickListener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by its which argument;
        // cancelling the dialog goes to the cancel listener.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, rationaleClickListener);
        dialogBuilder.setNegativeButton(android.R.string.cancel, rationaleClickListener);
        dialogBuilder.setOnCancelListener(cancelListener).create().show();
    }

    private void checkPermissionAndSetRingtone(int requestCode, int trackIndex) {
        // Stores the request, then needs WRITE_EXTERNAL_STORAGE. Without it a rationale dialog or
        // a direct permission request follows, using the menu group as request code so
        // onRequestPermissionsResult can match it. With it the ringtone type is applied at once
        // and the pending values clear.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Ringtone setting copies a file, so it needs external storage write access.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still holds the menu group here, since only
                                // the negative and cancel paths reset it.
                                ActivityCompat.requestPermissions(Audio279953.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            if (requestCode == 1) {
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
            } else if (requestCode == 2) {
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            } else if (requestCode == 3) {
                // Menu request code 3 maps to the alarm type.
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
        // and telephony when a ringtone is asked for; each failure shows its own toast. Otherwise
        // SetRingtoneService gets the item, the playlist folder and the type, and
        // SetRingtoneReceiver listens for its broadcasts.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.currentPlaylist != null) {
                AudioItem item;
                if (this.currentPlaylist.isValidIndex(trackIndex)) {
                    item = this.currentPlaylist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.syvatec.laguindiajos.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.syvatec.laguindiajos.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
                        intent.putExtra("com.syvatec.laguindiajos.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the menu groups from checkPermissionAndSetRingtone, and the
        // pending track index says which track. The pending pair is cleared whatever the outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 returns from the write-settings page. If access now exists, the saved request
        // continues into the storage permission step; otherwise it is dropped. A pending value of
        // -1 means a dialog already cleared the request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingTrackIndex == -1)) {
                    checkPermissionAndSetRingtone(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onTrackClick(int trackIndex) {
        // A negative index, such as RecyclerView.NO_POSITION, is ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry's group id names the action and its item id is the track index, which
        // onContextItemSelected decodes. The info entry appears only for a non-null item, and the
        // ringtone entry only on devices with telephony.
        if (this.currentPlaylist != null && this.currentPlaylist.isValidIndex(trackIndex)) {
            AudioItem item = this.currentPlaylist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.syvatec.laguindiajos.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.syvatec.laguindiajos.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's results. LOADED and EXPANDED adopt the manager's playlist,
            // reapply the persisted modes, sync the service and redraw; LOADED also saves it and
            // refreshes the seek bar. NOT_LOADED falls back to expanding, and an ERROR whose
            // status is ERROR_EXPANDING stops the spinner.
            boolean updateServicePlaylist = true;
            String action = intent.getAction();
            if ("com.syvatec.laguindiajos.Audio279953.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is updated only when it exists and holds no playlist or the same
                // one, so the setPlaylist call below is skipped for a null service.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(currentPlaylist)) {
                    updateServicePlaylist = false;
                }
                // The modes are read before currentPlaylist is replaced, because getShuffleMode
                // and getRepeatMode can fall back to it.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio279953_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = savedRepeatMode;
                    currentPlaylist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    updatePlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                    }
                    updateSeekBar();
                    // A paused service on this playlist restarts the time blinker.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        scheduleHideTimeDisplay();
                    }
                }
            } else if ("com.syvatec.laguindiajos.Audio279953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.syvatec.laguindiajos.Audio279953.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(currentPlaylist)) {
                    updateServicePlaylist = false;
                }
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio279953_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = savedRepeatMode;
                    currentPlaylist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    updatePlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner stops even when no playlist came back from the holder.
                stopRefreshAnimation();
            } else if (!"com.syvatec.laguindiajos.Audio279953.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.syvatec.laguindiajos.Audio279953.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.syvatec.laguindiajos.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name with no matching
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    final class SyncCacheTask extends AsyncTask {
        /**
         * Checks each track's cache entry against storage and the player off the UI thread and
         * returns whether anything changed; onPostExecute then redraws the list unless the task
         * was cancelled.
         */
        Audio279953 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean isDataChanged = (Boolean) result;
            if (!isCancelled() && isDataChanged && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dataChanged = false;
            if (this.activity.currentPlaylist != null && this.activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // Read-only media still counts, since cached files only need to be readable.
                boolean externalStorageAvailable = "mounted".equals(state) || "mounted_ro".equals(state);
                boolean isConnected = NetworkState.isConnected();
                if (this.activity.audioService != null) {
                    boolean playlistAreSame = this.activity.currentPlaylist.isSame(this.activity.audioService.getPlaylist());
                    AudioItem curItem;
                    if (playlistAreSame) {
                        curItem = this.activity.audioService.getCurrentItem();
                    } else {
                        // With the service on another playlist, AudioItem.empty() is compared
                        // instead of the service's item.
                        curItem = AudioItem.empty();
                    }
                    int n = this.activity.currentPlaylist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = this.activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            // A row is current when its normalized URI equals the playing item's,
                            // ignoring case.
                            boolean isCurrent = curItem != null && item.uri != null && curItem.uri != null && AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(curItem.uri));
                            if (this.activity.audioCacheService.contains(fromUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(fromUri);
                                // A cached flag is cleared when storage is unavailable or the file
                                // is gone.
                                if (cacheItem.cached && !(externalStorageAvailable && this.activity.isCachedFileAvailable(fromUri))) {
                                    this.activity.audioCacheService.setDownloaded(fromUri, false);
                                    dataChanged = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued entries start downloading once online if cacheable and
                                // not a stream; entries still marked playing or streaming that are
                                // no longer current become STOPPED.
                                if (isConnected && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isStream()) {
                                        this.activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!playlistAreSame || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(fromUri, CacheItem.Status.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it
                            // unchanged.
                            if (playlistAreSame && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(fromUri, CacheItem.Status.STREAMING);
                                        dataChanged = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(fromUri, CacheItem.Status.PLAYING);
                                        dataChanged = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(fromUri, CacheItem.Status.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the cached-file check runs.
                    int n = this.activity.currentPlaylist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = this.activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (this.activity.audioCacheService.contains(fromUri) && this.activity.audioCacheService.getItem(fromUri).cached
                                    && !(externalStorageAvailable && this.activity.isCachedFileAvailable(fromUri))) {
                                this.activity.audioCacheService.setDownloaded(fromUri, false);
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            return dataChanged;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Acts only when the service holds this playlist. State changes update title, buttons,
            // progress and blinker and then redraw the list; position broadcasts move the bar;
            // now-playing text sets the title; errors show their message as the title.
            if (isCurrentPlaylistPlaying()) {
                if ("com.syvatec.laguindiajos.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.syvatec.laguindiajos.extra.STATE");
                    intent.getIntExtra("com.syvatec.laguindiajos.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state is ignored.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.fromName(state);
                    if (playbackState == null) {
                        return;
                    }
                    switch (playbackState) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            cancelHideTimeDisplay();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            cancelHideTimeDisplay();
                            // On stop the title clears unless it already shows the "no track"
                            // string.
                            if (currentTrackTitle != null && !currentTrackTitle.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            cancelHideTimeDisplay();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            scheduleHideTimeDisplay();
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after every recognised state so row indicators follow
                    // playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.syvatec.laguindiajos.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position arrives in milliseconds, the same unit as the seek bar's
                        // maximum.
                        int msec = intent.getIntExtra("com.syvatec.laguindiajos.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(msec);
                        setCurrentTimeText(TimeFormat.format(msec));
                    }
                } else if ("com.syvatec.laguindiajos.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.syvatec.laguindiajos.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes "no track". Non-empty text that arrives while the service
                    // is stopped is blanked if the title shows anything other than "no track".
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && currentTrackTitle != null && !currentTrackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.syvatec.laguindiajos.broadcast.TRACK_CHANGED".equals(action)
                        && "com.syvatec.laguindiajos.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.syvatec.laguindiajos.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }
}
