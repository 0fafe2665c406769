package com.ixlerel.dev16586.app809315;

/**
 * Shows the info dialog with only name and path, leaving the tag fields empty.
 */
final class Audioplayer_1593480627_e22e62fafa$18
    implements Runnable
{
    final Audioplayer_1593480627_e22e62fafa activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audioplayer_1593480627_e22e62fafa.access$5300(activity);
        // Here this call comes before the fields are set, unlike the callback that shows the same
        // dialog with tag data.
        Audioplayer_1593480627_e22e62fafa.access$5500(activity);
        activity.trackInfoName = item.name;
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoComment = "";
        activity.trackInfoPath = item.path;
        Audioplayer_1593480627_e22e62fafa.access$5100(activity);
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }

    Audioplayer_1593480627_e22e62fafa$18(Audioplayer_1593480627_e22e62fafa audioplayer_1593480627_e22e62fafa,
            AudioItem audioitem)
    {
        activity = audioplayer_1593480627_e22e62fafa;
        item = audioitem;
    }
}
