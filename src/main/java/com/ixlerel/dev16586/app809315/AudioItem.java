package com.ixlerel.dev16586.app809315;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Only the members that the track-info and ringtone code use are here.
 */
public class AudioItem implements Parcelable {
    public final String url;
    public final String title;

    public AudioItem(String url, String title) {
        this.url = url;
        this.title = title;
    }

    /** An asset track's url is a path, with no scheme, relative to the playlist's asset folder. */
    public boolean isAsset() {
        return url != null && Uri.parse(url).getScheme() == null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
