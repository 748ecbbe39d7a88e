/*
 * Callback for a stream info lookup, bound to one item and one activity. A result goes straight to
 * showTrackInfo together with the item. An error only records the URI for the page and fetch codes
 * and opens or closes no dialog here.
 */
package com.mivorio.dev442089.app485010;

/**
 * Receives stream track info for one item and hands it to the activity.
 */
final class Audio67297TrackInfoCallback implements ShoutcastInfoLoader.TrackInfoCallback {
    final Audio67297 activity;
    final AudioItem item;

    Audio67297TrackInfoCallback(Audio67297 audio67297, AudioItem audioItem) {
        activity = audio67297;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo shoutcastInfo) {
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
