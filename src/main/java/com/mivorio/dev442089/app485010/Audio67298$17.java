package com.mivorio.dev442089.app485010;

final class Audio67298$17 implements TrackDetailsListener {
	final Audio67298 audio;
	final AudioItem item;

	Audio67298$17(Audio67298 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown. Without track info, artist, album and year
	 * become empty strings, and the stream text is always empty.
	 */
	@Override
	public final void onTrackDetails(TrackDetails info) {
		this.audio.removeDialog(3);
		Audio67298.access$5300(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		if (info != null) {
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio67298.access$5100(this.audio);
		this.audio.showingTrackInfo = true;
		Audio67298.access$5500(this.audio);
		this.audio.showDialog(2);
	}
}
