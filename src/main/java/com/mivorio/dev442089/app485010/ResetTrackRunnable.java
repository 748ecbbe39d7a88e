/*
 * Shows the owner's track-info dialog 2 with only the item's title and description; artist, album,
 * year and Shoutcast text are blanked. Before filling the fields it closes dialog 3 and clears the
 * owner's pending task and item.
 */
package com.mivorio.dev442089.app485010;

final class ResetTrackRunnable implements Runnable
{
	ResetTrackRunnable(Audio67299 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		
		Audio67299.clearPendingTask(owner);
		Audio67299.clearPendingItem(owner);

		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio67299 owner;
	final AudioItem item;
}
