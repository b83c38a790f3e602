/*
 * Reads the chosen player type from the app's private preferences file, giving STREAM when no
 * choice has been stored yet.
 */
package com.syvatec.laguindiajos;

import android.content.Context;
import android.content.SharedPreferences;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.syvatec.laguindiajos.PodcastPreferences", Context.MODE_PRIVATE);
        return PlayerType.valueOf(prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
