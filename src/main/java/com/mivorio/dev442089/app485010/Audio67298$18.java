package com.mivorio.dev442089.app485010;

final class Audio67298$18 implements Runnable {
	final Audio67298 audio;
	final AudioItem item;

	Audio67298$18(Audio67298 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio67298.access$5300(this.audio);
		Audio67298.access$5500(this.audio);
		this.audio.infoTitle = this.item.title;
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoGenre = "";
		this.audio.infoComment = "";
		this.audio.infoLocation = this.item.uri;
		Audio67298.access$5100(this.audio);
		this.audio.trackInfoShown = true;
		this.audio.showDialog(2);
	}
}
