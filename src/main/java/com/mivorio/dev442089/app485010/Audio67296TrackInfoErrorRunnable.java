/*
 * Holds only the activity, since the message is the same for every track.
 */
package com.mivorio.dev442089.app485010;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user by toast that track info could not be fetched.
 */
final class Audio67296TrackInfoErrorRunnable implements Runnable {
    final Audio67296 activity;

    Audio67296TrackInfoErrorRunnable(Audio67296 audio67296) {
        activity = audio67296;
    }

    @Override
    public final void run() {
        // removeDialog drops the instance, so the next showDialog(3) builds it again.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
