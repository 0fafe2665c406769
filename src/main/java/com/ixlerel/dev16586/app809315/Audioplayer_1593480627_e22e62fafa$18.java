/*
 * Runnable that closes dialog 3 and shows dialog 2 with empty title, artist, album and Shoutcast
 * fields.
 */
package com.ixlerel.dev16586.app809315;

final class Audioplayer_1593480627_e22e62fafa$18
    implements Runnable
{
    final Audioplayer_1593480627_e22e62fafa activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTitle = item.title;
        // This replaces the item title set just above, so only the item URL appears, as the
        // description.
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.url;
        activity.trackInfoShowing = true;
        activity.showDialog(2);
    }

    Audioplayer_1593480627_e22e62fafa$18(Audioplayer_1593480627_e22e62fafa activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
