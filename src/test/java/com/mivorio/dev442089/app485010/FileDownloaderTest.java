/*
 * Drives the FileDownloader service against a local HttpServer and checks the local broadcasts it
 * sends, in order, by their action suffix. setUp starts three endpoints and registers one receiver
 * that appends every FileDownloader broadcast to a shared list. The endpoints are a 3 MiB audio
 * body, the same body held back until a latch opens, and a two-byte HTML page. Tests either call
 * onHandleIntent on the test thread or queue intents with onStartCommand and then idle the
 * service's worker looper. actions() must come after the work, so that pending broadcasts reach
 * the list before it is read.
 */
package com.mivorio.dev442089.app485010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Prefix for every action and extra key the tests build by concatenation, so it must keep its
     * trailing dot.
     */
    private static final String P = "com.mivorio.dev442089.app485010.";
    /**
     * 3 * 1024 * 1024 = 3,145,728 zero bytes, large enough for the download test to expect a
     * PROGRESS broadcast of at least 2 MiB before completion.
     */
    private static final byte[] BODY = new byte[3 * 1024 * 1024];

    /**
     * Filled by the receiver on the main looper, so it is only complete after that looper is
     * idled.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Counted down when the /slow.mp3 request reaches the server, so a test knows the download is
     * in flight before it sends cancels.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds the /slow.mp3 response until the test releases it; the 5 second cap keeps the server
     * thread from waiting forever.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS choose a free port, which is read back into base after start().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // An exact length gives the downloader a known total, which the test compares with
            // TOTAL_BYTES.
            ex.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(BODY); }
        });
        server.createContext("/slow.mp3", ex -> {
            requested.countDown();
            try { release.await(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(BODY); }
        });
        server.createContext("/page.html", ex -> {
            ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, 2);
            try (OutputStream out = ex.getResponseBody()) { out.write("hi".getBytes()); }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"})
            filter.addAction(P + "FileDownloader.broadcast." + b);
        // The filter also requires CATEGORY_DEFAULT, so only broadcasts carrying that category are
        // recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { broadcasts.add(intent); }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Intent request(String url, File to) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        // A null url leaves FROM_URI out, which exercises the invalid-parameters path; TIMESTAMP 7
        // is expected back on DOWNLOADED.
        if (url != null) i.putExtra(P + "extra.FROM_URI", url);
        i.putExtra(P + "extra.TO_PATH", to.getAbsolutePath());
        i.putExtra(P + "extra.ACCEPT_HEADER", "audio/*");
        i.putExtra(P + "extra.TIMESTAMP", 7L);
        return i;
    }

    private List<String> actions() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        // Strips the shared prefix, so P + "FileDownloader.broadcast.PROGRESS" becomes "PROGRESS".
        for (Intent i : broadcasts) names.add(i.getAction().substring((P + "FileDownloader.broadcast.").length()));
        return names;
    }

    @Test
    public void downloadsAndBroadcastsProgressWithEchoedExtras() throws Exception {
        File to = new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.mp3");
        FileDownloader service = Robolectric.buildService(FileDownloader.class).create().get();

        service.onHandleIntent(request(base + "/song.mp3", to));

        // Exactly one PROGRESS broadcast is expected between DOWNLOADING and DOWNLOADED for this
        // body.
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        Intent progress = broadcasts.get(1);
        assertEquals(BODY.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertTrue(progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0) >= 2 * 1024 * 1024);
        Intent done = broadcasts.get(2);
        assertEquals(to.getAbsolutePath(), done.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(7L, done.getLongExtra(P + "extra.TIMESTAMP", 0));
        assertEquals(BODY.length, to.length());
    }

    @Test
    public void keepsAnExistingFileWithoutFetchingWhenNotOverwriting() throws Exception {
        File to = new File(RuntimeEnvironment.getApplication().getCacheDir(), "kept.mp3");
        // Three bytes of old content; a fetch would grow the file to 3 MiB and fail the final
        // assertion.
        try (FileWriter w = new FileWriter(to)) { w.write("old"); }
        FileDownloader service = Robolectric.buildService(FileDownloader.class).create().get();
        Intent i = request(base + "/song.mp3", to);
        i.putExtra(P + "extra.OVERWRITE", false);

        service.onHandleIntent(i);

        // With OVERWRITE false and the target already present, only DOWNLOADED is expected, with
        // no DOWNLOADING or PROGRESS.
        assertEquals(List.of("DOWNLOADED"), actions());
        assertEquals("old", new String(Files.readAllBytes(to.toPath())));
    }

    private Intent cancel(String url) {
        Intent i = new Intent(P + "FileDownloader.action.CANCEL");
        i.putExtra(P + "extra.FROM_URI", url);
        i.putExtra(P + "extra.TIMESTAMP", 8L);
        return i;
    }

    @Test
    public void cancelsARunningAndAQueuedDownloadOnceWithoutStoppingTheOneBetween() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File slow = new File(dir, "slow.mp3"), song = new File(dir, "song.mp3"), queued = new File(dir, "queued.mp3");
        FileDownloader service = Robolectric.buildService(FileDownloader.class).create().get();
        // Start ids 1 to 3 queue three downloads in order; the first blocks inside the /slow.mp3
        // handler.
        service.onStartCommand(request(base + "/slow.mp3", slow), 0, 1);
        service.onStartCommand(request(base + "/song.mp3", song), 0, 2);
        // The query string makes this URI differ from the second request, so a cancel must match
        // the exact URI and leave the plain /song.mp3 download alone.
        service.onStartCommand(request(base + "/song.mp3?queued", queued), 0, 3);
        assertTrue(requested.await(5, TimeUnit.SECONDS));

        // The queued download is cancelled before it starts, then the running one; the slow
        // response is released only after both, so the cancel lands before that transfer ends.
        service.onStartCommand(cancel(base + "/song.mp3?queued"), 0, 4);
        service.onStartCommand(cancel(base + "/slow.mp3"), 0, 5);
        release.countDown();
        // mServiceLooper is IntentService's private worker looper; idling it runs the remaining
        // queued intents on the test thread.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();

        // The slow download starts and is cancelled, the song completes, and the queued one is
        // cancelled with no DOWNLOADING of its own: six broadcasts, each cancel reported once.
        assertEquals(List.of("DOWNLOADING", "CANCELLED", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED"), actions());
        assertEquals(base + "/song.mp3?queued", broadcasts.get(5).getStringExtra(P + "extra.FROM_URI"));
        // A cancelled download is expected to leave no partial file behind.
        assertFalse(slow.exists());
        assertFalse(queued.exists());
        assertEquals(BODY.length, song.length());

        // Because the cancel left no file, this request for the same path must fetch again even
        // with OVERWRITE false; release is already open, so the server answers at once.
        Intent again = request(base + "/slow.mp3", slow);
        again.putExtra(P + "extra.OVERWRITE", false);
        service.onHandleIntent(again);
        assertEquals("DOWNLOADED", actions().get(broadcasts.size() - 1));
        assertEquals(BODY.length, slow.length());
    }

    @Test
    public void refusesMissingUriAndUnacceptableType() throws Exception {
        File to = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.html");
        FileDownloader service = Robolectric.buildService(FileDownloader.class).create().get();

        service.onHandleIntent(request(null, to));
        Intent page = request(base + "/page.html", to);
        // The page is served as text/html with a charset, and the ERROR that follows DOWNLOADING
        // is expected to name that type in its message.
        page.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(List.of("text/html")));
        service.onHandleIntent(page);

        assertEquals(List.of("ERROR", "DOWNLOADING", "ERROR"), actions());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters),
                broadcasts.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(broadcasts.get(2).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
    }
}
