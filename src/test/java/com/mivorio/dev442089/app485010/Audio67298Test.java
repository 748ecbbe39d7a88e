/*
 * Drives the Audio67298 screen under Robolectric through a user's jobs, mostly as a user does
 * them. A long press shows the context menu as a dialog whose list entries are clicked, and dialog
 * buttons are clicked as well. After most steps runServices runs the services the screen started,
 * and the intent it returns is checked where the test needs to know which job ran. The tests cover
 * opening and reloading the playlist, playback controls, shuffle and repeat across a restart,
 * refresh, sharing, track info, a failed stream fetch, setting a sound, cache actions with a
 * held-back download, rotation and going up.
 */
package com.mivorio.dev442089.app485010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The Audio67298 screen's jobs, each started from its entry on the home screen (see ScreenTestSupport). */
@RunWith(RobolectricTestRunner.class)
public class Audio67298Test extends ScreenTestSupport<Audio67298> {
    /**
     * URI of the live stream row, which the screen keeps in lastBadHtml when its fetch fails.
     */
    private static final String LIVE = "http://localhost:8642/stream";

    public Audio67298Test() {
        super(Audio67298.class);
    }

    /** Opens the screen and runs what it starts: its playlist is there. */
    private void openWithPlaylist() throws Exception {
        // open starts the playlist job, and runServices runs it so the rows exist before the test
        // goes on.
        open();
        runServices();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * The services run after each click, because the controls only send commands to the audio
     * service.
     */
    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        runServices();
    }

    /**
     * The toolbar's menu, so findItem on it returns null for an id it lacks.
     */
    private Menu menu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** Long-presses the row and picks the context menu entry of the group, as a user does. */
    private void rowAction(int position, int group) {
        // performLongClick shows the context menu as an AlertDialog whose list adapter holds the
        // MenuItems. The first entry of the group is clicked, and a row without one fails the test
        // with its position and group.
        row(position).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        Adapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (((MenuItem) entries.getItem(i)).getGroupId() == group) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no entry of group " + group + " for row " + position);
    }

    /** Lets the track-info lookup finish and returns the dialog it opens. */
    private Dialog trackInfo() throws Exception {
        // The lookup finishes asynchronously, so until polls trackInfoShown before the latest
        // dialog is read.
        until(() -> screen.trackInfoShown);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The latest dialog is cast to the support AlertDialog, so this helper only works on dialogs
     * of that class.
     */
    private void clickButton(int which) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    @Test
    public void opensWithItsTitleAndTheExpandedPlaylistThenLoadsTheSavedOne() throws Exception {
        open();
        assertEquals(screen.getString(R.string.Audio67298_activity_title), screen.getSupportActionBar().getTitle());
        // On the first open the job run is EXPAND, and the status afterwards is SAVED.
        assertEquals(P + "Audio67298.PlaylistManager.action.EXPAND", runServices().getAction());
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Tone", text(row(0), R.id.row_title));
        assertEquals(ExpandStatus.SAVED, Audio67298_PlaylistManager.getStatus(screen));

        // The screen is closed and its jobs are run before it is opened again.
        controller.pause().stop().destroy();
        runServices();
        open();
        // Loaded from the saved file, not expanded: the screen only saves it back.
        assertEquals(P + "Audio67298.PlaylistManager.action.SAVE", runServices().getAction());
        assertEquals(ExpandStatus.SAVED, Audio67298_PlaylistManager.getStatus(screen));
        assertEquals(5, list().getAdapter().getItemCount());
        // Row 4 keeps its title through the save and reload.
        assertEquals("Live stream", ((ListAdapter) list().getAdapter()).getItem(4).title);
    }

    @Test
    public void rowClickPlaysAndTheControlBarFollowsTheService() throws Exception {
        openWithPlaylist();
        // The control views are looked up inside the music_controls bar.
        View bar = screen.findViewById(R.id.music_controls);
        row(0).performClick();
        runServices();
        assertEquals("Tone", text(bar, R.id.track_title));
        // The track's 61000 ms are 61 s, shown as 1:01 and used as the seek bar's max.
        assertEquals("1:01", text(bar, R.id.time_total));
        assertTrue(row(0).isActivated());

        SeekBar seekBar = (SeekBar) bar.findViewById(R.id.seekbar);
        assertEquals(61000, seekBar.getMax());
        // After setProgress the listener is called with fromUser true, as a drag calls it, and the
        // service then reports 600 ms.
        seekBar.setProgress(600);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        idle();
        assertEquals(600, audio.getCurrentPosition());

        // click runs the services, so each state change can be read straight after it.
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
        assertEquals(View.VISIBLE, bar.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, bar.findViewById(R.id.pause).getVisibility());
        // next and prev step between rows 0 and 1.
        click(R.id.next);
        assertEquals("Remote tone", text(bar, R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone", text(bar, R.id.track_title));
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        // After stop the current time reads 0:00.
        assertEquals("0:00", text(bar, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAcrossARestart() throws Exception {
        openWithPlaylist();
        row(0).performClick();
        runServices();
        // Each indicator click reports the new mode by toast.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertRowsFollowThePlaylist();
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // icon reads the resource the indicator shows: one-track repeat after the click, and
        // all-track repeat after the menu choice.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        screen.onOptionsItemSelected(menu().findItem(R.id.repeat_mode_all));
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));

        // After destroying and reopening the screen, both modes remain in the menu's checks and in
        // the audio service.
        controller.pause().stop().destroy();
        openWithPlaylist();
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
    }

    @Test
    public void gotoCurrentTrackShowsThePlayingRowOrSaysThereIsNone() throws Exception {
        openWithPlaylist();
        gotoCurrentTrackWithoutAndWithOne();
    }

    @Test
    public void aCallersAutoPlayTrackPlaysThatRowOnAnIdlePlayer() throws Exception {
        // The track is set before the screen is opened, as a caller passes the row to play.
        autoPlayTrack = 4;
        openWithPlaylist();
        runServices();
        assertTrue(audio.isPlaying());
        assertEquals(((ListAdapter) list().getAdapter()).getItem(4).uri, audio.getCurrentItem().uri);
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithProgressInTheMenu() throws Exception {
        openWithPlaylist();
        MenuItem refresh = menu().findItem(R.id.refresh);
        // onOptionsItemSelected returns true and expands the refresh action view before the EXPAND
        // job it started has run.
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        // peekNextStartedService reads the job without taking it, so runServices still runs it and
        // the view then collapses.
        Intent expand = shadowOf(app).peekNextStartedService();
        assertEquals(P + "Audio67298.PlaylistManager.action.EXPAND", expand.getAction());
        runServices();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void shareFromTheMenuAndFromARow() throws Exception {
        openWithPlaylist();
        // Row 1 plays, so the menu's share text adds REMOTE after its title.
        row(1).performClick();
        runServices();
        screen.onOptionsItemSelected(menu().findItem(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Remote tone") + " " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));

        // The share entry of row 0 gives the track's title with no URI after it.
        rowAction(0, 4);
        assertEquals(screen.getString(R.string.listening_to, "Tone"), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndTheTagsOfAFile() throws Exception {
        openWithPlaylist();
        // Row 2 is the live stream, whose lookup also fetches the stream's status.
        rowAction(2, 6);
        Dialog info = trackInfo();
        String newline = System.getProperty("line.separator");
        // The title text holds the title, a blank line and the description, joined with the
        // platform line separator.
        assertEquals("Live stream" + newline + newline + "remote", text(info.getWindow().getDecorView(), R.id.title_text));
        assertTrue(text(info.getWindow().getDecorView(), R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));

        // A new visit: Robolectric prepares a managed dialog only when it creates it.
        controller.pause().stop().destroy();
        openWithPlaylist();
        // The shadow retriever is keyed by this URI with empty headers. Only artist and genre are
        // set, so the year field shows the genre under the genre heading and the album field is
        // hidden.
        DataSource source = DataSource.toDataSource(REMOTE, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
        rowAction(1, 6);
        View view = trackInfo().getWindow().getDecorView();
        assertEquals("Remote tone", text(view, R.id.title_text));
        assertEquals("Tone Artist", text(view, R.id.artist_text));
        assertEquals("Ambient", text(view, R.id.year_text));
        assertEquals(screen.getString(R.string.track_info_genre), text(view, R.id.year_heading));
        assertEquals(View.GONE, view.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void aFailedStreamFetchShowsTheTrackAloneAndIsNotAskedAgain() throws Exception {
        openWithPlaylist();
        // With the server stopped, the stream fetch fails. The dialog then shows only the row's
        // title, and the screen keeps the stream's URI.
        server.stop();
        rowAction(2, 6);
        View view = trackInfo().getWindow().getDecorView();
        assertEquals("Live stream", text(view, R.id.title_text));
        assertEquals(View.GONE, view.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(LIVE, screen.lastBadHtml);

        // The dialog is cancelled, then the same row is asked again.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        rowAction(2, 6);
        // No loader is started for the failed URI; the dialog is shown once the main looper is
        // idle.
        assertNull(screen.infoLoader);
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void setAsSoundThroughThePermissionDialogsAndALiveStreamIsRefused() throws Exception {
        openWithPlaylist();
        // Storage is mounted and write-settings is denied, so row 0's set-sound entry opens a
        // permission dialog. Its positive button opens the settings screen for a result.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        rowAction(0, 1);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once the mode is allowed, the result makes the screen request storage. The grant is fed
        // back with the request code the screen used.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // runServices runs SetRingtoneService, after which the system ringtone setting is no
        // longer null.
        Intent set = runServices();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertNotNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));

        // For the live stream the screen only shows a toast and starts no service.
        rowAction(2, 3);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void rowCacheActionsDownloadCancelDownloadAndPlayAndDelete() throws Exception {
        openWithPlaylist();
        // The file is held back until the cancel has come, as a slow download is.
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free loopback port. The handler counts down requested when
        // a request arrives, then holds the response until release or for 10 seconds, and sends
        // the stub wav file.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            requested.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the server's thread still sees the interrupt.
                Thread.currentThread().interrupt();
            }
            byte[] body = Files.readAllBytes(new File("stubs/streamserver/files/remote.wav").toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        slow.start();
        // http.proxyPort is set to the slow server's port; the requested latch then shows that the
        // download reaches it.
        System.setProperty("http.proxyPort", String.valueOf(slow.getAddress().getPort()));
        AudioCacheService service = cache;
        try {
            rowAction(1, 12);
            assertEquals(CacheItem.State.QUEUED, service.getItem(REMOTE).state);
            Intent download = shadowOf(app).getNextStartedService();
            // FileDownloader is built and driven by hand so its first command, start id 1, is
            // still held by the server when the cancel arrives as start id 2.
            FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
            downloader.onStartCommand(download, 0, 1);
            assertTrue(requested.await(10, TimeUnit.SECONDS));
            rowAction(1, 13);
            downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
            // release lets the held response go. The downloader's own service looper, read by
            // reflection, is idled so the work queued on it runs.
            release.countDown();
            shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
            runServices();
            assertEquals(CacheItem.State.CANCELLED, service.getItem(REMOTE).state);
            assertFalse(service.isCached(REMOTE));

            // This entry downloads and then plays: the file is in its cache path and the service
            // plays REMOTE.
            rowAction(1, 11);
            runServices();
            assertTrue(new File(service.getPath(REMOTE)).exists());
            assertTrue(audio.isPlaying());
            assertEquals(REMOTE, audio.getCurrentItem().uri);
        } finally {
            slow.stop(0);
        }

        // The deletion finishes asynchronously, so until waits before the cache path is checked.
        rowAction(1, 19);
        until(() -> !service.isCached(REMOTE));
        assertFalse(new File(service.getPath(REMOTE)).exists());
    }

    @Test
    public void trackInfoDialogAndFlagsSurviveARotation() throws Exception {
        openWithPlaylist();
        // After the rotation helper has run with row 0's info entry, the entry is picked again.
        // Its dialog must still show, titled Tone, after recreate, with the menu rebuilt.
        rotateDuringTheAssetLookup(() -> rowAction(0, 6));
        rowAction(0, 6);
        trackInfo();
        controller.recreate();
        screen = controller.get();
        idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone", text(info.getWindow().getDecorView(), R.id.title_text));
        assertNotNull(menu().findItem(R.id.refresh));
    }

    @Test
    public void upReturnsToTheHomeScreen() throws Exception {
        openWithPlaylist();
        // The home item starts HomeActivity and finishes the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void nextWithNoPlaylistShowsAnError() throws Exception {
        open();
        // With no playlist loaded, next only shows the error toast.
        screen.findViewById(R.id.next).performClick();
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }
}

