/*
 * Runnable that closes dialog 3 and opens dialog 2 with info built only from the AudioItem: its
 * title and URI, with artist, album, genre and Shoutcast text set empty.
 */
package com.mivorio.dev442089.app485010;

final class Audio67298NoDetailsHandler implements Runnable {
	final Audio67298 audio;
	final AudioItem item;

	Audio67298NoDetailsHandler(Audio67298 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.onTrackInfoReceived();
		// Called before the fields are filled, while the details handler calls it only after
		// applyTrackInfo.
		this.audio.prepareTrackInfo();
		this.audio.infoTitle = this.item.title;
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoGenre = "";
		this.audio.infoShoutcast = "";
		this.audio.infoLocation = this.item.uri;
		this.audio.applyTrackInfo();
		this.audio.trackInfoShown = true;
		this.audio.showDialog(2);
	}
}
