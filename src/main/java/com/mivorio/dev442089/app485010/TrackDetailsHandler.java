/*
 * Two TrackDetailsListener implementations, one for Audio67299 and one for Audio67301, turn
 * fetched TrackDetails into the owner's track-info fields and then show dialog 2. Each first
 * closes dialog 3 and clears the owner's pending task. It then copies the item's title and
 * description and the details' artist, album and year. Before showing dialog 2 it resets the info
 * scroll, sets showingTrackInfo and clears the pending item.
 */
package com.mivorio.dev442089.app485010;

final class TrackDetailsHandler implements TrackDetailsListener
{
	TrackDetailsHandler(Audio67299 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails details)
	{
		owner.removeDialog(3);
		
		Audio67299.clearPendingTask(owner);

		owner.trackTitle = item.title;
		// A null result still opens the dialog, with blank artist, album and year.
		if (details != null)
		{
			owner.trackArtist = details.artist;
			owner.trackAlbum = details.album;
			owner.trackYear = details.year;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		Audio67299.clearPendingItem(owner);
		owner.showDialog(2);
	}

	final Audio67299 owner;
	final AudioItem item;
}

/**
 * Runs the same steps as above, but through the clear methods and trackInfo* fields of Audio67301.
 */
final class Audio67301TrackDetailsHandler implements TrackDetailsListener {
		final Audio67301 owner;
		final AudioItem item;

		Audio67301TrackDetailsHandler(Audio67301 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}
		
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
			owner.resetTrackInfoScroll();
			owner.showingTrackInfo = true;
			owner.clearTrackInfoItem();
			
			owner.showDialog(2);
		}
	}
