/*
 * Holds an ordered track list with a play cursor, a shuffle order and shuffle and repeat modes,
 * and moves the cursor through play order for next and previous. PlaylistExpander builds a
 * Playlist from the activity's parallel track arrays, replacing playlist entries with the tracks
 * of M3U lists read from assets or over HTTP. Its progress sits in a volatile state that cancel
 * can change while an expand runs. PlaylistFile writes a playlist as one JSON object and reads it
 * back, and the Playlist(PlaylistFile, Context) constructor then takes over the fields it read.
 */
package com.syvatec.laguindiajos;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * An ordered list of tracks with its play cursor, shuffle order and modes.
 */
public class Playlist {

    /**
     * SHUFFLE makes next and previous walk shuffleOrder instead of list order.
     */
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * Consulted only by next, and only for automatic advances: ONE_TRACK stays on the current
     * track, OFF stops at the end, ALL_TRACKS wraps; manual moves and previous always wrap.
     */
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Copied from the expander and saved by name; nothing here branches on it.
     */
    public enum UpdateMode {
        AUTOMATIC
    }

    /**
     * MANUAL is a user's prev or next; AUTOMATIC is the move at a track's end.
     */
    public enum AdvanceType {
        MANUAL, AUTOMATIC
    }

    public String id;
    public String name;
    public String title;
    public String description;
    public String thumbnail;
    public String channel;
    public PlaylistExpander.Source source;
    /** The assets' folder: the part of the id before '/'. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** -1 while no track is chosen. */
    public int currentIndex = -1;
    /**
     * Positions in this list are the indices used by currentIndex, getItem and shuffleOrder.
     */
    public ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * In SHUFFLE mode, a permutation of 0..size-1: play position p plays items[shuffleOrder[p]].
     * In SEQUENTIAL mode it may stay empty.
     */
    public ArrayList<Integer> shuffleOrder = new ArrayList<>();
    /**
     * write stores it with name(), so it must not be null when saving.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Used only by build and PlaylistFile.read, which fill the public fields directly.
     */
    private Playlist() {
    }

    /**
     * Makes the playlist that file read; the context is not needed to rebuild it.
     */
    public Playlist(PlaylistFile file, Context context) {
        // The file's playlist is set by PlaylistFile(Playlist) or by a successful read, so one of
        // them must come first; items and shuffleOrder are taken by reference, so both playlists
        // share the same lists.
        Playlist saved = file.playlist;
        this.id = saved.id;
        this.name = saved.name;
        this.title = saved.title;
        this.description = saved.description;
        this.thumbnail = saved.thumbnail;
        this.channel = saved.channel;
        this.source = saved.source;
        this.folder = saved.folder;
        this.shuffleMode = saved.shuffleMode;
        this.updateMode = saved.updateMode;
        this.repeatMode = saved.repeatMode;
        this.currentIndex = saved.currentIndex;
        this.items = saved.items;
        this.shuffleOrder = saved.shuffleOrder;
        this.playerState = saved.playerState;
    }

    /**
     * Whether the activity's track types hold a playlist entry, which must be expanded.
     */
    static boolean isExpandable(Context context) {
        // Parses each name of Audio279953_track_types with AudioItem.Type.fromName and stops at
        // the first PLAYLIST.
        for (String type : context.getResources().getStringArray(R.array.Audio279953_track_types)) {
            if (AudioItem.Type.fromName(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Callers use this only to have the class initialised; there is nothing else to load.
     */
    static void ensureLoaded() {
    }

    public int size() {
        return this.items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indices, including the -1 of no current track, give null rather than an
        // exception.
        return isValidIndex(index) ? this.items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(this.currentIndex);
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setCurrentIndex(int index) {
        // No range check: an index outside the list makes getCurrentItem return null, and next and
        // previous treat the cursor as having no position.
        this.currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return this.currentIndex == index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < this.items.size();
    }

    /**
     * The same list, by id.
     */
    public boolean isSame(Playlist other) {
        // Two playlists whose ids are both null count as the same.
        return other != null && ObjectUtils.equal(this.id, other.id);
    }

    public void shuffle() {
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < this.items.size(); i++) {
            order.add(i);
        }
        // Uses Collections.shuffle's default random source. The list is replaced, not edited, so a
        // list shared with another playlist keeps its old order.
        Collections.shuffle(order);
        this.shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order and returns its index, or -1 (index unchanged) when
     * an automatic advance reaches the end with repeat off.
     */
    public int next(AdvanceType advanceType) {
        // Example with three tracks, SEQUENTIAL, currentIndex 2: position becomes 3, past the end.
        // An AUTOMATIC advance with repeat OFF returns -1 and leaves the cursor at 2; a MANUAL
        // advance, or ALL_TRACKS, wraps to position 0 and index 0.
        int count = size();
        if (count == 0) {
            return -1;
        }
        // Replays only on automatic advances with a valid cursor; a manual next under ONE_TRACK
        // still moves on.
        if (advanceType == AdvanceType.AUTOMATIC && this.repeatMode == RepeatMode.ONE_TRACK && isValidIndex(this.currentIndex)) {
            return this.currentIndex;
        }
        // With no current track getPosition gives -1, so the first track in play order is chosen.
        int position = getPosition(this.currentIndex) + 1;
        if (position >= count) {
            if (advanceType == AdvanceType.AUTOMATIC && this.repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        // In SHUFFLE mode the position maps back to an item index through shuffleOrder.
        this.currentIndex = getIndexAt(position);
        return this.currentIndex;
    }

    /**
     * Moves to the previous track in play order, wrapping from the first to the last.
     */
    public int previous() {
        int count = size();
        if (count == 0) {
            return -1;
        }
        int position = getPosition(this.currentIndex);
        // Example with four tracks: position 0, or -1 for no current track, wraps to position 3
        // and its index; position 2 goes to position 1.
        this.currentIndex = getIndexAt(position <= 0 ? count - 1 : position - 1);
        return this.currentIndex;
    }

    /**
     * The place of a track in play order, -1 for none. A shuffle order that no longer fits the
     * list (modes set after building) is made again first.
     */
    private int getPosition(int index) {
        if (this.shuffleMode == ShuffleMode.SHUFFLE) {
            // The size check also redraws the order after tracks are added or removed, which
            // restarts the play order. A current index missing from the order gives -1.
            if (this.shuffleOrder == null || this.shuffleOrder.size() != this.items.size()) {
                shuffle();
            }
            return this.shuffleOrder.indexOf(index);
        }
        return isValidIndex(index) ? index : -1;
    }

    /**
     * Expects a position in 0..size-1, and in SHUFFLE mode an order already checked by
     * getPosition, which next and previous call first.
     */
    private int getIndexAt(int position) {
        return this.shuffleMode == ShuffleMode.SHUFFLE ? this.shuffleOrder.get(position) : position;
    }

    /**
     * Builds playlists from the activity's track arrays, expanding playlist entries into the
     * tracks they list.
     */
    public static class PlaylistExpander {

        public enum Source {
            RESOURCES
        }

        /**
         * PENDING until expand starts. CANCELLED may arrive at any time; expand checks it before
         * each entry and readM3u after each line.
         */
        public enum ExpandState {
            PENDING, RUNNING, FINISHED, CANCELLED, FAILED
        }

        /**
         * The application context for reading assets. The manager builds its expander without a
         * context, so the one given to PlaylistExpander(Context) is kept for it: Audio279953
         * always makes one before it asks the manager to expand.
         */
        private static volatile Context appContext;

        public String playlistId;
        public String name;
        public Source source = Source.RESOURCES;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public String title;
        public String description;
        public String thumbnail;
        public String channel;
        /**
         * Volatile so a cancel made on one thread is seen by an expand running on another.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        /**
         * Replaced, never edited, by setTrackArrays and by a finished expand.
         */
        private ArrayList<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(Context context) {
            // Only sets the static context shared by every expander; this one's id and name stay
            // null.
            appContext = context.getApplicationContext();
        }

        public PlaylistExpander(String id, String name) {
            this.playlistId = id;
            // Leaves the static context as it is, so an asset list read fails with an IOException
            // unless a context-taking expander was made earlier.
            this.name = name;
        }

        /**
         * One track per entry of the parallel arrays.
         */
        public void setTrackArrays(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The four arrays are read by the same index, so none may be shorter than files.
            // Playlist entries stay plain items here, unexpanded.
            this.items = new ArrayList<>();
            for (int i = 0; i < files.length; i++) {
                this.items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromName(types[i])));
            }
        }

        /**
         * Like setTrackArrays, but a playlist entry is replaced by the tracks of the M3U list it
         * names: an asset in the playlist's folder or an http(s) URL.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                // A cancel made before the call keeps the old items and the CANCELLED state.
                return this;
            }
            this.state = ExpandState.RUNNING;
            ArrayList<AudioItem> expanded = new ArrayList<>();
            try {
                // An entry already being read also stops early, since readM3u checks for a cancel
                // too.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Type type = AudioItem.Type.fromName(types[i]);
                    if (type == AudioItem.Type.PLAYLIST) {
                        // The playlist entry's own title and description are dropped; its tracks
                        // take titles from the M3U.
                        expanded.addAll(readM3u(files[i]));
                    } else {
                        expanded.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A cancel that came while the read waited stays a cancel.
                if (!isCancelled()) {
                    // The partial list is dropped and the earlier items are kept.
                    this.state = ExpandState.FAILED;
                }
                return this;
            }
            // A cancelled run's partial list is dropped too, so items change only when every entry
            // succeeds.
            if (isCancelled()) {
                this.state = ExpandState.CANCELLED;
            } else {
                this.items = expanded;
                this.state = ExpandState.FINISHED;
            }
            return this;
        }

        public void cancel() {
            // Only sets the flag; it does not interrupt a read that is already blocked.
            this.state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return this.state == ExpandState.CANCELLED;
        }

        /**
         * The playlist, or null when expanding failed.
         */
        public Playlist build() {
            // Every other state, PENDING, RUNNING and CANCELLED included, builds from the items as
            // they stand.
            if (this.state == ExpandState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = this.playlistId;
            playlist.name = this.name;
            playlist.title = this.title;
            playlist.description = this.description;
            playlist.thumbnail = this.thumbnail;
            playlist.channel = this.channel;
            playlist.source = this.source;
            int slash = this.playlistId != null ? this.playlistId.indexOf('/') : -1;
            // Example: id "rock/favourites" gives folder "rock"; an id with no slash, or a null
            // id, gives "".
            playlist.folder = slash >= 0 ? this.playlistId.substring(0, slash) : "";
            playlist.updateMode = this.updateMode;
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            // The playlist gets its own copy, so later changes to either list do not reach the
            // other.
            playlist.items = new ArrayList<>(this.items);
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                // In SEQUENTIAL mode shuffleOrder stays empty until getPosition needs it.
                playlist.shuffle();
            }
            return playlist;
        }

        /**
         * The tracks of an M3U list with their #EXTINF titles. Entries of an asset list stay
         * asset names beside it; entries of a remote list are URLs, resolved against it.
         */
        private ArrayList<AudioItem> readM3u(String file) throws IOException {
            String lowerFile = file.toLowerCase(Locale.US);
            boolean remote = lowerFile.startsWith("http://") || lowerFile.startsWith("https://");
            URL listUrl = null;
            HttpURLConnection connection = null;
            InputStream in;
            if (remote) {
                listUrl = new URL(file);
                connection = (HttpURLConnection) listUrl.openConnection();
                // Fifteen seconds for connecting and for each read, so a stalled server ends the
                // expand with an IOException instead of waiting forever.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // Any final status other than 200 fails the whole expand.
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new IOException("HTTP " + code + " for " + file);
                }
                in = connection.getInputStream();
            } else {
                // The IOException thrown here marks the expand FAILED.
                if (appContext == null) {
                    throw new IOException("No context to read the asset " + file);
                }
                int slash = this.playlistId != null ? this.playlistId.indexOf('/') : -1;
                // Example: id "rock/favourites" and entry "lists/a.m3u" open the asset
                // "rock/lists/a.m3u".
                String folder = slash >= 0 ? this.playlistId.substring(0, slash) + "/" : "";
                in = appContext.getAssets().open(folder + file);
            }
            // Asset entries are named from the playlist's folder, so a list in a subfolder
            // prefixes its own path.
            String prefix = file.substring(0, file.lastIndexOf('/') + 1);
            ArrayList<AudioItem> tracks = new ArrayList<>();
            // try-with-resources closes the reader and its stream on cancel and on failure as
            // well.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String trackTitle = null;
                String line;
                // A cancel stops reading after the current line and returns the tracks read so
                // far, which expand then drops.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // The title is the text after the first comma: "#EXTINF:123,Song" gives
                        // "Song". It applies only to the next entry line.
                        trackTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri;
                        AudioItem.Type type;
                        String lower = line.toLowerCase(Locale.US);
                        if (remote || lower.startsWith("http://") || lower.startsWith("https://")) {
                            // Relative entries resolve against the list's URL: "b.mp3" in a list
                            // at .../x/list.m3u becomes .../x/b.mp3.
                            uri = remote ? new URL(listUrl, line).toString() : line;
                            type = AudioItem.Type.URL;
                        } else {
                            // Example: list "sub/list.m3u" with entry "a.mp3" gives the asset
                            // "sub/a.mp3".
                            uri = prefix + line;
                            type = AudioItem.Type.ASSET;
                        }
                        if (trackTitle == null) {
                            // With no #EXTINF title, the last path segment of the entry is used:
                            // "music/a.mp3" gives "a.mp3".
                            trackTitle = line.substring(line.lastIndexOf('/') + 1);
                        }
                        tracks.add(new AudioItem(uri, trackTitle, "", type));
                        // Reset so one title never carries over to a later entry.
                        trackTitle = null;
                    }
                }
            } finally {
                // Runs after try-with-resources has closed the reader, both after a normal end and
                // after a failure.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return tracks;
        }
    }

    /**
     * A playlist saved as JSON in the app's files, with the time it was written.
     */
    public static class PlaylistFile {

        public enum FileState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * Milliseconds since the epoch, set by write and by a successful read.
         */
        public long timestamp;
        /**
         * Volatile so a cancel set from another thread stops a running read. Only read sets
         * RUNNING, FINISHED and FAILED here.
         */
        public volatile FileState state = FileState.PENDING;
        /**
         * Null until it is given to the constructor or filled in by a successful read.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return this.state == FileState.CANCELLED;
        }

        public void write(DataOutputStream out) throws IOException {
            // The playlist, its playerState and each item's type must not be null. Null strings
            // and enums are passed to put as null, which leaves the key out, and read's optString
            // defaults bring them back as null.
            Playlist p = this.playlist;
            // The time is taken before serialising, so it changes even if the write then fails.
            this.timestamp = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", this.timestamp);
                json.put("id", p.id);
                json.put("name", p.name);
                json.put("title", p.title);
                json.put("description", p.description);
                json.put("thumbnail", p.thumbnail);
                json.put("channel", p.channel);
                json.put("folder", p.folder);
                json.put("source", p.source != null ? p.source.name() : null);
                json.put("shuffleMode", p.shuffleMode != null ? p.shuffleMode.name() : null);
                json.put("updateMode", p.updateMode != null ? p.updateMode.name() : null);
                json.put("repeatMode", p.repeatMode != null ? p.repeatMode.name() : null);
                json.put("currentIndex", p.currentIndex);
                json.put("playerState", p.playerState.name());
                JSONArray items = new JSONArray();
                for (AudioItem item : p.items) {
                    JSONObject jsonItem = new JSONObject();
                    jsonItem.put("uri", item.uri);
                    jsonItem.put("title", item.title);
                    jsonItem.put("description", item.description);
                    jsonItem.put("album", item.album);
                    jsonItem.put("artist", item.artist);
                    jsonItem.put("year", item.year);
                    jsonItem.put("type", item.type.name());
                    items.put(jsonItem);
                }
                json.put("items", items);
                // The shuffle order is stored as an array of numbers.
                json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
                // Plain UTF-8 JSON with no length prefix, so the file must hold only this object.
                // The stream is not flushed or closed here.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // Wrapped so that callers handle a single exception type.
                throw new IOException(e);
            }
        }

        /**
         * Reads the named file of the app's files; FileNotFoundException when there is none,
         * IOException when it cannot be parsed. A cancel stops the read and leaves no playlist.
         */
        public void read(Context context, String filename) throws IOException {
            // Only PENDING moves to RUNNING; a state set before the call, such as CANCELLED, is
            // kept.
            if (this.state == FileState.PENDING) {
                this.state = FileState.RUNNING;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A missing file throws FileNotFoundException at this point, with the state left at
            // RUNNING.
            try (FileInputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each chunk of up to 8192 bytes; returning here leaves the
                    // playlist and timestamp as they were.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
            }
            try {
                // The whole file is decoded as UTF-8 and parsed at once.
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist p = new Playlist();
                // Keys that are missing, which is how write stores nulls, read back as null.
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                p.title = json.optString("title", null);
                p.description = json.optString("description", null);
                p.thumbnail = json.optString("thumbnail", null);
                p.channel = json.optString("channel", null);
                p.folder = json.optString("folder", null);
                p.source = enumOf(PlaylistExpander.Source.class, json.optString("source", null));
                p.shuffleMode = enumOf(ShuffleMode.class, json.optString("shuffleMode", null));
                p.updateMode = enumOf(UpdateMode.class, json.optString("updateMode", null));
                p.repeatMode = enumOf(RepeatMode.class, json.optString("repeatMode", null));
                // Required keys: a missing currentIndex, playerState, items, shuffleOrder,
                // timestamp, or an item's uri or type, throws JSONException and fails the read.
                p.currentIndex = json.getInt("currentIndex");
                // valueOf throws IllegalArgumentException for an unknown name; it is caught below
                // like a JSON error.
                p.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject jsonItem = items.getJSONObject(i);
                    AudioItem item = new AudioItem(jsonItem.getString("uri"), jsonItem.optString("title", null),
                            jsonItem.optString("description", null), AudioItem.Type.valueOf(jsonItem.getString("type")));
                    // Album, artist and year fall back to empty strings when absent.
                    item.album = jsonItem.optString("album", "");
                    item.artist = jsonItem.optString("artist", "");
                    item.year = jsonItem.optString("year", "");
                    p.items.add(item);
                }
                JSONArray order = json.getJSONArray("shuffleOrder");
                for (int i = 0; i < order.length(); i++) {
                    p.shuffleOrder.add(order.getInt(i));
                }
                // The playlist and FINISHED are set only after every field has parsed, so a failed
                // read keeps the previous playlist.
                this.timestamp = json.getLong("timestamp");
                this.playlist = p;
                this.state = FileState.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                // Both kinds of parse error mark the file FAILED and are rethrown as IOException
                // with the cause attached.
                this.state = FileState.FAILED;
                throw new IOException("Cannot parse " + filename, e);
            }
        }

        private static <E extends Enum<E>> E enumOf(Class<E> type, String name) {
            // null stays null; an unknown name throws IllegalArgumentException.
            return name != null ? Enum.valueOf(type, name) : null;
        }
    }
}
