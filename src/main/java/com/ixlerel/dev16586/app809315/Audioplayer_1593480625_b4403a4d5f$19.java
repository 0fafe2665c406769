package com.ixlerel.dev16586.app809315;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that the track info could not be fetched.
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
		audioplayer.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, 1).show();
	}
}
