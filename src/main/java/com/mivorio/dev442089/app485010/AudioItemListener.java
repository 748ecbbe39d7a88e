package com.mivorio.dev442089.app485010;

final class AudioItemListener implements ShoutcastInfoLoader.TrackInfoCallback
{
	AudioItemListener(Audio67299 paramAudio67299, AudioItem paramAudioItem)
	{
		owner = paramAudio67299;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo paramTrackInfo)
	{
		Audio67299.showTrackInfo(owner, item, paramTrackInfo);
	}

	@Override
	public final void onError(String paramString, int paramInt)
	{
		// Only codes -3 and -1 keep the text as lastBadHtml; other codes are ignored.
		if (paramInt == -3 || paramInt == -1)
		{
			owner.lastBadHtml = paramString;
		}
	}

	final Audio67299 owner;
	final AudioItem item;
}
