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
	 * Only response codes -3 and -1 store the HTML; other codes leave lastBadHtml as it was.
	 */
	@Override
	public final void onError(String html, int responseCode) {
		if (responseCode == -3
			|| responseCode == -1) {
			owner.lastBadHtml = html;
		}
	}
}
