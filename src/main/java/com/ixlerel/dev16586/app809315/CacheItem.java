package com.ixlerel.dev16586.app809315;

/**
 * One entry of the audio cache: the file a URL is downloaded to, whether it is downloaded, its
 * status and the saved play position.
 */
public class CacheItem {

    public enum ItemStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * One shared instance for every unknown URL; its fields are public and writable, so a change
     * shows for all of them.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    public ItemStatus status = ItemStatus.NONE;
    public String fileName;
    public boolean downloaded;
    int position;
    String tempPath;

    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The placeholder returned for a URL the cache does not know.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
