/*
 * Describes one track by its kind, address and display text, and travels between components as a
 * Parcelable. Identity rests on uri and type alone, so two items with different titles at the same
 * address count as the same track.
 */
package com.mivorio.dev353832.app746232;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a Playlist. For an asset, uri is the file name inside the playlist folder under
 * assets/; for the other kinds it is the address.
 */
public class AudioItem implements Parcelable {
    /**
     * The kinds of entry the track-type arrays name, by their lower-case words: "asset", "file"
     * (a remote file), "stream" (a live stream) and "playlist" (a remote .m3u or .pls playlist,
     * expanded into its tracks).
     */
    public enum TrackType {
        ASSET, FILE, STREAM, PLAYLIST;

        static TrackType of(String word) {
            // Case and surrounding spaces are ignored, so " Stream " gives STREAM; an unknown word
            // throws IllegalArgumentException from valueOf.
            return valueOf(word.trim().toUpperCase(Locale.US));
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * Because its uri is null, isSameAs is false for EMPTY against any item, itself included; only
     * the reference check in areSame matches it.
     */
    private static final AudioItem EMPTY = new AudioItem(null, TrackType.ASSET, null, null);

    public String title;
    public String album;
    public String artist;
    public String year;
    public String description;
    public String uri;
    public TrackType type;

    AudioItem(String uri, TrackType type, String title, String description) {
        this.uri = uri;
        this.type = type;
        this.title = title;
        this.description = description;
    }

    /** The one item that matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same, and a single null never matches.
        return a == b || (a != null && a.isSameAs(b));
    }

    /** The same track: the same kind at the same uri. */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isRemote() {
        // Every kind other than ASSET is remote, so a newly added kind is remote by default.
        return type != TrackType.ASSET;
    }

    /** True when uri is an address worth showing or sharing, that is for a remote item. */
    public boolean hasUri() {
        return isRemote() && uri != null && uri.length() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in CREATOR exactly, because a Parcel carries
        // no field names.
        out.writeString(uri);
        out.writeString(type.name());
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so uri, type, title and description are read
            // in the order they were written.
            AudioItem item = new AudioItem(in.readString(), TrackType.valueOf(in.readString()),
                    in.readString(), in.readString());
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
