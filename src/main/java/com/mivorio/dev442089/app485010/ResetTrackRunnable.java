package com.mivorio.dev442089.app485010;

final class ResetTrackRunnable implements Runnable
{
	ResetTrackRunnable(Audio67299 paramAudio67299, AudioItem paramAudioItem)
	{
		owner = paramAudio67299;
		item = paramAudioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		
		Audio67299.initPanelVisibility(owner);
		Audio67299.hidePlayerPanel(owner);

		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		
		owner.resetPanelContent();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio67299 owner;
	final AudioItem item;
}
