package com.mivorio.dev442089.app485010;

final class TrackDetailsHandler implements TrackDetailsListener
{
	TrackDetailsHandler(Audio67299 paramAudio67299, AudioItem paramAudioItem)
	{
		owner = paramAudio67299;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackDetailsLoaded(TrackDetails paramTrackDetails)
	{
		owner.removeDialog(3);
		
		Audio67299.initPanelVisibility(owner);

		owner.trackTitle = item.title;
		// Missing details blank the fields so values from the previous track are not shown.
		if (paramTrackDetails != null)
		{
			owner.trackArtist = paramTrackDetails.artist;
			owner.trackAlbum = paramTrackDetails.album;
			owner.trackYear = paramTrackDetails.year;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.resetPanelContent();
		owner.showingTrackInfo = true;
		Audio67299.hidePlayerPanel(owner);
		// Dialog 3 is removed first, and the fields are filled before dialog 2 is shown so it
		// reads them.
		owner.showDialog(2);
	}

	final Audio67299 owner;
	final AudioItem item;
}
