package com.ixlerel.dev16586.app809315;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file under the playlist's folder, or a URL (a file, a live
 * stream, or a podcast feed that the playlist manager expands into its episodes).
 */
public class AudioItem implements Parcelable {

    /** The track types named in the screens' track_types arrays. */
    public enum TrackType {
        ASSET, REMOTE, LIVE_STREAM, PODCAST;

        /** An endless stream: no download, no ringtone, stream statistics instead of tags. */
        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Its null URL makes isSameAs false against it in either direction.
     */
    private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.ASSET);

    public final String url;
    public final String title;
    public final String description;
    public final TrackType type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String url, String title, String description, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder that is the same as no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        // False when first is null, even if second is null too.
        return first != null && first.isSameAs(second);
    }

    /** The same track: the same URL or asset file. */
    public boolean isSameAs(AudioItem other) {
        // A null URL never matches, not even another null URL.
        return other != null && url != null && url.equals(other.url);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Played from the network, and so also a candidate for the audio cache. */
    public boolean isRemote() {
        return !isAsset() && url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** The URL means something to others, so it may go into shared text; asset paths don't. */
    public boolean shouldShareUrl() {
        return !isAsset() && url != null && url.length() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        // The type must be non-null, and the field order here must match createFromParcel.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three strings are read in the order
            // they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
