package com.ixlerel.dev16586.app809315;

/**
 * Reports track info lookup results back to the activity that owns this callback.
 */
final class Audioplayer_1593480627_e22e62fafa$16
    implements ShoutcastInfoTask.ItemCallback
{
    final Audioplayer_1593480627_e22e62fafa activity;
    final AudioItem item;

    @Override
    public final void onStatus(String s, int i)
    {
        // Only status codes -3 and -1 are kept as the error message; other codes are ignored.
        if (i == -3 || i == -1)
        {
            activity.lastHtml = s;
        }
    }

    @Override
    public final void onResult(ShoutcastInfo audioresult)
    {
        activity.showTrackInfo(item, audioresult);
    }

    Audioplayer_1593480627_e22e62fafa$16(Audioplayer_1593480627_e22e62fafa audioplayer_1593480627_e22e62fafa,
            AudioItem audioitem)
    {
        activity = audioplayer_1593480627_e22e62fafa;
        item = audioitem;
    }
}
