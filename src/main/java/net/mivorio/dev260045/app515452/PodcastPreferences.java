package net.mivorio.dev260045.app515452;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's audio settings, from the app's default preferences. */
public final class PodcastPreferences {
    static final String KEY_PLAYER_MODE = "player_mode";

    private PodcastPreferences() {
    }

    /** The chosen player mode; streaming when none is chosen or the chosen one is unknown. */
    public static PlayerMode getPlayerMode(Context context) {
        // The mode is stored as the constant's name, or is null when unset. Null matches no mode.
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_MODE, null);
        for (PlayerMode mode : PlayerMode.values()) {
            // The match is exact and case-sensitive; any other spelling falls back to streaming.
            if (mode.name().equals(name)) {
                return mode;
            }
        }
        return PlayerMode.STREAM;
    }
}
