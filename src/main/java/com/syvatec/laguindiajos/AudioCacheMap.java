/*
 * Maps each audio uri to a CacheItem and implements CacheRequest over that map. setStatus and
 * setStatusWithProgress add missing entries, and setStatus tells the registered listener.
 * setProgress, setFilePath and setDownloaded change only uris already present. write and read
 * share one binary layout: a count, then uri, cached flag, status name, file path and progress for
 * each entry. The same layout backs the file kept by the saver and loader services and the Parcel
 * form.
 */
package com.syvatec.laguindiajos;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: uri -> CacheItem. Downloaded files go under a cache folder on external storage.
 * It travels in Intent extras (Parcelable) and is kept in a file of the app by AudioCacheSaver and
 * AudioCacheLoader (write/read).
 */
public class AudioCacheMap implements CacheRequest, Parcelable {

    /**
     * A shared empty map; nothing should write statuses into it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    // Concurrent because Audio279953's SyncCacheTask works on the map from a background thread.
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * ConcurrentHashMap.get throws on a null key, so null uris are checked here and read as
     * absent.
     */
    private CacheItem find(String uri) {
        return (uri != null) ? items.get(uri) : null;
    }

    /**
     * Both callers have already rejected null and empty uris, so the key is valid here.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = find(uri);
        // An unknown uri gets a fresh empty item instead of null, so callers need no null check,
        // but changes to that item are not stored in the map.
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public String getCacheFolder() {
        return new File(Environment.getExternalStorageDirectory(), "com.syvatec.laguindiajos/cache").getPath();
    }

    @Override
    public void setListener(CacheListener cacheListener) {
        this.listener = cacheListener;
    }

    @Override
    public void setProgress(String uri, int progress) {
        // Progress for an unknown uri is dropped; setStatusWithProgress is the variant that
        // creates the entry.
        CacheItem item = find(uri);
        if (item != null) {
            item.progress = progress;
        }
    }

    @Override
    public void setStatusWithProgress(String uri, int progress, CacheItem.Status status) {
        if (uri != null && uri.length() > 0) {
            // Progress is stored before setStatus so a listener reacting to the new status already
            // sees the new progress.
            obtain(uri).progress = progress;
            setStatus(uri, status);
        }
    }

    @Override
    public boolean contains(String uri) {
        return find(uri) != null;
    }

    @Override
    public boolean isCached(String uri) {
        CacheItem item = find(uri);
        return item != null && item.cached;
    }

    @Override
    public CacheItem.Status getStatus(String uri) {
        CacheItem item = find(uri);
        return (item != null) ? item.status : CacheItem.Status.NONE;
    }

    /**
     * Adds an entry for a uri the map lacks, then tells the listener.
     */
    @Override
    public void setStatus(String uri, CacheItem.Status status) {
        if (uri == null || uri.length() == 0) {
            return;
        }
        obtain(uri).status = status;
        // Read once into a local so the null check and the call use the same listener even if
        // setListener runs meanwhile.
        CacheListener cacheListener = this.listener;
        if (cacheListener != null) {
            cacheListener.onStatusChanged(uri, status);
        }
    }

    @Override
    public String getFilePath(String uri) {
        CacheItem item = find(uri);
        // An unknown uri yields an empty path, and getFileName then returns an empty name.
        return (item != null) ? item.filePath : "";
    }

    @Override
    public void setFilePath(String uri, String filePath) {
        CacheItem item = find(uri);
        if (item != null) {
            item.filePath = (filePath != null) ? filePath : "";
        }
    }

    @Override
    public String getFileName(String uri) {
        // Only the last path component, e.g. "/sdcard/x/cache/ab.mp3" gives "ab.mp3".
        return new File(getFilePath(uri)).getName();
    }

    /**
     * A new file name in the cache folder that no file has yet, keeping the uri's extension.
     */
    @Override
    public String generateFilePath(String uri) {
        String extension = "";
        String name = Uri.parse(uri).getLastPathSegment();
        if (name != null && name.lastIndexOf('.') > 0) {
            extension = name.substring(name.lastIndexOf('.'));
        }
        File file;
        // Random UUID names are retried until one is free; no file is created, so the name is only
        // unused at the moment of the check.
        do {
            file = new File(getCacheFolder(), UUID.randomUUID().toString() + extension);
        } while (file.exists());
        return file.getPath();
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        CacheItem item = find(uri);
        if (item != null) {
            item.cached = downloaded;
        }
    }

    final void write(DataOutputStream out) throws IOException {
        // The count comes first so read knows how many records follow; writeUTF throws on strings
        // longer than 65535 encoded bytes.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.cached);
            // The status is stored by name, so a saved name with no matching constant makes read
            // throw.
            out.writeUTF(item.status.name());
            out.writeUTF(item.filePath);
            out.writeInt(item.progress);
        }
    }

    /**
     * Status names that are not CacheItem.Status constants fail with IllegalArgumentException.
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less yields an empty map.
        for (int n = in.readInt(); n > 0; n--) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            item.cached = in.readBoolean();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.filePath = in.readUTF();
            item.progress = in.readInt();
            // Entries go straight into the map, bypassing setStatus, so no listener is called, and
            // the new map has no listener.
            map.items.put(uri, item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The map travels in a parcel in the same form as in its file.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The only IOException expected here is writeUTF rejecting an overlong string;
        // writeToParcel cannot throw checked exceptions, so it is rethrown unchecked.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The listener is not written, so a map taken from a parcel has none until setListener is
        // called.
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            try {
                // Reads back the byte array written by writeToParcel; an unknown status name
                // escapes as IllegalArgumentException, unwrapped.
                return read(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
