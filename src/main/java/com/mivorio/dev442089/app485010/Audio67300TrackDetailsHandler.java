/*
 * Listener that copies optional TrackDetails (artist, album, year), plus the item's title and
 * description, into the Audio67300 track info fields and then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev442089.app485010;

final class Audio67300TrackDetailsHandler
implements TrackDetailsListener
{

    Audio67300TrackDetailsHandler(Audio67300 audio67300, AudioItem audioitem)
    {
        outer = audio67300;
        item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackdetails)
    {
        outer.removeDialog(3);
        outer.onTrackInfoReceived();
        outer.trackInfoTitle = item.title;
        // Null details still open dialog 2. Artist, album and year become empty strings, so the
        // dialog shows only the title and description. Dialog 3 is always removed first.
        if(trackdetails != null)
        {
            outer.trackInfoArtist = trackdetails.artist;
            outer.trackInfoAlbum = trackdetails.album;
            outer.trackInfoYear = trackdetails.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Cleared on both branches, so Shoutcast text is never shown on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.applyTrackInfo();
        outer.showingTrackInfo = true;
        // Called after applyTrackInfo and the flag, the reverse of the no-details Runnable's
        // order.
        outer.prepareTrackInfo();
        outer.showDialog(2);
    }

    final Audio67300 outer;
    final AudioItem item;
}
