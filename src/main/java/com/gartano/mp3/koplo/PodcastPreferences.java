/*
 * A static-only holder whose private constructor blocks instances; getPlayerType ignores its
 * context and returns STREAM to every caller.
 */
package com.gartano.mp3.koplo;

import android.content.Context;

/**
 * Player settings. The app has no player choice, so tracks always stream.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
