package com.mivorio.dev442089.app485010;

final class Audio67298$16 implements ShoutcastInfoLoader.TrackInfoCallback {
	final Audio67298 audio;
	final AudioItem item;

	Audio67298$16(Audio67298 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo result) {
		Audio67298.access$3300(this.audio, this.item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only status codes -3 and -1 keep the message as errorMessage; all other codes are
		// ignored.
		if ((code == -3) || (code == -1))
			this.audio.errorMessage = message;
	}
}
