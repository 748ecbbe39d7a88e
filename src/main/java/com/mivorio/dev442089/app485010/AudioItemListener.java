package com.mivorio.dev442089.app485010;

final class AudioItemListener implements ShoutcastInfoLoader.TrackInfoCallback
{
	AudioItemListener(Audio67299 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo info)
	{
		Audio67299.showTrackInfo(owner, item, info);
	}

	@Override
	public final void onError(String uri, int errorCode)
	{
		// Only ERROR_PAGE and ERROR_FETCH keep the URI as lastBadHtml; other codes are ignored.
		if (errorCode == ShoutcastInfoLoader.ERROR_PAGE || errorCode == ShoutcastInfoLoader.ERROR_FETCH)
		{
			owner.lastBadHtml = uri;
		}
	}

	final Audio67299 owner;
	final AudioItem item;
}
