package com.mivorio.dev442089.app485010;

final class Audio67300$16
implements ShoutcastInfoLoader.TrackInfoCallback
{

    Audio67300$16(Audio67300 audio67300, AudioItem audioitem)
    {
        outer = audio67300;
        item = audioitem;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastinfo)
    {
        outer.showShoutcastInfo(item, shoutcastinfo);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only codes -3 and -1 keep the message as infoError; every other code is ignored.
        if(i == -3 || i == -1)
            outer.infoError = s;
    }

    final Audio67300 outer;
    final AudioItem item;
}
