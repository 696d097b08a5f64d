/*
 * Reads the player type, which is stored under one key as the enum constant's name, falling back
 * to STREAM.
 */
package com.meldelia.szitti;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's player settings, kept in the default shared preferences. */
public final class PodcastPreferences {

    private static final String PLAYER_TYPE_KEY = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /** The stored player type; STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        // Enum valueOf throws IllegalArgumentException when the stored string names no PlayerType
        // constant, so only values written by name round-trip.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
            .getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name()));
    }
}
