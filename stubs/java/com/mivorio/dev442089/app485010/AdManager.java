/*
 * Stand-in for the ad service, which is not rebuilt here: it shows no ads and puts nothing in the
 * holder, so the screens run as they would with no ad to show.
 */
package com.mivorio.dev442089.app485010;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {

    private AdManager() {
    }

    /** Would put a banner into holder (which may be null). */
    static void attachBanner(Activity activity, LinearLayout holder) {
    }

    /** Would resume the ads after the activity restarts. */
    static void onActivityRestart() {
    }
}
