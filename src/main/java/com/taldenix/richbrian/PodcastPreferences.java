package com.taldenix.richbrian;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The player type kept in the app's preferences; STREAM unless another is stored. */
    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.taldenix.richbrian.AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
