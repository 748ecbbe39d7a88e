/*
 * Reads the stored playback mode from the app's default shared preferences, falling back to STREAM
 * when none has been saved.
 */
package com.mivorio.dev442089.app485010;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings, kept in the default shared preferences.
 */
public final class PodcastPreferences {
    static final String PREF_PLAYBACK_MODE = "PLAYBACK_MODE";

    private PodcastPreferences() {
    }

    public static PlaybackMode getPlaybackMode(Context context) {
        // The stored value must be an exact PlaybackMode constant name; any other stored string
        // makes valueOf throw IllegalArgumentException.
        return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_PLAYBACK_MODE, PlaybackMode.STREAM.name()));
    }
}
