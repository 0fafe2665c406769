package com.ixlerel.dev16586.app809315;

/**
 * Track-info callback: closes dialog 3, fills in the info fields and opens dialog 2.
 */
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
        Audioplayer_1593480629_0178b86bf5.access$5300(this.activity);
        this.activity.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        }
        else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoUrl = this.item.url;
        Audioplayer_1593480629_0178b86bf5.access$5100(this.activity);
        // Set before dialog 2 is shown, so the dialog sees that the info is loaded.
        this.activity.trackInfoLoaded = true;
        Audioplayer_1593480629_0178b86bf5.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
