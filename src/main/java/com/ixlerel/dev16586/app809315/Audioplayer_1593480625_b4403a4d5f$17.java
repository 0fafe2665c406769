/*
 * Turns a finished track-info lookup into the track-info dialog for one audio item. It closes the
 * progress dialog, clears the pending lookup, and fills the player's trackInfo fields from the
 * item and the result. It then marks the info as showing, restarts the service activity timer and
 * shows DIALOG_TRACK_INFO.
 */
package com.ixlerel.dev16586.app809315;

final class Audioplayer_1593480625_b4403a4d5f$17 implements TrackInfoCallback
{
	final Audioplayer_1593480625_b4403a4d5f audioplayer;

	final AudioItem item;

	Audioplayer_1593480625_b4403a4d5f$17(Audioplayer_1593480625_b4403a4d5f audioplayer, AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Closes the progress dialog before the track-info dialog is shown with the track details.
		audioplayer.removeDialog(Audioplayer_1593480625_b4403a4d5f.DIALOG_GETTING_TRACK_INFO);
		audioplayer.clearTrackInfoLookup();
		audioplayer.trackInfoTitle = item.title;
		if (info != null)
		{
			audioplayer.trackInfoArtist = info.artist;
			audioplayer.trackInfoAlbum = info.album;
			audioplayer.trackInfoYear = info.year;
		}
		else
		{
			audioplayer.trackInfoArtist = "";
			audioplayer.trackInfoAlbum = "";
			audioplayer.trackInfoYear = "";
		}
		audioplayer.trackInfoShoutcast = "";
		audioplayer.trackInfoDescription = item.description;
		audioplayer.invalidateShareTrackIntent();
		audioplayer.showingTrackInfo = true;
		audioplayer.startServiceActivityTimerRunnableOnUIThread();
		audioplayer.showDialog(Audioplayer_1593480625_b4403a4d5f.DIALOG_TRACK_INFO);
	}
}
