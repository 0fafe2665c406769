/*
 * Runnable that closes dialog 3 of Audioplayer_1593480627_e22e62fafa and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.ixlerel.dev16586.app809315;

import android.widget.Toast;

final class Audioplayer_1593480627_e22e62fafa$19
    implements Runnable
{
    final Audioplayer_1593480627_e22e62fafa activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1593480627_e22e62fafa$19(Audioplayer_1593480627_e22e62fafa activity)
    {
        this.activity = activity;
    }
}
