/*
 * Runs as an InfoLoader: doInBackground downloads and parses the status page off the main thread,
 * and onPostExecute reports the outcome to the callback. doInBackground records the stream URI and
 * a failure code in fields that onPostExecute later reads. A failure always produces onError first
 * and then onTrackInfo with the shared empty status. Callers therefore always receive exactly one
 * onTrackInfo.
 */
package com.mivorio.dev442089.app485010;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page ("7.html") of the server behind a live stream's URI and hands the
 * stream's status to the callback.
 */
final class ShoutcastInfoLoader extends InfoLoader<String, ShoutcastInfo> {
    /** The page could not be fetched. */
    static final int ERROR_FETCH = -1;
    /** The page was fetched but holds no status line. */
    static final int ERROR_PAGE = -3;

    interface TrackInfoCallback {
        void onTrackInfo(ShoutcastInfo info);

        /** uri is the stream URI whose status page failed; onTrackInfo(empty()) follows. */
        void onError(String uri, int errorCode);
    }

    private final TrackInfoCallback callback;
    private String uri;
    /**
     * Set only on a failure path. It tells onPostExecute whether the fetch or the parse went
     * wrong.
     */
    private int errorCode;

    ShoutcastInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        uri = uris[0];
        HttpURLConnection connection = null;
        try {
            // The status page sits at the server's root, whatever the stream's own path.
            connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            // Stream servers answer other agents with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Both the connect and the read give up after 15 seconds. The resulting IOException is
            // reported as ERROR_FETCH.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reading stops at end of stream, or after the first chunk that brings the page to 64
            // KiB or more. This bounds the memory used if the server sends a long body.
            for (int n; (n = in.read(buffer)) != -1 && page.size() < 65536; ) {
                page.write(buffer, 0, n);
            }
            in.close();
            ShoutcastInfo info = ShoutcastInfo.parse(page.toString("UTF-8"));
            // A page that was fetched but cannot be parsed is told apart from a failed fetch.
            if (info == null) {
                errorCode = ERROR_PAGE;
            }
            return info;
        } catch (IOException e) {
            errorCode = ERROR_FETCH;
            return null;
        } finally {
            if (connection != null) {
                // The connection is released on success and on failure alike.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            // The error is reported before the empty status is delivered, matching the order the
            // callback interface promises.
            callback.onError(uri, errorCode);
            info = ShoutcastInfo.empty();
        }
        callback.onTrackInfo(info);
    }
}
