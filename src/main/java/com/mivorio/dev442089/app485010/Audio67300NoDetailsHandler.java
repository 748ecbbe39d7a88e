/*
 * Runnable that closes dialog 3 and opens dialog 2 using only the AudioItem: its title and
 * description, with artist, album, year and Shoutcast text set empty.
 */
package com.mivorio.dev442089.app485010;

final class Audio67300NoDetailsHandler
implements Runnable
{

    Audio67300NoDetailsHandler(Audio67300 audio67300, AudioItem audioitem)
    {
        outer = audio67300;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.onTrackInfoReceived();
        // Runs before the fields are set, while the details handler calls it after applyTrackInfo.
        outer.prepareTrackInfo();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.applyTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio67300 outer;
    final AudioItem item;
}
