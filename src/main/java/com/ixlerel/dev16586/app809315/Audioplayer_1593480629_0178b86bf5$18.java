/*
 * Shows the track-info dialog for one item with only its title and URL filled in. It removes
 * dialog 3, sets the artist, album, year and shoutcast fields to empty strings, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.ixlerel.dev16586.app809315;

final class Audioplayer_1593480629_0178b86bf5$18 implements Runnable {
    final Audioplayer_1593480629_0178b86bf5 activity;
    final AudioItem item;
    
    Audioplayer_1593480629_0178b86bf5$18(final Audioplayer_1593480629_0178b86bf5 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTitle = this.item.title;
        // Empty strings overwrite any values left from a previously shown item.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.url;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
