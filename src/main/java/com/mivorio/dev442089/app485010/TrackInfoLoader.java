/*
 * Runs as an InfoLoader: doInBackground reads the tags with a MediaMetadataRetriever away from the
 * main thread, and onPostExecute passes the result, or null, to the listener. The retriever is
 * always released before the background step returns.
 */
package com.mivorio.dev442089.app485010;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track by its URI: a remote file's URL or a local file's path.
 */
final class TrackInfoLoader extends InfoLoader<String, TrackDetails> {
    private final TrackDetailsListener listener;

    TrackInfoLoader(TrackDetailsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uris[0].contains("://")) {
                // A remote source goes through the overload that takes request headers, here an
                // empty map. A local path uses the one-argument form.
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return new TrackDetails(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Release runs after the tags have been copied into TrackDetails, so the result does
            // not depend on the retriever.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        listener.onTrackDetails(details);
    }

    /**
     * The release call is declared to throw IOException. Because the tags are already read by
     * then, that exception is simply dropped.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing left to free
        }
    }
}
