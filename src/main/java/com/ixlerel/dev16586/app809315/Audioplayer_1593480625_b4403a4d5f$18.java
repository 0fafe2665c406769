/*
 * Fallback that opens the track-info dialog for one audio item with no lookup data. It closes the
 * progress dialog, clears the pending lookup and restarts the service activity timer. It then
 * shows DIALOG_TRACK_INFO with only the item's title and description, and every other field
 * blanked.
 */
package com.ixlerel.dev16586.app809315;

final class Audioplayer_1593480625_b4403a4d5f$18 implements Runnable
{
	final Audioplayer_1593480625_b4403a4d5f audioplayer;

	final AudioItem item;

	Audioplayer_1593480625_b4403a4d5f$18(Audioplayer_1593480625_b4403a4d5f audioplayer, AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audioplayer.removeDialog(Audioplayer_1593480625_b4403a4d5f.DIALOG_GETTING_TRACK_INFO);
		audioplayer.clearTrackInfoLookup();
		audioplayer.startServiceActivityTimerRunnableOnUIThread();
		audioplayer.trackInfoTitle = item.title;
		audioplayer.trackInfoArtist = "";
		audioplayer.trackInfoAlbum = "";
		audioplayer.trackInfoYear = "";
		audioplayer.trackInfoShoutcast = "";
		audioplayer.trackInfoDescription = item.description;
		audioplayer.invalidateShareTrackIntent();
		audioplayer.showingTrackInfo = true;
		audioplayer.showDialog(Audioplayer_1593480625_b4403a4d5f.DIALOG_TRACK_INFO);
	}
}
