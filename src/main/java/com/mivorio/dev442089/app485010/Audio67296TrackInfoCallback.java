package com.mivorio.dev442089.app485010;

/**
 * Receives stream track info for one item and hands it to the activity.
 */
final class Audio67296TrackInfoCallback implements ShoutcastInfoLoader.TrackInfoCallback {
    final Audio67296 activity;
    final AudioItem item;

    Audio67296TrackInfoCallback(Audio67296 audio67296, AudioItem audioItem) {
        activity = audio67296;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo shoutcastInfo) {
        activity.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // keep the returned text for error codes -3 and -1
        if (errorCode == -3 || errorCode == -1) {
            // Other error codes leave lastHtml unchanged.
            activity.lastHtml = html;
        }
    }
}
