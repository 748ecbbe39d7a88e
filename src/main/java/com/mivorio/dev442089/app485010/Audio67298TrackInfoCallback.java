package com.mivorio.dev442089.app485010;

final class Audio67298TrackInfoCallback implements ShoutcastInfoLoader.TrackInfoCallback {
	final Audio67298 audio;
	final AudioItem item;

	Audio67298TrackInfoCallback(Audio67298 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo result) {
		this.audio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only status codes -3 and -1 keep the message as errorMessage; all other codes are
		// ignored.
		if ((code == -3) || (code == -1))
			this.audio.errorMessage = message;
	}
}
