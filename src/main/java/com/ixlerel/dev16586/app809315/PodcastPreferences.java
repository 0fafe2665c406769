/*
 * Reads the chosen player type from a private preferences file, with STREAM when none is stored.
 */
package com.ixlerel.dev16586.app809315;

import android.content.Context;
import android.content.SharedPreferences;

/** The podcast settings the screens read. */
public final class PodcastPreferences {
    private static final String PREFERENCES_NAME = "com.ixlerel.dev16586.app809315.PodcastPreferences";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException for a stored name that is not a PlayerType
        // constant.
        return PlayerType.valueOf(preferences.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
