/*
 * Resolves the app's title: getAppTitleId gives the string resource id and getAppTitle turns any
 * id into text.
 */
package com.mivorio.dev442089.app485010;

import android.content.Context;

/**
 * The app's name, handed around as its string resource id.
 */
final class AppInfoUtils {

    private AppInfoUtils() {
    }

    static int getAppTitleId(Context context) {
        return R.string.app_name;
    }

    static String getAppTitle(Context context, int id) {
        return context.getString(id);
    }
}
