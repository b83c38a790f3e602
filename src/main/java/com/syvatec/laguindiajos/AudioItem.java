/*
 * Describes one playable track by uri, text fields and Type, and travels between components as a
 * Parcelable. AudioService uses isAsset to decide whether to open the uri from the assets or hand
 * it to the player. isCacheable picks http or https tracks that are neither assets nor streams.
 * equals checks every field, while isSameTrack compares only trimmed uris, ignoring case.
 */
package com.syvatec.laguindiajos;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types named in the types array: "asset", "url", "stream" and "playlist".
     */
    public enum Type {
        ASSET, URL, STREAM, PLAYLIST;

        boolean isStream() {
            return this == STREAM;
        }

        /**
         * Matching ignores case, and any unknown or null name falls back to ASSET, e.g. "Stream"
         * gives STREAM and "video" gives ASSET.
         */
        static Type fromName(String name) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    /**
     * Shared by every empty() call, so changing its public fields would affect every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public String album = "";
    public String artist = "";
    public String year = "";
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    boolean isWebLink() {
        if (uri == null) {
            return false;
        }
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * A remote file that can be downloaded: not an asset and not a stream.
     */
    boolean isCacheable() {
        return isWebLink() && !isAsset() && !type.isStream();
    }

    static String normalizeUri(String uri) {
        return uri == null ? "" : uri.trim();
    }

    static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashing only the uri keeps equal items at equal hashes, since equals compares the uri
        // too.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // Fields go out in this order and CREATOR reads them back in the same order; type is
        // written by name, so it must be set.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            // valueOf is exact, unlike fromName, which suits names that writeToParcel produced.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
