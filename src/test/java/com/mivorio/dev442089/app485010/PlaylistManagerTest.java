/*
 * Tests the six per-screen PlaylistManager IntentServices through the local broadcasts they send
 * for load, save, expand and cancel. setUp starts an HttpServer whose only endpoint returns a
 * small M3U playlist once release is counted down. It also routes plain HTTP through that server
 * by way of the JVM proxy properties, which tearDown clears so other tests are unaffected. Each
 * test registers for one screen's actions with listen(), seeds a playlist in the manager's static
 * state or in a file, runs the manager with start() and reads the newest broadcast with last().
 */
package com.mivorio.dev442089.app485010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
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

/** The six playlist managers, each started as Android starts an IntentService. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.mivorio.dev442089.app485010.";
    private static final String M3U = "#EXTM3U\n#EXTINF:1,Remote tone\nremote.wav\n#EXTINF:-1,Live stream\n../stream\n";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Signals that a playlist fetch has reached the server, so the cancel test can act while the
     * worker is blocked.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    /**
     * The track data names the stream server at localhost:8642; the test's own server on port 0
     * stands in for it as the HTTP proxy.
     */
    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/playlist.m3u", ex -> {
            requested.countDown();
            try { release.await(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
            // M3U is plain ASCII, so its character count equals the UTF-8 byte count sent as the
            // content length.
            ex.sendResponseHeaders(200, M3U.length());
            try (OutputStream out = ex.getResponseBody()) { out.write(M3U.getBytes("UTF-8")); }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // An empty non-proxy list makes requests to localhost, which the JDK bypasses by default,
        // go through the proxy too.
        System.setProperty("http.nonProxyHosts", "");
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
    }

    private void listen(String screen) {
        IntentFilter filter = new IntentFilter();
        // Actions carry the screen name, so a receiver registered for one screen records nothing
        // from another screen.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(P + screen + ".PlaylistManager.broadcast." + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { broadcasts.add(intent); }
        }, filter);
    }

    private Intent intent(Class<?> manager, String screen, String action, String filename) {
        Intent i = new Intent(P + screen + ".PlaylistManager.action." + action, null, app, manager);
        // The FILENAME key carries no screen name and is shared by all managers; a null filename
        // leaves it out.
        if (filename != null) i.putExtra(P + "PlaylistManager.extra.FILENAME", filename);
        return i;
    }

    /** Starts the manager with the intent and lets its worker and the main looper run. */
    private void start(Class<? extends IntentService> manager, Intent intent) {
        // startCommand queues the intent on the worker, idling mServiceLooper runs onHandleIntent,
        // and idling the main looper then delivers its broadcasts.
        IntentService service = Robolectric.buildService(manager, intent).create().startCommand(0, 1).get();
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String last(String extra) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent b = broadcasts.get(broadcasts.size() - 1);
        String action = b.getAction();
        // Yields the final segment of the newest action, plus a space and a string extra when one
        // is named, for example "PLAYLIST_NOT_LOADED STALE".
        return action.substring(action.lastIndexOf('.') + 1) + (extra == null ? "" : " " + b.getStringExtra(P + "PlaylistManager.extra." + extra));
    }

    private Playlist screenPlaylist(String filePrefix, String screen) {
        // Opens the latch first, so the playlist endpoint does not hold any request made while
        // building.
        release.countDown();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.filePrefix = filePrefix;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return expander.withResources(app, res(screen, "files"), res(screen, "titles"),
                res(screen, "descriptions"), res(screen, "types")).getPlaylist();
    }

    private int res(String screen, String name) {
        // Looks up arrays named like Audio67297_track_files; getIdentifier returns 0 when no such
        // array exists.
        return app.getResources().getIdentifier(screen + "_track_" + name, "array", app.getPackageName());
    }

    @Test
    public void loadBroadcastsTheSavedPlaylist() throws Exception {
        listen("Audio67296");
        Playlist saved = new Playlist.PlaylistExpander(app).addTracks(new String[] {"tone.wav", "http://localhost:8642/stream"},
                new String[] {"Tone", "Live"}, new String[] {"", ""}, new String[] {"ASSET", "LIVE"}).getPlaylist();
        // A non-default id, repeat mode and current index make the JSON round trip check each of
        // these fields.
        saved.playlistId = "Audio67296/playlist_0";
        saved.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        saved.setCurrentIndex(1);
        new Playlist.PlaylistLoader(saved).writeFile(app, "Audio67296_playlist.json");

        start(Audio67296_PlaylistManager.class, Audio67296_PlaylistManager.createLoadIntent(app, "Audio67296_playlist.json"));

        assertEquals("PLAYLIST_LOADED Audio67296_playlist.json", last("FILENAME"));
        Playlist loaded = Audio67296_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.equalsPlaylist(saved));
        assertEquals(2, loaded.size());
        assertTrue(AudioItem.isSameItem(saved.getItem(1), loaded.getCurrentItem()));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        // A successful load is expected to record the FRESH status.
        assertEquals(ExpandStatus.FRESH, Audio67296_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadReportsStaleAndNotFound() throws Exception {
        listen("Audio67297");
        new Playlist.PlaylistLoader(screenPlaylist("Audio67297/playlist_1", "Audio67297")).writeFile(app, "old.json");
        // Sleeping 20 ms makes the file older than the 10 ms MAX_AGE_MILLISECS below, so the load
        // must report STALE.
        Thread.sleep(20);
        Intent stale = intent(Audio67297_PlaylistManager.class, "Audio67297", "LOAD", "old.json");
        stale.putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 10L);

        start(Audio67297_PlaylistManager.class, stale);
        assertEquals("PLAYLIST_NOT_LOADED STALE", last("STATUS"));

        start(Audio67297_PlaylistManager.class, intent(Audio67297_PlaylistManager.class, "Audio67297", "LOAD", "missing.json"));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last("STATUS"));
    }

    @Test
    public void expandReadsTheRemotePlaylistAndSaves() throws Exception {
        listen("Audio67298");
        release.countDown();
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.filePrefix = "Audio67298/playlist_2";
        seed.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Audio67298_PlaylistManager.setCurrentPlaylist(seed.getPlaylist());
        Intent expand = intent(Audio67298_PlaylistManager.class, "Audio67298", "EXPAND", "Audio67298_playlist.json");
        for (String name : new String[] {"files", "titles", "descriptions", "types"})
            expand.putExtra(P + "PlaylistManager.extra." + name.toUpperCase().replace("TYPES", "TRACK_TYPES") + "_RES_ID", res("Audio67298", name));
        expand.putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        start(Audio67298_PlaylistManager.class, expand);

        shadowOf(Looper.getMainLooper()).idle();
        // Exactly two broadcasts are expected, EXPANDED and then SAVED, because
        // SAVE_AFTER_EXPANDING is set.
        assertEquals(2, broadcasts.size());
        assertTrue(broadcasts.get(0).getAction().endsWith("PLAYLIST_EXPANDED"));
        assertEquals("PLAYLIST_SAVED", last(null));
        Playlist expanded = Audio67298_PlaylistManager.getCurrentPlaylist();
        // The id and shuffle mode come from the seeded current playlist, not from the resource
        // arrays.
        assertEquals("Audio67298/playlist_2", expanded.playlistId);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
        // Five items in all; the M3U supplies remote.wav at index 3 and the live stream at index
        // 4.
        assertEquals(5, expanded.size());
        AudioItem live = expanded.getItem(4);
        assertEquals("http://localhost:8642/stream", live.uri);
        assertEquals("Live stream", live.title);
        assertTrue(live.source.isLiveStream());
        assertEquals("http://localhost:8642/files/remote.wav", expanded.getUri(3));
        assertTrue(app.getFileStreamPath("Audio67298_playlist.json").exists());
    }

    @Test
    public void saveBroadcastsSaved() {
        listen("Audio67299");
        Audio67299_PlaylistManager.setSharedPlaylist(screenPlaylist("Audio67299/playlist_3", "Audio67299"));

        start(Audio67299_PlaylistManager.class, intent(Audio67299_PlaylistManager.class, "Audio67299", "SAVE", "Audio67299_playlist.json"));

        assertEquals("PLAYLIST_SAVED Audio67299_playlist.json", last("FILENAME"));
        assertEquals(ExpandStatus.SAVED, Audio67299_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        listen("Audio67300");
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.filePrefix = "Audio67300/playlist_4";
        Audio67300_PlaylistManager.setLoadedPlaylist(seed.getPlaylist());
        // An empty filename and no SAVE_AFTER_EXPANDING, so a completed expansion would write
        // nothing.
        Intent expand = intent(Audio67300_PlaylistManager.class, "Audio67300", "EXPAND", "");
        for (String name : new String[] {"files", "titles", "descriptions", "types"})
            expand.putExtra(P + "PlaylistManager.extra." + name.toUpperCase().replace("TYPES", "TRACK_TYPES") + "_RES_ID", res("Audio67300", name));
        Audio67300_PlaylistManager service = Robolectric.buildService(Audio67300_PlaylistManager.class).create().get();
        // onHandleIntent runs on its own thread because it blocks in the server handler until
        // release, which leaves the test thread free to send the cancel.
        Thread worker = new Thread(() -> service.onHandleIntent(expand));
        worker.start();
        assertTrue(requested.await(5, TimeUnit.SECONDS));

        service.onStartCommand(intent(Audio67300_PlaylistManager.class, "Audio67300", "CANCEL", null), 0, 2);
        // Waits up to 5 seconds for the worker; release opens only afterwards, so a worker that
        // ignored the cancel would still be held at this point.
        worker.join(5000);
        release.countDown();

        assertEquals("ERROR CANCELLED_EXPANDING", last("STATUS"));
        // A single ERROR with CANCELLED_EXPANDING is expected, and no PLAYLIST_EXPANDED.
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void badInputBroadcastsErrorWithItsStatus() {
        listen("Audio67301");
        // With no loaded playlist, SAVE has nothing to write and is expected to report
        // ERROR_SAVING, while LOAD with an empty filename reports ERROR_LOADING.
        Audio67301_PlaylistManager.setLoadedPlaylist(null);

        start(Audio67301_PlaylistManager.class, intent(Audio67301_PlaylistManager.class, "Audio67301", "LOAD", ""));
        assertEquals("ERROR ERROR_LOADING", last("STATUS"));
        start(Audio67301_PlaylistManager.class, intent(Audio67301_PlaylistManager.class, "Audio67301", "SAVE", "x.json"));
        assertEquals("ERROR ERROR_SAVING", last("STATUS"));
    }
}
