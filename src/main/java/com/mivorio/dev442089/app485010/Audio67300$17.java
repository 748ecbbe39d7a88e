package com.mivorio.dev442089.app485010;

final class Audio67300$17
implements TrackDetailsListener
{

    Audio67300$17(Audio67300 audio67300, AudioItem audioitem)
    {
        outer = audio67300;
        item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackdetails)
    {
        outer.removeDialog(3);
        outer.onTrackInfoReceived();
        outer.infoTitle = item.title;
        // Null details still open dialog 2. Artist, album and genre become empty strings, so the
        // dialog shows only the title and URL. Dialog 3 is always removed first.
        if(trackdetails != null)
        {
            outer.infoArtist = trackdetails.artist;
            outer.infoAlbum = trackdetails.album;
            outer.infoGenre = trackdetails.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoUrl = item.url;
        outer.applyTrackInfo();
        outer.infoLoaded = true;
        outer.prepareTrackInfo();
        outer.showDialog(2);
    }

    final Audio67300 outer;
    final AudioItem item;
}
