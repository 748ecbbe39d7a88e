/*
 * Drives the Audio67299 screen under Robolectric through a user's jobs: loading its playlist,
 * playing from a row, shuffle and repeat, refresh, sharing, track info, setting a ringtone,
 * caching a row, rotation and going up. Each test opens the screen with the inherited open(). It
 * then takes the screen's started jobs one at a time with run, or lets the main looper catch up
 * with idle, before it asserts. Context-menu entries are picked by group id from a menu built as a
 * long press builds it, and handing one over must return true. Effects are read from the window's
 * views, toasts, dialogs and the audio and cache services of the base class.
 */
package com.mivorio.dev442089.app485010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio67299 screen, opened from the home screen as a user opens it (see ScreenTestSupport). */
@RunWith(RobolectricTestRunner.class)
public class Audio67299Test extends ScreenTestSupport<Audio67299> {
    /**
     * URI of the live stream row, which the screen keeps in lastBadHtml when its fetch fails.
     */
    private static final String LIVE = "http://localhost:8642/stream";

    public Audio67299Test() {
        super(Audio67299.class);
    }

    /** Opens the screen and lets the manager load, or else expand, the playlist. */
    private void openWithPlaylist() throws Exception {
        open();
        // The first job is LOAD and the rows only come with EXPAND, so jobs are run until the
        // adapter exists and holds at least one row.
        while (list().getAdapter() == null || list().getAdapter().getItemCount() == 0)
            run(Audio67299_PlaylistManager.class);
    }

    /**
     * Runs one playlist-manager job and returns what follows the last dot of its action; for
     * a.b.EXPAND it returns EXPAND.
     */
    private String manager() throws Exception {
        return run(Audio67299_PlaylistManager.class).getAction().replaceAll(".*\\.", "");
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        // Views are looked up in the window's decor view.
        return text(screen.getWindow().getDecorView(), id);
    }

    private void click(int id) {
        // idle follows the click so the caller asserts only after the main looper has handled what
        // the click posted.
        screen.findViewById(id).performClick();
        idle();
    }

    private MenuItem menu(int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Long-presses a row and picks the entry of the group in its context menu. */
    private void pick(int position, int group) {
        // The row's context menu is filled without a long press. onContextItemSelected must handle
        // the chosen entry, and a row without the group fails with its position.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
                idle();
                return;
            }
        }
        throw new AssertionError("row " + position + " offers no group " + group);
    }

    @Test
    public void opensWithItsTitleAndExpandsSavesAndReloadsItsPlaylist() throws Exception {
        open();
        assertEquals(app.getString(R.string.Audio67299_activity_title), screen.getSupportActionBar().getTitle());
        // The first job is LOAD, the second EXPAND.
        assertEquals("LOAD", manager());
        assertEquals("EXPAND", manager());
        // The m3u entry of the track arrays is expanded into its two tracks.
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Tone", text(row(0), R.id.row_title));
        // Row 1 shows its description under the title.
        assertEquals("A short tone from the server", text(row(1), R.id.row_description));
        assertTrue(app.getFileStreamPath("Audio67299_playlist.json").exists());

        // Closing starts SAVE, and a reopen shows all 5 rows after LOAD alone.
        controller.pause().stop().destroy();
        assertEquals("SAVE", manager());
        open();
        assertEquals("LOAD", manager());
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void rowClickPlaysAndTheControlBarFollowsTheService() throws Exception {
        openWithPlaylist();
        row(1).performClick();
        run(AudioService.class);
        assertEquals("Remote tone", text(R.id.track_title));
        // The track's 61000 ms are 61 s, shown as 1:01.
        assertEquals("1:01", text(R.id.time_total));
        assertTrue(row(1).isActivated());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called with fromUser true, as a drag calls it; 30000 ms shows as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30000, audio.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));

        // A control click only sends a command, so run(AudioService.class) handles it before the
        // state is read.
        click(R.id.pause);
        run(AudioService.class);
        assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        run(AudioService.class);
        assertTrue(audio.isPlaying());

        // From row 1, next goes to the live stream and prev comes back.
        click(R.id.next);
        run(AudioService.class);
        assertEquals("Live stream", text(R.id.track_title));
        click(R.id.prev);
        run(AudioService.class);
        assertEquals("Remote tone", text(R.id.track_title));

        click(R.id.stop);
        run(AudioService.class);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        // After stop the play button shows again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAcrossARestart() throws Exception {
        openWithPlaylist();
        row(0).performClick();
        run(AudioService.class);
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertRowsFollowThePlaylist();
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // icon reads the resource the indicator shows; the menu then sets all-track repeat in the
        // audio service too.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        screen.onOptionsItemSelected(menu(R.id.repeat_mode_all));
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        // After destroying and reopening the screen, the menu is rebuilt so its checks are read
        // from the kept modes.
        controller.pause().stop().destroy();
        openWithPlaylist();
        screen.invalidateOptionsMenu();
        idle();
        assertTrue(menu(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu(R.id.repeat_mode_all).isChecked());
        // From all tracks, a click on the repeat indicator turns repeat off.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        // With shuffle turned off from the menu, a click on the indicator turns it on again.
        screen.onOptionsItemSelected(menu(R.id.shuffle_mode_off));
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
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
        run(AudioService.class);
        assertTrue(audio.isPlaying());
        assertEquals(((ListAdapter) list().getAdapter()).getItem(4).uri, audio.getCurrentItem().uri);
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithProgressInTheMenu() throws Exception {
        openWithPlaylist();
        screen.onOptionsItemSelected(menu(R.id.refresh));
        // The refresh item's action view stays expanded until the EXPAND job has run.
        assertTrue(menu(R.id.refresh).isActionViewExpanded());
        assertEquals("EXPAND", manager());
        assertFalse(menu(R.id.refresh).isActionViewExpanded());
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void shareFromTheMenuAndFromARow() throws Exception {
        openWithPlaylist();
        screen.onOptionsItemSelected(menu(R.id.share));
        // With nothing playing, the share text names the app; with row 1 playing, it adds REMOTE
        // after the title.
        assertEquals("Listening to " + app.getString(R.string.app_name), sharedText());
        row(1).performClick();
        run(AudioService.class);
        screen.onOptionsItemSelected(menu(R.id.share));
        assertEquals("Listening to Remote tone " + REMOTE, sharedText());
        pick(0, 4);
        assertEquals("Listening to Tone", sharedText());
    }

    @Test
    public void trackInfoOfTheLiveStreamAndOfAFileAndAFailedFetch() throws Exception {
        openWithPlaylist();
        pick(2, 6);
        // until waits for the lookup to set showingTrackInfo before the dialog is read.
        until(() -> screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.shoutcast_text)
            .startsWith(app.getString(R.string.metadata_status_online)));
        // Robolectric's showDialog prepares a managed dialog only when it creates it; Android does on
        // every showDialog, so the dialog is removed as it is closed.
        dialog.cancel();
        screen.removeDialog(2);

        // The shadow retriever is keyed by this URI with empty headers, so the artist tag is set
        // before row 1 asks for it.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE, new HashMap<String, String>()),
            MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        pick(1, 6);
        until(() -> screen.showingTrackInfo);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone Maker", text(dialog.getWindow().getDecorView(), R.id.artist_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        dialog.cancel();
        screen.removeDialog(2);

        // A failed fetch shows what the row knows and keeps the stream's URI, so it is not asked again.
        server.stop();
        pick(2, 6);
        until(() -> screen.showingTrackInfo);
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        // The failed stream's URI is kept in lastBadHtml.
        assertEquals(LIVE, screen.lastBadHtml);
        ShadowDialog.getLatestDialog().cancel();
        // Asking again for the failed URI starts no task and shows the dialog straight away.
        pick(2, 6);
        assertNull(screen.pendingTask);
        assertTrue(screen.showingTrackInfo);

        // The fetch dialog with nothing to fetch closes with the toast.
        screen.showDialog(3);
        idle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsRingtoneThroughThePermissionDialogsAndLiveStreamRefused() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings is denied, so row 0's entry first asks for it and its positive button
        // opens the settings screen for a result.
        canWriteSettings(AppOpsManager.MODE_ERRORED);
        openWithPlaylist();
        pick(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        canWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The settings result, with code 0, leads the screen to request storage; the grant is fed
        // back with request code 1.
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            new int[] {PackageManager.PERMISSION_GRANTED});
        // SetRingtoneService gets the ringtone type and the screen's folder name, and the default
        // ringtone is then set.
        Intent set = run(SetRingtoneService.class);
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
        assertEquals("Audio67299", set.getStringExtra(SetRingtoneService.AUDIO_FOLDER));
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        // The live stream cannot be set as the alarm sound, so only the toast is shown.
        pick(2, 3);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
            ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowCacheActionsDownloadCancelDeleteAndDownloadAndPlay() throws Exception {
        openWithPlaylist();
        // Queuing the row's download, then cancelling it before it runs, leaves the item cancelled
        // and nothing cached.
        pick(1, 12);
        assertEquals(CacheItem.State.QUEUED, cache.getItem(REMOTE).state);
        pick(1, 13);
        runServices();
        assertEquals(CacheItem.State.CANCELLED, cache.getItem(REMOTE).state);
        assertFalse(cache.isCached(REMOTE));

        // After this entry FileDownloader runs and until waits for the file to be cached.
        pick(1, 11);
        run(FileDownloader.class);
        until(() -> cache.isCached(REMOTE));
        // The play intent carries row 1 as its TRACK_INDEX extra, read with -1 as the value when
        // it is absent.
        assertEquals(1, run(AudioService.class).getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals("Remote tone", text(R.id.track_title));

        // The cached file is removed asynchronously, so until waits for it.
        pick(1, 19);
        until(() -> !cache.isCached(REMOTE));
    }

    @Test
    public void trackInfoDialogScrollAndFlagsSurviveARotation() throws Exception {
        openWithPlaylist();
        // After the rotation helper has run with row 0's info entry, row 2's dialog is opened and
        // scrolled 20 pixels. Its title, its scroll position and the refresh item must all remain
        // after recreate.
        rotateDuringTheAssetLookup(() -> pick(0, 6));
        pick(2, 6);
        until(() -> screen.showingTrackInfo);
        ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).scrollTo(0, 20);
        controller.recreate();
        screen = controller.get();
        idle();
        assertTrue(screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.title_text).startsWith("Live stream"));
        assertEquals(20, dialog.findViewById(R.id.scrollview).getScrollY());
        assertTrue(menu(R.id.refresh).isVisible());
    }

    @Test
    public void upReturnsToTheHomeScreen() throws Exception {
        open();
        // The home item starts HomeActivity.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nextWithNoPlaylistShowsErrorNoPlaylist() throws Exception {
        open();
        // With no playlist loaded, next only shows the error toast.
        click(R.id.next);
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }
}
