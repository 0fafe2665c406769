package com.ixlerel.dev16586.app809315;

/** The kind of player that the podcast settings ask for. */
public enum PlayerType {
    /**
     * The only kind; code switching on this enum sees no other value.
     */
    STREAM
}
