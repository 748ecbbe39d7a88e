/*
 * Listener that takes optional TrackDetails for an AudioItem and copies them, with the item's
 * title and URI, into the Audio67298 info fields before switching dialogs.
 */
package com.mivorio.dev442089.app485010;

final class Audio67298TrackDetailsHandler implements TrackDetailsListener {
	final Audio67298 audio;
	final AudioItem item;

	Audio67298TrackDetailsHandler(Audio67298 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown. Without track info, artist, album and genre
	 * become empty strings, and the Shoutcast text is always empty.
	 */
	@Override
	public final void onTrackDetails(TrackDetails info) {
		this.audio.removeDialog(3);
		this.audio.onTrackInfoReceived();
		this.audio.infoTitle = this.item.title;
		if (info != null) {
			this.audio.infoArtist = info.artist;
			this.audio.infoAlbum = info.album;
			this.audio.infoGenre = info.genre;
		} else {
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
			this.audio.infoGenre = "";
		}
		this.audio.infoShoutcast = "";
		this.audio.infoLocation = this.item.uri;
		this.audio.applyTrackInfo();
		this.audio.trackInfoShown = true;
		// Here prepareTrackInfo follows applyTrackInfo and the flag, the reverse of the no-details
		// Runnable, which prepares first.
		this.audio.prepareTrackInfo();
		this.audio.showDialog(2);
	}
}
