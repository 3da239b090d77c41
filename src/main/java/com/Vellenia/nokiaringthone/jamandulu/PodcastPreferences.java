/*
 * Reads the player type, stored as an enum name under "player_type" in the default shared
 * preferences, with STREAM when unset.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings. */
public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
