/*
 * Track-info callback that closes dialog 3 of Audioplayer_1593480627_e22e62fafa, fills its
 * trackInfo fields from the info or with empty strings, and shows dialog 2.
 */
package com.ixlerel.dev16586.app809315;

final class Audioplayer_1593480627_e22e62fafa$17
    implements TrackInfoCallback
{
    final Audioplayer_1593480627_e22e62fafa activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(3);
        activity.trackInfoTitle = item.title;
        // The item title set just above is kept only until this branch, which replaces it with the
        // info title or an empty one; the description is always the item URL.
        if (info != null)
        {
            activity.trackInfoTitle = info.title;
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
        } else
        {
            activity.trackInfoTitle = "";
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.url;
        activity.trackInfoShowing = true;
        activity.showDialog(2);
    }

    Audioplayer_1593480627_e22e62fafa$17(Audioplayer_1593480627_e22e62fafa activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
