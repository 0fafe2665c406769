/*
 * Callback for a ShoutcastInfoTask about one AudioItem: it keeps the message from status codes -3
 * and -1 in the activity's lastBadHtml and hands a result to showTrackInfo with the item.
 */
package com.ixlerel.dev16586.app809315;

final class Audioplayer_1593480627_e22e62fafa$16
    implements ShoutcastInfoTask.ItemCallback
{
    final Audioplayer_1593480627_e22e62fafa activity;
    final AudioItem item;

    @Override
    public final void onStatus(String message, int code)
    {
        if (code == -3 || code == -1)
        {
            activity.lastBadHtml = message;
        }
    }

    @Override
    public final void onResult(ShoutcastInfo info)
    {
        activity.showTrackInfo(item, info);
    }

    Audioplayer_1593480627_e22e62fafa$16(Audioplayer_1593480627_e22e62fafa activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
