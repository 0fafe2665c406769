/*
 * Callback for one Shoutcast info lookup on a given audio item. A result goes to the player's
 * showTrackInfo together with that item. For error codes -3 and -1 the error text is kept in
 * lastBadHtml, and other codes are ignored.
 */
package com.ixlerel.dev16586.app809315;

final class Audioplayer_1593480625_b4403a4d5f$16 implements ShoutcastInfoTask.ItemCallback
{
	final Audioplayer_1593480625_b4403a4d5f audioplayer;

	final AudioItem item;

	Audioplayer_1593480625_b4403a4d5f$16(Audioplayer_1593480625_b4403a4d5f audioplayer, AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result)
	{
		audioplayer.showTrackInfo(item, result);
	}

	@Override
	public final void onStatus(String error, int errorCode)
	{
		if (errorCode == -3 || errorCode == -1)
			audioplayer.lastBadHtml = error;
	}
}
