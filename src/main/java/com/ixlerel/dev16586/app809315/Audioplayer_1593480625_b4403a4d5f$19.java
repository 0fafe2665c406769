package com.ixlerel.dev16586.app809315;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that the track info could not be fetched.
 */
final class Audioplayer_1593480625_b4403a4d5f$19 implements Runnable
{
	final Audioplayer_1593480625_b4403a4d5f audioplayer;

	Audioplayer_1593480625_b4403a4d5f$19(Audioplayer_1593480625_b4403a4d5f audioplayer)
	{
		this.audioplayer = audioplayer;
	}

	@Override
	public final void run()
	{
		audioplayer.removeDialog(Audioplayer_1593480625_b4403a4d5f.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
