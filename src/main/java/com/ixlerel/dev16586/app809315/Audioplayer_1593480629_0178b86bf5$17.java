/*
 * Called with track info for one audio item. It removes dialog 3, fills the activity's track-info
 * fields, sets showingTrackInfo and shows dialog 2. The title and description always come from the
 * item's title and URL. The artist, album and year fields are copied from trackInfo, or become
 * empty strings when trackInfo is null.
 */
package com.ixlerel.dev16586.app809315;

final class Audioplayer_1593480629_0178b86bf5$17 implements TrackInfoCallback {
    final Audioplayer_1593480629_0178b86bf5 activity;
    final AudioItem item;
    
    Audioplayer_1593480629_0178b86bf5$17(final Audioplayer_1593480629_0178b86bf5 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.genre;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is cleared in both cases, so no value from a previously shown item
        // remains.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.url;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
