/*
 * Static holder of the cache's context; init must run before get or getDirectory, which otherwise
 * fail on a null context.
 */
package com.mivorio.dev442089.app485010;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * The cache's settings: the folder that holds cached audio and the Wi-Fi-only switch, kept in the
 * private "CachePreferences" preferences. The cache classes are called without a Context, so
 * AudioCacheService hands this class the application context when it is created.
 */
final class CachePreferences {
    static final String WIFI_ONLY = "wifi_only";

    static Context context;

    private CachePreferences() {
    }

    static void init(Context aContext) {
        // The application context is kept so no activity or service is held past its life.
        context = aContext.getApplicationContext();
    }

    static SharedPreferences get() {
        return context.getSharedPreferences("CachePreferences", Context.MODE_PRIVATE);
    }

    static String getDirectory() {
        // A path under the app's private files folder; the directory is not created here.
        return new File(context.getFilesDir(), "audio_cache").getPath();
    }
}
