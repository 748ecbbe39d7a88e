/*
 * Runs the app's info loaders against a live StreamServer, a plain HttpServer page, a port nothing
 * listens on, and metadata planted in Robolectric's MediaMetadataRetriever shadow. run executes a
 * loader as an AsyncTask and waits up to 10 seconds for its background work. It then checks that
 * nothing has reached the callback yet and drains the main looper so the results arrive, in order.
 * Both callbacks append to the shared results list, which run clears first, so each call's list
 * holds only that load's results.
 */
package com.mivorio.dev442089.app485010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import streamserver.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /** What a loader handed to its callback, in order. */
    private final List<Object> results = new ArrayList<>();

    private final ShoutcastInfoLoader.TrackInfoCallback shoutcastCallback = new ShoutcastInfoLoader.TrackInfoCallback() {
        @Override
        public void onTrackInfo(ShoutcastInfo info) {
            results.add(info);
        }

        @Override
        public void onError(String html, int errorCode) {
            // Recorded as code, space, html, so a refused fetch reads "-1 " followed by the stream
            // address.
            results.add(errorCode + " " + html);
        }
    };

    private final TrackDetailsListener detailsListener = new TrackDetailsListener() {
        @Override
        public void onTrackDetails(TrackDetails details) {
            results.add(details);
        }
    };

    /** Runs the loader as a screen does and returns what its callback received on the main thread. */
    @SafeVarargs
    private final <P> List<Object> run(InfoLoader<P, ?> loader, P... params) throws Exception {
        results.clear();
        AsyncTask<P, Void, ?> task = loader.execute(params);
        task.get(10, TimeUnit.SECONDS);
        // Nothing may be recorded before the main looper runs: the callbacks must arrive on the
        // main thread, not on the loader's worker.
        assertEquals(0, results.size());
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }

    @Test
    public void liveStreamStatusCountsListeners() throws Exception {
        File folder = Files.createTempDirectory("stream").toFile();
        // The folder's only audio file, so the server streams it, and its name without the
        // extension becomes the song title.
        Files.write(new File(folder, "Night Song.mp3").toPath(), new byte[20000]);
        StreamServer server = new StreamServer(0, folder);
        server.start();
        try {
            String stream = "http://localhost:" + server.port() + "/stream";
            InputStream first = new URL(stream).openStream();
            InputStream second = new URL(stream).openStream();
            // Reading one byte from each connection makes sure the server has counted both
            // listeners before the status is fetched.
            first.read();
            second.read();

            ShoutcastInfo info = (ShoutcastInfo) run(new ShoutcastInfoLoader(shoutcastCallback), stream).get(0);
            // Traced: 2 connected, status 1 since there is a file to stream, peak 2, maximum 32, 1
            // unique because both come from the same loopback address, bitrate 128, and the title
            // taken from "Night Song.mp3".
            assertEquals("2 1 2 32 1 128 Night Song", info.currentListeners + " " + info.online + " "
                + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " "
                + info.bitrate + " " + info.getStreamTitle());

            // A listener that leaves is no longer counted; the peak stays.
            second.close();
            // The server notices the close only when a later write fails, which comes after its
            // quarter-second pauses, so the status is fetched again every 100 ms, up to 50 times.
            for (int i = 0; i < 50 && info.currentListeners != 1; i++) {
                Thread.sleep(100);
                info = (ShoutcastInfo) run(new ShoutcastInfoLoader(shoutcastCallback), stream).get(0);
            }
            assertEquals(1, info.currentListeners);
            assertEquals(2, info.peakListeners);
            first.close();
        } finally {
            server.stop();
        }
    }

    @Test
    public void failedFetchReportsErrorThenEmptyInfo() throws Exception {
        // Binding a ServerSocket and closing it gives a port that nothing listens on, so the fetch
        // is refused.
        ServerSocket closed = new ServerSocket(0);
        String stream = "http://localhost:" + closed.getLocalPort() + "/stream";
        closed.close();

        List<Object> got = run(new ShoutcastInfoLoader(shoutcastCallback), stream);
        assertEquals("-1 " + stream, got.get(0));
        // After the error the loader still delivers ShoutcastInfo.empty(), the very same instance
        // each time.
        assertSame(ShoutcastInfo.empty(), got.get(1));

        // A server that answers with a page other than a status line.
        HttpServer other = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        other.createContext("/", exchange -> {
            byte[] page = "<html><body>Welcome</body></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        other.start();
        stream = "http://localhost:" + other.getAddress().getPort() + "/live";
        got = run(new ShoutcastInfoLoader(shoutcastCallback), stream);
        other.stop(0);
        // An answer that isn't a status line gives code -3 instead of -1, again followed by the
        // empty info.
        assertEquals("-3 " + stream, got.get(0));
        assertSame(ShoutcastInfo.empty(), got.get(1));
    }

    @Test
    public void tagsOfAssetAndRemoteFile() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio67296/tone.wav");
        // The metadata is keyed by the asset's descriptor, offset and length, so the loader finds
        // it only if it sets the same data source.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(),
            asset.getStartOffset(), asset.getLength()),
            MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
        TrackDetails details = (TrackDetails) run(new AssetInfoLoader(detailsListener), asset).get(0);
        assertEquals("Asset Artist", details.artist);

        String remote = "http://localhost:8642/files/remote.mp3";
        // Keyed by the address with an empty header map, which has to match the source that
        // TrackInfoLoader sets.
        DataSource source = DataSource.toDataSource(remote, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote Title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        details = (TrackDetails) run(new TrackInfoLoader(detailsListener), remote).get(0);
        // The trailing space shows that an album that was never set comes back as an empty string.
        assertEquals("Remote Title 1999 ", details.title + " " + details.year + " " + details.album);

        // The registered exception makes setting this data source throw, and the listener must
        // then get null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/nowhere.mp3"), new IllegalArgumentException());
        assertNull(run(new TrackInfoLoader(detailsListener), "/nowhere.mp3").get(0));
    }
}
