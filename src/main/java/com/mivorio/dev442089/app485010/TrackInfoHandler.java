package com.mivorio.dev442089.app485010;

final class TrackInfoHandler implements ShoutcastInfoLoader.TrackInfoCallback {
	final Audio67301 owner;
	final AudioItem item;

	TrackInfoHandler(Audio67301 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo shoutcastInfo) {
		owner.showTrackInfo(item, shoutcastInfo);
	}
	
	/**
	 * Only ERROR_PAGE and ERROR_FETCH store the URI; other codes leave lastBadHtml as it was.
	 */
	@Override
	public final void onError(String uri, int errorCode) {
		if (errorCode == ShoutcastInfoLoader.ERROR_PAGE
			|| errorCode == ShoutcastInfoLoader.ERROR_FETCH) {
			owner.lastBadHtml = uri;
		}
	}
}
