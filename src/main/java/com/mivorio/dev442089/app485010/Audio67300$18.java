package com.mivorio.dev442089.app485010;

final class Audio67300$18
implements Runnable
{

    Audio67300$18(Audio67300 audio67300, AudioItem audioitem)
    {
        outer = audio67300;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.onTrackInfoReceived();
        outer.prepareTrackInfo();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoUrl = item.url;
        outer.applyTrackInfo();
        outer.infoLoaded = true;
        outer.showDialog(2);
    }

    final Audio67300 outer;
    final AudioItem item;
}
