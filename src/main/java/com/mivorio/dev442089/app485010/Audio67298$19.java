package com.mivorio.dev442089.app485010;

import android.widget.Toast;

final class Audio67298$19 implements Runnable {
	final Audio67298 audio;

	Audio67298$19(Audio67298 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Removes dialog 3 and shows the message for Toast duration 1, which is Toast.LENGTH_LONG.
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}
}
