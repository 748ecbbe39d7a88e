/*
 * Carries the result of a stream-stats fetch back to the activity. Success forwards the item and
 * its stats to showTrackInfo, and ERROR_PAGE or ERROR_FETCH failures record the URI in
 * lastBadHtml.
 */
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
        // The item given at construction goes along, since the stats alone don't say which entry
        // they belong to.
        activity.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        // keep the failed URI for ERROR_PAGE and ERROR_FETCH
        if (errorCode == ShoutcastInfoLoader.ERROR_PAGE || errorCode == ShoutcastInfoLoader.ERROR_FETCH) {
            // Other error codes leave lastBadHtml unchanged.
            activity.lastBadHtml = uri;
        }
    }
}
