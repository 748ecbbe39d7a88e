/*
 * Robolectric tests drive AudioCacheService through its action intents and direct calls, against a
 * loopback HTTP server that serves a fixed audio body, and record every cache broadcast that
 * arrives through LocalBroadcastManager. Services the app starts are not run on their own:
 * runNextService takes the next started intent, builds and starts that service, and waits for it
 * to stop itself. Each test therefore steps through the worker chain (FileDownloader,
 * AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) one service at a time, in order. Requests
 * under "/slow" block on a latch so that a download can be caught while running, and tearDown
 * opens that latch before stopping the server.
 */
package com.mivorio.dev442089.app485010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Common prefix of every action, extra and broadcast name the service uses.
     */
    private static final String P = "com.mivorio.dev442089.app485010.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in delivery order; broadcast() returns the first match, so if an action fires
     * twice the earlier intent is the one checked.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Holds every "/slow" request until counted down once, either by a test or by tearDown.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        // The support library keeps one LocalBroadcastManager per process; each test is a new one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Port 0 lets the system pick a free port, which is read back to build the url below; the
        // backlog of 0 asks for the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only a path starting with "/slow" waits; all other paths answer at once.
            if (exchange.getRequestURI().getPath().startsWith("/slow")) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Every path gets the same 9-byte body, so a test can compare the cached file with
            // "ID3 audio"; the length is sent up front as the Content-Length.
            byte[] body = "ID3 audio".getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";

        IntentFilter filter = new IntentFilter();
        // Listens for all seven cache broadcasts, so a test can check any of them without
        // registering its own receiver.
        for (String a : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // An intent filter matches only when it holds every category the intent carries, so
        // broadcasts that carry the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Counting down before the stop lets a handler blocked on "/slow" finish instead of
        // holding its thread.
        release.countDown();
        server.stop(0);
    }

    /** Idles the main looper until the condition holds. */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds with a 5 ms sleep each, about 5 seconds plus the idling time, before
        // the test fails with "timed out".
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                // Idles once more so that work posted by the step that made the condition true has
                // also run when the caller checks.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("timed out");
    }

    /** Runs the next service that the app started, as Android would, until it stops itself. */
    private Intent runNextService() throws Exception {
        // getNextStartedService removes the intent from the recorded queue, so successive calls
        // walk the started services in order.
        Intent next = shadowOf(app).getNextStartedService();
        @SuppressWarnings("unchecked")
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
        // The command goes in as start id 1, and the wait below ends only once the service calls
        // stopSelf with that id; a service that never does fails the test through the timeout.
        ServiceController<? extends Service> controller = Robolectric.buildService(cls, next).create().startCommand(0, 1);
        until(() -> shadowOf(controller.get()).getStopSelfId() == 1);
        controller.destroy();
        return next;
    }

    /**
     * Returns null when the action has not been broadcast, which callers use both as an assertion
     * and as a wait condition.
     */
    private Intent broadcast(String action) {
        for (Intent i : broadcasts) {
            if ((P + "AudioCache.broadcast." + action).equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    /**
     * An explicit intent to AudioCacheService, so it reaches the service without any intent
     * resolution.
     */
    private static Intent action(String action) {
        return new Intent(P + "AudioCache.action." + action).setClass(RuntimeEnvironment.getApplication(), AudioCacheService.class);
    }

    @Test
    public void downloadFetchesIntoCacheFiresAutoplayAndThenReportsAlreadyInCache() throws Exception {
        // One DOWNLOAD intent is sent three times: first it fetches the file and fires the
        // autoplay intent, then it only reports ALREADY_IN_CACHE, and once OVERWRITE is added it
        // fetches the file again.
        PendingIntent play = PendingIntent.getActivity(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        Intent download = action("DOWNLOAD").putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play);
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, download).create().startCommand(0, 1);
        AudioCacheService service = controller.get();
        // The service passes the fetch to FileDownloader, which runNextService runs until it stops
        // itself.
        assertEquals(FileDownloader.class.getName(), runNextService().getComponent().getClassName());

        String path = service.getPath(url);
        assertEquals(path, broadcast("DOWNLOADING").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(path, broadcast("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertEquals("ID3 audio", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
        assertEquals(CacheItem.State.DOWNLOADED, service.getItem(url).state);
        // The autoplay PendingIntent was sent, so the "play" activity it wraps was started.
        assertEquals("play", shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        controller.withIntent(download).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(path, broadcast("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        // A second request for a cached file starts no service at all.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A forced download fetches the cached file again.
        Files.write(new File(path).toPath(), "old".getBytes("UTF-8"));
        // putExtra changes the same intent object, so this request is the earlier one plus
        // OVERWRITE.
        controller.withIntent(download.putExtra(P + "extra.OVERWRITE", true)).startCommand(0, 3);
        runNextService();
        assertEquals("ID3 audio", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        // An empty file at the cache path that is marked available is all that DELETE needs to
        // find.
        File f = new File(service.getPath(url));
        f.getParentFile().mkdirs();
        new FileOutputStream(f).close();
        service.setAvailable(url, true);

        controller.withIntent(action("DELETE").putExtra(P + "extra.FROM_URI", url)).startCommand(0, 1);
        // The deletion finishes later, so the test waits for its broadcast before checking the
        // file.
        until(() -> broadcast("DELETED") != null);
        assertFalse(f.exists());
        assertEquals(f.getPath(), broadcast("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(service.isCached(url));
    }

    @Test
    public void saveCacheWritesTheIndexThatLoadingReadsBack() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService first = controller.get();
        first.setCurrent("round.dat");
        // Here setCurrent starts a service; it is run to its end before items are changed.
        runNextService();
        first.setState(url, CacheItem.State.DOWNLOADED);
        first.setPinned(url, true);
        // SAVE_CACHE names the file to write, and the test expects AudioCacheSaver to do the
        // writing.
        first.onStartCommand(action("SAVE_CACHE").putExtra(P + "extra.FILENAME", "round.dat"), 0, 1);
        assertEquals(AudioCacheSaver.class.getName(), runNextService().getComponent().getClassName());
        assertEquals("round.dat", broadcast("SAVED").getStringExtra(P + "extra.FILENAME"));

        controller.destroy();
        // A later run: the registry holds an empty map for the file until LOAD_CACHE reads it.
        AudioCacheService.registerMap("round.dat", new AudioCacheMap(16, null));
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.setCurrent("round.dat");
        assertNull(shadowOf(app).peekNextStartedService());
        second.onStartCommand(action("LOAD_CACHE"), 0, 1);
        assertEquals(AudioCacheLoader.class.getName(), runNextService().getComponent().getClassName());
        assertEquals("round.dat", broadcast("LOADED").getStringExtra(P + "extra.FILENAME"));
        // Both the state and the pinned flag survive the write and the read.
        assertEquals(CacheItem.State.DOWNLOADED, second.getItem(url).state);
        assertTrue(second.getItem(url).pinned);
    }

    @Test
    public void downloadForAnOlderCacheFileIsWrittenIntoThatFile() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.setCurrent("old.dat");
        runNextService();
        // The download request is taken while old.dat is current but is run only after the switch
        // to new.dat, so its result must go back to old.dat.
        service.download(url);
        Intent download = shadowOf(app).getNextStartedService();
        service.setCurrent("new.dat");
        runNextService();
        runNextService();
        // The downloader finishes by starting another service, which the wait below catches.
        Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        until(() -> shadowOf(app).peekNextStartedService() != null);

        assertEquals(AudioCacheUpdater.class.getName(), runNextService().getComponent().getClassName());
        assertEquals(url, broadcast("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        // With null registered for old.dat, the load below is expected to return what the updater
        // wrote for the url.
        AudioCacheService.registerMap("old.dat", null);
        assertEquals(CacheItem.State.DOWNLOADED, AudioCacheMap.load(app, "old.dat").getItem(url).state);
        // The current cache (new.dat) never gained the url.
        assertFalse(service.contains(url));
    }

    @Test
    public void mergeAndDeleteFoldsAnOlderFileIntoTheCurrentOne() throws Exception {
        // Writes an older cache file holding the url as DOWNLOADED, which mergeAndDelete then
        // folds into merged.dat.
        AudioCacheMap older = new AudioCacheMap(16, null);
        older.setState(url, CacheItem.State.DOWNLOADED);
        older.save(app, "audio_cache.dat");
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.setCurrent("merged.dat");
        runNextService();

        service.mergeAndDelete("audio_cache.dat");
        runNextService();
        // The older file is removed later, so the test waits for that.
        until(() -> !app.getFileStreamPath("audio_cache.dat").exists());
        assertEquals(CacheItem.State.DOWNLOADED, service.getItem(url).state);
        service.mergeAndDelete("audio_cache.dat");
        // Once the older file is gone, a second merge starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancellingARunningDownloadEndsItCancelled() throws Exception {
        String slow = url.replace("/song", "/slow");
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.download(slow);
        // The downloader blocks inside the "/slow" request until the latch opens.
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        until(() -> service.getItem(slow).state == CacheItem.State.DOWNLOADING);
        // The downloader's worker looper, read by reflection so that its queued work can be idled
        // by hand.
        Looper worker = ReflectionHelpers.getField(downloader.get(), "mServiceLooper");

        service.cancel(slow);
        // The cancel sends another intent to the running downloader as start id 2, which it must
        // handle while the first request is still blocked.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Opens the latch so the blocked request returns and the downloader can end it as
        // CANCELLED.
        release.countDown();
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.State.CANCELLED, service.getItem(slow).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadsWaitForWifiWhileWifiOnly() {
        Robolectric.buildService(AudioCacheService.class).create();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected mobile network with no Wi-Fi: the device is online, yet downloads stay
        // blocked until WIFI_ONLY is turned off.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkState.isOnline());
        assertFalse(NetworkState.isDownloadAllowed());
        CachePreferences.get().edit().putBoolean(CachePreferences.WIFI_ONLY, false).commit();
        assertTrue(NetworkState.isDownloadAllowed());
    }

    @Test
    public void evictionPastCapacityDeletesTheOldestFile() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        File f = new File(service.getPath(url));
        f.getParentFile().mkdirs();
        new FileOutputStream(f).close();
        service.setAvailable(url, true);
        // After defaultCacheSize further queued items the cache holds one item more than its
        // capacity, so the first one, url, is evicted.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setState(url + i, CacheItem.State.QUEUED);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Eviction deletes the file, broadcasts DELETED with the url in FROM_URI, and drops the
        // entry.
        assertFalse(f.exists());
        assertEquals(url, broadcast("DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(service.contains(url));
    }
}
