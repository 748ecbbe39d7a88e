/*
 * Answers connectivity questions from the active network that ConnectivityManager reports,
 * combined with the Wi-Fi-only preference. CachePreferences.context must be set before any method
 * here is called.
 */
package com.mivorio.dev442089.app485010;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the cache may use the network now. Wi-Fi-only is the user's setting (on until changed):
 * cached files are kept for playing off Wi-Fi, and downloads wait for Wi-Fi.
 */
public final class NetworkState {

    private NetworkState() {
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) CachePreferences.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    public static boolean isOnline() {
        NetworkInfo info = activeNetwork();
        // Any connected network counts, mobile data included.
        return info != null && info.isConnected();
    }

    public static boolean isWifiOnly() {
        return CachePreferences.get().getBoolean(CachePreferences.WIFI_ONLY, true);
    }

    public static boolean isDownloadAllowed() {
        NetworkInfo info = activeNetwork();
        // For example, on mobile data with the default setting this returns false while isOnline
        // returns true.
        return info != null && info.isConnected() &&
                (!isWifiOnly() || info.getType() == ConnectivityManager.TYPE_WIFI);
    }
}
