/*
 * Copies the body of an HTTP GET response into a file and returns the number of bytes written.
 * fetch refuses an error status or a refused content type before any file is touched, tells the
 * listener the announced size once, then copies the body through an 8 KB buffer. Each time the
 * written count passes the next chunk mark it calls onProgress, and a true answer ends the copy
 * early. The connection is disconnected in every case, whether fetch returns or throws.
 */
package com.mivorio.dev442089.app485010;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file with an HTTP GET, reporting progress to a DownloadListener.
 */
final class FileFetcher {

    /**
     * Called on the thread that runs fetch; setTotalBytes comes once, before any onProgress call.
     */
    interface DownloadListener {
        /** The size of the response, 0 when the server does not tell it. */
        void setTotalBytes(long totalBytes);

        /** The number of bytes between two onProgress calls. */
        int getChunkSize();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);
    }

    private FileFetcher() {
    }

    /**
     * Returns the number of bytes written. A response whose type is in unacceptableMimeTypes is
     * refused with an IOException, and so is an HTTP error status.
     */
    static long fetch(String fromUri, File destFile, String acceptHeader,
                      Collection<String> unacceptableMimeTypes, DownloadListener listener)
        throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            // Any status from 400 up is refused before the body is read, so no destination file is
            // created for an error page.
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Parameters are dropped, so "audio/mpeg; charset=x" is compared as "audio/mpeg";
                // the match against the collection is exact and case-sensitive.
                String mimeType = type.split(";")[0].trim();
                if (unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable content type " + mimeType);
            }
            // getContentLengthLong gives -1 when the length is unknown; clamping turns that into
            // the listener's 0.
            long total = Math.max(connection.getContentLengthLong(), 0);
            if (listener != null) listener.setTotalBytes(total);
            long progress = 0;
            File parent = destFile.getParentFile();
            // Missing folders are created so FileOutputStream can create the file; if mkdirs
            // fails, that shows up only as the stream's FileNotFoundException.
            if (parent != null) parent.mkdirs();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(destFile)) {
                byte[] buffer = new byte[8192];
                // Without a listener the mark is Long.MAX_VALUE, which progress never reaches, so
                // the loop never touches the null listener. With a chunk size of 65536 and full
                // 8192-byte reads, the first report comes after 8 reads at 65536 and the next mark
                // is 131072.
                long nextReport = listener != null ? listener.getChunkSize() : Long.MAX_VALUE;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    progress += n;
                    if (progress >= nextReport) {
                        // Stopping here leaves the bytes written so far in the file, and that
                        // shorter count is returned.
                        if (listener.onProgress(progress)) break;
                        // The next mark counts from the actual progress, so a read that overshoots
                        // the mark does not shorten the next interval.
                        nextReport = progress + listener.getChunkSize();
                    }
                }
            }
            return progress;
        }
        finally {
            connection.disconnect();
        }
    }
}
