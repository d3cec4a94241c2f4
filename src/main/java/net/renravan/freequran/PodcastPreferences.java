package net.renravan.freequran;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings, kept in the app's default preferences.
 */
final class PodcastPreferences {
    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
            .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
