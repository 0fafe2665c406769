package com.ixlerel.dev16586.app809315;

/**
 * A live stream's statistics, as its server's /7.html status page gives them. empty() is one
 * shared instance that the screens compare by identity to mean "no statistics".
 */
public class ShoutcastInfo {
    /**
     * All zeros with an empty song, so getCurrentSong is never null here either. Screens test by
     * identity, so a parsed all-zero page is still not "empty".
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String currentSong;

    /**
     * Package-private, so only this package builds instances.
     */
    ShoutcastInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String currentSong) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.currentSong = currentSong;
    }

    /**
     * Always the same instance.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song now playing; never null. */
    public String getCurrentSong() {
        return currentSong;
    }
}
