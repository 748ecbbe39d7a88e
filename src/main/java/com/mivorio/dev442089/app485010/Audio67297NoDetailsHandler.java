/*
 * Runnable that fills the activity's info fields for an item that has no looked-up details, then
 * opens the info dialog. It removes dialog 3 first and resets the fields. Then it sets only the
 * title and description, calls infoLoaded, marks the info as showing and refreshes the dialog
 * contents before showDialog(2).
 */
package com.mivorio.dev442089.app485010;

/**
 * Shows dialog 2 with only the item's title and description; all other info fields are blank.
 */
final class Audio67297NoDetailsHandler implements Runnable {
    final Audio67297 activity;
    final AudioItem item;

    Audio67297NoDetailsHandler(Audio67297 audio67297, AudioItem audioItem) {
        activity = audio67297;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearInfo();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        activity.infoLoaded();
        activity.showingTrackInfo = true;
        activity.updateInfoDialog();
        activity.showDialog(2);
    }
}
