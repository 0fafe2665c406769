package com.ixlerel.dev16586.app809315;

/**
 * Fallback used when there is no track info: shows dialog 2 with only the item's title and URL.
 */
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
        Audioplayer_1593480629_0178b86bf5.access$5300(this.activity);
        Audioplayer_1593480629_0178b86bf5.access$5500(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoUrl = this.item.url;
        Audioplayer_1593480629_0178b86bf5.access$5100(this.activity);
        this.activity.trackInfoLoaded = true;
        this.activity.showDialog(2);
    }
}
