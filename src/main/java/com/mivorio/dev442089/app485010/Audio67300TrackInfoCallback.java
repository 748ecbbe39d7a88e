package com.mivorio.dev442089.app485010;

final class Audio67300TrackInfoCallback
implements ShoutcastInfoLoader.TrackInfoCallback
{

    Audio67300TrackInfoCallback(Audio67300 audio67300, AudioItem audioitem)
    {
        outer = audio67300;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo shoutcastinfo)
    {
        outer.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message as lastBadHtml; every other code is ignored.
        if(i == -3 || i == -1)
            outer.lastBadHtml = s;
    }

    final Audio67300 outer;
    final AudioItem item;
}
