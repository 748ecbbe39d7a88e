/*
 * Fills the owner's track-info fields from the item's title and description, with artist, album,
 * year and Shoutcast fields set empty. Before that it removes dialog 3 and clears earlier details;
 * afterwards it marks info as showing and opens dialog 2.
 */
package com.mivorio.dev442089.app485010;

final class NoDetailsHandler implements Runnable {
		final Audio67301 owner;
		final AudioItem item;

		NoDetailsHandler(Audio67301 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}
		
		@Override
		public final void run() {
			owner.removeDialog(3);
			owner.clearPreviousDetailsTask();
			owner.clearTrackInfoItem();
			
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.resetTrackInfoScroll();
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
	}
