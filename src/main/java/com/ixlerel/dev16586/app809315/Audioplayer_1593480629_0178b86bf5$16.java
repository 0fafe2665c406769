/*
 * Receives stream info results for one audio item and passes them to the activity's showTrackInfo.
 * For status codes -3 and -1 it also stores the status message in the activity's lastBadHtml.
 */
package com.ixlerel.dev16586.app809315;

final class Audioplayer_1593480629_0178b86bf5$16 implements ShoutcastInfoTask.ItemCallback {
    final Audioplayer_1593480629_0178b86bf5 activity;
    final AudioItem item;
    
    Audioplayer_1593480629_0178b86bf5$16(final Audioplayer_1593480629_0178b86bf5 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(final ShoutcastInfo info) {
        this.activity.showTrackInfo(this.item, info);
    }
    
    @Override
    public final void onStatus(final String message, final int code) {
        // Messages with any other code are ignored.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = message;
        }
    }
}
