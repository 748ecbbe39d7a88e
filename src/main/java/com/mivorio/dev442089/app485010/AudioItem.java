/*
 * A mutable value object for one track, with predicates derived only from its source. Identity is
 * source plus uri, so the same track with different titles still counts as the same item. The
 * parcel holds seven strings in a fixed order that createFromParcel reads back in the same order.
 */
package com.mivorio.dev442089.app485010;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. It travels in intents and saved state, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from; the names are the track types of the R.array.*_track_types arrays. */
    public enum Source {
        LIVE,       // a live stream
        ASSET,      // a file in the app's assets, under the playlist's folder
        REMOTE,     // a file on a server
        PLAYLIST;   // a remote playlist file that expands into tracks

        public boolean isLiveStream() {
            return this == LIVE;
        }
    }

    /**
     * One instance for every caller of empty(), so its public fields must not be changed.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    /**
     * artist, album and year start null and are set afterwards.
     */
    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** A placeholder for "no track", shared by all callers. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isSameItem(AudioItem other) {
        // TextUtils.equals treats two null uris as equal; titles and other fields are ignored.
        return other != null && source == other.source && TextUtils.equals(uri, other.uri);
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Two nulls count as the same item; a null and a non-null do not.
        return a == b || (a != null && a.isSameItem(b));
    }

    /** A remote file, which can be downloaded to the cache; a live stream can't. */
    public boolean isDownloadable() {
        return source == Source.REMOTE;
    }

    /** Played from the network, so its URI may be shown and shared. */
    public boolean isStreamable() {
        // ASSET and PLAYLIST items are not streamable.
        return source == Source.LIVE || source == Source.REMOTE;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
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
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The source must be non-null, since its name is written.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so uri, title and description are read in
            // the order writeToParcel wrote them.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // An unknown name makes valueOf throw IllegalArgumentException.
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
