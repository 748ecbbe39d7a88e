package com.mivorio.dev442089.app485010;

final class TrackDetailsHandler implements TrackDetailsListener {
		final Audio67301 owner;
		final AudioItem item;

		TrackDetailsHandler(Audio67301 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}
		
		/**
		 * With null details, artist, album and year are cleared so a previous track's values do
		 * not show; title and description always come from the item.
		 */
		@Override
		public final void onTrackDetails(TrackDetails trackDetails) {
			owner.removeDialog(3);
			owner.clearPreviousDetailsTask();

			owner.trackInfoTitle = item.title;
			if (null != trackDetails) {
				owner.trackInfoArtist = trackDetails.artist;
				owner.trackInfoAlbum = trackDetails.album;
				owner.trackInfoYear = trackDetails.year;
			}
			else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.getMetaDataFromTrackDetails();
			owner.showingTrackInfo = true;
			owner.startFetchingShoutcastInfo();
			
			owner.showDialog(2);
		}
	}
