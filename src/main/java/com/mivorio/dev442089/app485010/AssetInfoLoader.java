/*
 * Reads the tags of one asset track on a background task and passes the resulting TrackDetails to
 * the listener in onPostExecute. When the retriever fails, the listener receives null instead.
 */
package com.mivorio.dev442089.app485010;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in the app's assets; the descriptor is closed when done.
 */
final class AssetInfoLoader extends InfoLoader<AssetFileDescriptor, TrackDetails> {
    private final TrackDetailsListener listener;

    AssetInfoLoader(TrackDetailsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset can be a slice of a larger packed file, so the offset and length select
            // only this track's bytes.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new TrackDetails(retriever);
        } catch (RuntimeException e) {
            // Any runtime failure from the retriever ends in null.
            return null;
        } finally {
            // Runs on every path, including the null return.
            TrackInfoLoader.release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        listener.onTrackDetails(details);
    }
}
