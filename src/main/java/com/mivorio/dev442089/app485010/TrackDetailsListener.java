/*
 * The single callback a tag-reading loader uses to hand back its result.
 */
package com.mivorio.dev442089.app485010;

/**
 * Receives, on the main thread, the tags that TrackInfoLoader or AssetInfoLoader read; null when
 * the file could not be read.
 */
interface TrackDetailsListener {
    void onTrackDetails(TrackDetails details);
}
