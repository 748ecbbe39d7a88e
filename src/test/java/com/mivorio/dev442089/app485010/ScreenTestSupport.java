/*
 * Base for the screen tests under Robolectric: a test opens its screen through the home screen's
 * list, with the app's AudioService and AudioCacheService created once per test and registered so
 * the app's binds reach them. A StreamServer is reached through the JVM's HTTP proxy properties.
 * Robolectric neither runs started services nor drains loopers by itself, so the helpers do it:
 * idle drains the main looper, until polls a condition, and run and runServices deliver the queued
 * service starts. setUpHost must have run before open, and autoPlayTrack has to be set before open
 * to take effect. list, row and the assertions read screen, which open and
 * rotateDuringTheAssetLookup set.
 */
package com.mivorio.dev442089.app485010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import streamserver.StreamServer;

/**
 * What the screens' tests share: the host's part. A screen is opened from the home screen as a user
 * opens it; the playback and cache services are the app's own, bound and started as Android would;
 * the stand-in stream server answers for the track data's server (localhost:8642) through the HTTP
 * proxy setting.
 */
abstract class ScreenTestSupport<T extends Activity> {
    /**
     * Package prefix; the audio service's start action is this prefix plus "audio.action.START".
     */
    static final String P = "com.mivorio.dev442089.app485010.";
    /**
     * A file of the server's files folder under the host and port that the proxy settings send to
     * the server.
     */
    static final String REMOTE = "http://localhost:8642/files/remote.wav";

    final Application app = RuntimeEnvironment.getApplication();
    private final Class<T> screenClass;
    StreamServer server;
    AudioService audio;
    AudioCacheService cache;
    ActivityController<T> controller;
    T screen;
    /** The AutoPlayTrack extra that a caller's start of the screen carries; -1 for none. */
    int autoPlayTrack = -1;

    ScreenTestSupport(Class<T> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUpHost() throws Exception {
        // Drops LocalBroadcastManager's singleton so this test gets a fresh one; otherwise the
        // previous test's instance, with its receivers and context, would be reused.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Port 0 makes the system pick a free port, which port() then reports.
        server = new StreamServer(0, new File("stubs/streamserver/files"));
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // Java's default nonProxyHosts lets localhost bypass the proxy; emptying it sends requests
        // for localhost:8642 through the proxy, that is, to the server on its own port.
        System.setProperty("http.nonProxyHosts", "");
        // Every data source the MediaPlayer shadow is given reports a 61000 ms duration and no
        // preparation delay, so any track prepares.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));
        // Both services are created once and kept; run and runServices deliver later starts to
        // these same instances, so what a screen binds to and what a start changes share state.
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Registers each service's binder for this exact intent; AudioService is bound with its
        // START action and AudioCacheService with none, which is also how runServices tells these
        // binds from starts.
        bindable(new Intent(P + "audio.action.START", null, app, AudioService.class), audio);
        bindable(new Intent(app, AudioCacheService.class), cache);
    }

    @After
    public void tearDownHost() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
        // The screen's receivers go with this test's LocalBroadcastManager.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    private void bindable(Intent intent, Service service) {
        // onBind runs once here, so every matching bind gets the same binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
            new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        // Up to 2000 polls 10 ms apart, about 20 seconds, draining the main looper each time so
        // results posted from worker threads get delivered; the test fails if the condition still
        // doesn't hold.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Asks for row 0's track info and rotates while its asset lookup runs. Android shows the
     * progress dialog (3) again before the loading playlist arrives; Robolectric keeps no dialogs,
     * so this shows it. The info dialog opens with the item's title; then the playlist loads.
     */
    void rotateDuringTheAssetLookup(Runnable askForRow0sInfo) throws Exception {
        // A no-op executor keeps the asset lookup queued but unrun, so the recreate happens while
        // it is pending; clearing the override afterwards lets tasks started from then on run.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        askForRow0sInfo.run();
        controller.recreate();
        // recreate builds a new activity instance, so the field has to follow it.
        screen = controller.get();
        ShadowPausedAsyncTask.overrideExecutor(null);
        screen.showDialog(3);
        until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertEquals("Tone", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
        screen.removeDialog(2);
        runServices();
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    View row(int position) {
        idle();
        // The position must already be laid out (scrolled into view); otherwise the holder is null
        // and this throws.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    int icon(int id) {
        // Gives the resource id the ImageView's drawable was created from, so icons are compared
        // by their R.drawable id.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The text of the share the screen started. */
    String sharedText() {
        // getNextStartedActivity takes the intent off the queue, so each share can be read only
        // once.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Sets whether the app may write system settings (the ringtone's permission). */
    void canWriteSettings(int mode) {
        // mode is an AppOpsManager mode such as MODE_ALLOWED, set for this app's uid and package.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
            .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * The laid-out rows show the tracks of the screen's list in its order, and only the current
     * track's row is highlighted.
     */
    void assertRowsFollowThePlaylist() {
        idle();
        RecyclerView list = list();
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        StringBuilder listed = new StringBuilder(), shown = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            // Rows not laid out have no holder and are skipped, so only the visible rows are
            // compared.
            if (row == null) continue;
            // Builds the expected text, with "* " marking the current track: for tracks A and B
            // with B playing it reads "A B* ", and the shown text must match it.
            listed.append(adapter.getItem(i).title).append(adapter.getItem(i).isSameItem(audio.getCurrentItem()) ? "* " : " ");
            shown.append(((TextView) row.itemView.findViewById(R.id.row_title)).getText()).append(row.itemView.isActivated() ? "* " : " ");
        }
        assertEquals(listed.toString(), shown.toString());
    }

    /**
     * Go to current track on the screen with its playlist: first with no current track, then with
     * the fifth row playing and the list scrolled back to the top.
     */
    void gotoCurrentTrackWithoutAndWithOne() throws Exception {
        MenuItem gotoCurrent = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.goto_current_track);
        // First call, with nothing playing: the screen must only show the no-current-track toast.
        screen.onOptionsItemSelected(gotoCurrent);
        idle();
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        list().scrollToPosition(4);
        // Clicking the fifth row starts it playing once the services it started have run.
        row(4).performClick();
        runServices();
        list().scrollToPosition(0);
        idle();
        // Row 4 is out of layout again, so the second call has to scroll the list to it itself.
        assertNull(list().findViewHolderForAdapterPosition(4));
        // Reset so the count below proves that the second call showed no toast.
        ShadowToast.reset();
        screen.onOptionsItemSelected(gotoCurrent);
        assertTrue(row(4).isActivated());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** Starts the home screen, picks this screen's entry and builds the screen from the intent. */
    void open() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String[] screens = app.getResources().getStringArray(R.array.home_screens);
        ListView list = (ListView) home.findViewById(R.id.home_list);
        // The home list's entries are the screens' simple class names, and the click goes at the
        // index of this screen's name.
        list.performItemClick(null, Arrays.asList(screens).indexOf(screenClass.getSimpleName()), 0);
        Intent start = shadowOf(home).getNextStartedActivity();
        // Added to the captured intent, as a caller's start would carry it, before the screen is
        // built from it.
        if (autoPlayTrack >= 0) start.putExtra("AutoPlayTrack", autoPlayTrack);
        // setup takes the screen through create, start and resume.
        controller = Robolectric.buildActivity(screenClass, start).setup();
        screen = controller.get();
        idle();
    }

    /** Runs the services the app started, as Android would, up to one of class cls. */
    Intent run(Class<? extends Service> cls) throws Exception {
        // Takes queued starts in order and discards those of other classes, which are then never
        // run; the first for cls is delivered. Starts of the two kept services go to their
        // instances; any other class is built as an IntentService and its worker looper drained.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (!i.getComponent().getClassName().equals(cls.getName()))
                continue;
            if (cls == AudioService.class)
                audio.onStartCommand(i, 0, 1);
            else if (cls == AudioCacheService.class)
                cache.onStartCommand(i, 0, 1);
            else {
                IntentService s = (IntentService) Robolectric.buildService(cls, i).create().startCommand(0, 1).get();
                shadowOf((Looper) ReflectionHelpers.getField(s, "mServiceLooper")).idle();
            }
            idle();
            return i;
        }
        throw new AssertionError(cls + " not started");
    }

    /**
     * Runs the services that the app started, as Android would: each start reaches the service's
     * onStartCommand, one instance per service, then the services do their work; until none is
     * started. Returns the last start.
     */
    Intent runServices() throws Exception {
        Intent last = null;
        // Repeats while a pass delivered any start, idling the main looper between passes, since
        // work done in one pass can start further services.
        for (boolean started = true; started; idle()) {
            started = false;
            // Rebuilt every pass: one instance per service class, shared by all of that class's
            // starts in the pass.
            Map<Class<? extends Service>, Service> running = new LinkedHashMap<>();
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                // These are the two bind intents that setUpHost registered, which Robolectric also
                // queues as started services.
                if (type == AudioService.class ? (P + "audio.action.START").equals(next.getAction())
                        : type == AudioCacheService.class && next.getAction() == null) {
                    continue; // Robolectric lists a bind with the started services; a bind starts nothing
                }
                started = true;
                last = next;
                if (type == AudioService.class) {
                    audio.onStartCommand(next, 0, 1);
                } else if (type == AudioCacheService.class) {
                    cache.onStartCommand(next, 0, 1);
                } else {
                    // Copied because the lambda needs an effectively final variable.
                    Intent start = next;
                    // The first start of a class builds and creates the service; later starts of
                    // the same class in this pass reuse that instance.
                    running.computeIfAbsent(type, t -> Robolectric.buildService(t, start).create().get()).onStartCommand(next, 0, 1);
                }
            }
            for (Service service : running.values()) {
                if (service instanceof IntentService) {
                    // An IntentService does its work on its worker looper, so draining that looper
                    // completes it.
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                } else {
                    // Other services are waited for until they call stopSelf.
                    until(() -> shadowOf(service).getStopSelfId() != -1);
                }
            }
        }
        return last;
    }
}
