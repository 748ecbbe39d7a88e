/*
 * Listener that rebuilds the activity's info dialog from the track details found for one item. It
 * follows the same order as the no-details path: close dialog 3, clear the fields, and copy the
 * title and description from the item and artist, album and year from the details. It then marks
 * the info loaded and showing and refreshes the dialog before showing dialog 2.
 */
package com.mivorio.dev442089.app485010;

final class Audio67297TrackDetailsHandler implements TrackDetailsListener {
    final Audio67297 activity;
    final AudioItem item;

    Audio67297TrackDetailsHandler(Audio67297 audio67297, AudioItem audioItem) {
        activity = audio67297;
        item = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
        // Dialog 3 is closed before dialog 2 is shown with the new fields.
        activity.removeDialog(3);
        activity.clearInfo();
        activity.infoTitle = item.title;
        // A null result still shows dialog 2, with artist, album and year empty and the item's
        // title and description.
        if (trackDetails != null) {
            activity.infoArtist = trackDetails.artist;
            activity.infoAlbum = trackDetails.album;
            activity.infoYear = trackDetails.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        // Tag-based details never carry stream data, so the Shoutcast field is always blank on
        // this path.
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        activity.infoLoaded();
        activity.showingTrackInfo = true;
        activity.updateInfoDialog();
        activity.showDialog(2);
    }
}
