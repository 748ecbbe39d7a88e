/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched,
 * using Audio67298 as the Context.
 */
package com.mivorio.dev442089.app485010;

import android.widget.Toast;

final class Audio67298TrackInfoErrorRunnable implements Runnable {
	final Audio67298 audio;

	Audio67298TrackInfoErrorRunnable(Audio67298 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
