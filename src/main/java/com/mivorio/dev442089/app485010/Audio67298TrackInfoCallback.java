/*
 * Callback given to ShoutcastInfoLoader: a result goes to Audio67298.showTrackInfo together with
 * the item stored at construction, while page or fetch errors record the failing URI on the
 * activity.
 */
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
		// The stored item pairs the result with the track it was requested for.
		this.audio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String uri, int errorCode) {
		// Only ERROR_PAGE and ERROR_FETCH keep the URI as lastBadHtml; all other codes are
		// ignored.
		if ((errorCode == ShoutcastInfoLoader.ERROR_PAGE) || (errorCode == ShoutcastInfoLoader.ERROR_FETCH))
			this.audio.lastBadHtml = uri;
	}
}
