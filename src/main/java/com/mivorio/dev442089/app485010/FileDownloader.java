/*
 * An IntentService that downloads one URI to a file for each queued work intent and reports each
 * stage as a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, CANCELLED) carrying the
 * request's own extras. onStartCommand runs on the main thread and handles CANCEL requests at
 * once: it either flags the running download through the shared volatile fields and the current
 * ProgressListener, or records the cancel in queuedCancels for a download still waiting in the
 * queue. On the worker thread, onHandleIntent resets that state, checks queuedCancels, then calls
 * downloadFile, which holds a Wi-Fi lock around FileFetcher.fetch. ProgressListener sends progress
 * broadcasts and hands the cancel flag back from each onProgress call.
 */
package com.mivorio.dev442089.app485010;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {

    /**
     * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
     * onDestroy read or set them on the main thread.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;
    /** Cancel requests for queued downloads: URI to the request's timestamp. */
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();

    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download and null until downloadFile reaches the fetch, so onHandleIntent
     * can tell from it whether anything was fetched.
     */
    ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    private File downloadFile(String fromUri,
                              String toPath,
                              String acceptHeader,
                              Collection<String> badTypes,
                              boolean overwrite,
                              Intent intent)
    {
        if (fromUri == null || toPath == null) return null;

        File destFile = new File(toPath);
        if (destFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            // Only IOException is caught below, so this exception leaves both downloadFile and
            // onHandleIntent.
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            destFile = new File(destFile, fileName);
        }
        // The existing file is returned as if downloaded, so the caller sends DOWNLOADED with no
        // DOWNLOADING or PROGRESS before it.
        if (!overwrite && destFile.exists()) return destFile;

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try {
			if (wifiLock != null) {
				// Not reference-counted, so the single release in the finally block frees the lock
				// however often it was acquired.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();  
				}
				catch (UnsupportedOperationException uoe) {
					// The download goes on without the lock if acquiring it is not supported.
					uoe.printStackTrace();
				}
			}
			String toFile = destFile.getAbsolutePath();
			Intent i = new Intent();
			i.setAction("com.mivorio.dev442089.app485010.FileDownloader.broadcast.DOWNLOADING");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// The caller's extras are copied first so receivers can match the broadcast to their
			// request; FROM_URI and TO_PATH are written after, so they replace any same-named
			// extras, and TO_PATH becomes the resolved file path.
			if (intent != null) i.putExtras(intent.getExtras());
			i.putExtra("com.mivorio.dev442089.app485010.extra.FROM_URI", fromUri);
			i.putExtra("com.mivorio.dev442089.app485010.extra.TO_PATH", toFile);
			broadcastManager.sendBroadcast(i);
			// The listener is created only here, just before the fetch, which is what the delete
			// check in onHandleIntent relies on.
			progressListener = new ProgressListener(fromUri, new Intent(intent));
			// destFile is returned even if the fetch stopped because of a cancel; onHandleIntent
			// checks the cancel flag afterwards.
			FileFetcher.fetch(fromUri, destFile, acceptHeader, badTypes, progressListener);
			return destFile;
		}
		catch (IOException e) {
			e.printStackTrace();
			// After the ERROR broadcast, null is returned, so onHandleIntent sends nothing more.
			broadcastError(fromUri, e.getMessage(), intent);
		}
		finally {
			if (wifiLock != null) {
	            if (wifiLock.isHeld()) wifiLock.release();
			}
		}
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev442089.app485010.FileDownloader.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) i.putExtras(intent.getExtras());
        i.putExtra("com.mivorio.dev442089.app485010.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev442089.app485010.FileDownloader.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) i.putExtras(intent.getExtras());
        i.putExtra("com.mivorio.dev442089.app485010.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev442089.app485010.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(i);
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // Both flags are set so a fetch still running can stop at its next progress callback.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override protected void onHandleIntent(Intent workIntent) {
        // A cancel request was acted on in onStartCommand; it is queued here only to keep the start ids in order.
        if ("com.mivorio.dev442089.app485010.FileDownloader.action.CANCEL".equals(workIntent.getAction())) return;
        // Reset per download so an earlier download's cancel does not carry over to this one.
        cancelled = false;
        progressListener = null;
        fromUri = workIntent.getStringExtra("com.mivorio.dev442089.app485010.extra.FROM_URI");
        timestamp = workIntent.getLongExtra("com.mivorio.dev442089.app485010.extra.TIMESTAMP", 0);
        // A cancel request that came while this download was queued, and is not older than it.
        Long cancelTs = fromUri != null ? queuedCancels.remove(fromUri) : null;
        // The entry is removed either way, but it applies only if neither timestamp is
        // zero-defaulted or the cancel is not older: a cancel at 100 against a download at 150 is
        // dropped, one at 150 or later cancels.
        if (cancelTs != null && (cancelTs == 0 || timestamp == 0 || cancelTs >= timestamp)) cancelled = true;
        String toPath = workIntent.getStringExtra("com.mivorio.dev442089.app485010.extra.TO_PATH");
        String acceptHeader = workIntent.getStringExtra("com.mivorio.dev442089.app485010.extra.ACCEPT_HEADER");
        ArrayList<String> badTypes = workIntent.getStringArrayListExtra("com.mivorio.dev442089.app485010.extra.UNACCEPTABLE_MIME_TYPES");
        // With no OVERWRITE extra an existing file is replaced.
        boolean overwrite = workIntent.getBooleanExtra("com.mivorio.dev442089.app485010.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), workIntent);
            return;
        }

        File destFile = cancelled ? null : downloadFile(fromUri,
                toPath,
                acceptHeader,
                badTypes,
                overwrite,
                workIntent);

        // Cancellation wins even when a file was returned, and a file that the fetch wrote is removed.
        if (cancelled) {
            // A file returned unchanged because overwrite was off leaves progressListener null, so
            // that file is kept.
            if (destFile != null && progressListener != null) destFile.delete();
            broadcastCancelled(fromUri, workIntent);
        }
        else if (destFile != null) {
            String toFile = destFile.getAbsolutePath();
            Intent i = new Intent();
            i.setAction("com.mivorio.dev442089.app485010.FileDownloader.broadcast.DOWNLOADED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            if (workIntent != null) i.putExtras(workIntent.getExtras());
            i.putExtra("com.mivorio.dev442089.app485010.extra.FROM_URI", fromUri);
            i.putExtra("com.mivorio.dev442089.app485010.extra.TO_PATH", toFile);
            broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * This runs before super queues the intent, so a cancel takes effect while the worker is still
     * busy with an earlier download.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev442089.app485010.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.mivorio.dev442089.app485010.extra.FROM_URI");
                long ts = intent.getLongExtra("com.mivorio.dev442089.app485010.extra.TIMESTAMP", 0);
                // A cancel request older than the current download does not apply to it.
                boolean tsMatch = ts == 0 || this.timestamp == 0 || ts >= this.timestamp;
                // A null URI cancels whatever is running, and an empty URI cancels nothing.
                // Otherwise a URI that matches the current download cancels it, and any other URI is
                // kept for its queued download. Either way that download ends as CANCELLED in onHandleIntent.
                if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && tsMatch)) {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                }
                else if (uri.length() > 0) queuedCancels.put(uri, ts);
            }
        }
        // CANCEL intents are queued too and ignored at the top of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * One per download; cancelled is volatile because the main thread sets it while the worker
     * thread reads it in onProgress.
     */
    final class ProgressListener implements FileFetcher.DownloadListener {
        private long totalBytes;
        private Intent intent;
        private String fromUri;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override public final int getChunkSize() {
            // E.g. 100 MiB total gives 5 MiB chunks, while 10 MiB (0.5 MiB) or an unset total of 0
            // gives the 2 MiB floor.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024); // 5% of total, min 2MiB
        }

        /**
         * Returning true asks the fetch to stop, and no progress is broadcast once cancelled.
         */
        @Override public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                Intent iw = new Intent();
                iw.setAction("com.mivorio.dev442089.app485010.FileDownloader.broadcast.PROGRESS");
                iw.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) iw.putExtras(intent.getExtras());
                iw.putExtra("com.mivorio.dev442089.app485010.extra.FROM_URI", fromUri);
                iw.putExtra("com.mivorio.dev442089.app485010.extra.PROGRESS_BYTES", progressBytes);
                iw.putExtra("com.mivorio.dev442089.app485010.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(iw);
            }
            return cancelled;
        }
    }
}
