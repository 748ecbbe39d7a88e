/*
 * Runnable for a failed lookup that holds only the activity. run removes the progress dialog first
 * and then shows a long toast.
 */
package com.mivorio.dev442089.app485010;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user by toast that track info could not be fetched.
 */
final class Audio67297TrackInfoErrorRunnable implements Runnable {
    final Audio67297 activity;

    Audio67297TrackInfoErrorRunnable(Audio67297 audio67297) {
        activity = audio67297;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
