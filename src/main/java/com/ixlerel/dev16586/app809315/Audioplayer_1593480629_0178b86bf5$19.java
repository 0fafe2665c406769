/*
 * Removes dialog 3 and shows a long toast, using the activity as its context, saying that track
 * info could not be fetched.
 */
package com.ixlerel.dev16586.app809315;

import android.widget.Toast;

final class Audioplayer_1593480629_0178b86bf5$19 implements Runnable {
    final Audioplayer_1593480629_0178b86bf5 activity;
    
    Audioplayer_1593480629_0178b86bf5$19(final Audioplayer_1593480629_0178b86bf5 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
