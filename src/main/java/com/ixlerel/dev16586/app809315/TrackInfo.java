package com.ixlerel.dev16586.app809315;

/**
 * Tags of a track, as the screens' TrackInfoCallback pieces read them.
 */
public class TrackInfo {
    /**
     * Plain holder; callers set and read the fields directly.
     */
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;
}
