package com.mivorio.dev445584.app1024500;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app-wide audio settings, kept in the default shared preferences.
 */
public class PodcastPreferences {

    /** The player type chosen under PLAYER_TYPE, by ordinal; STREAM when none was chosen. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.values()[PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("PLAYER_TYPE", PlayerType.STREAM.ordinal())];
    }
}
