/*
 * Robolectric tests that drive the Audio67296 screen through the ScreenTestSupport helpers. Helper
 * methods click views, fire toolbar and row context-menu actions, and press dialog buttons, and
 * then call idle() so that queued main-thread work runs. Services never run on their own. Each
 * test steps them with run(X.class) or runServices() after the UI action that queues them. This
 * lets a test check the screen state at each point between a request and its result. The row
 * positions used are 0 "Tone", 1 the REMOTE "Remote tone" and 2 the live stream at localhost:8642.
 */
package com.mivorio.dev442089.app485010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/** The Audio67296 screen, opened from the home screen as a user opens it (see ScreenTestSupport). */
@RunWith(RobolectricTestRunner.class)
public class Audio67296Test extends ScreenTestSupport<Audio67296> {
    public Audio67296Test() {
        super(Audio67296.class);
    }

    /** Opens the screen and lets the manager load, or else expand, the playlist. */
    private void openWithPlaylist() throws Exception {
        open();
        // Each run makes the manager handle one queued request. On a first open that is LOAD and
        // then EXPAND, so the loop ends once the adapter has rows.
        while (list().getAdapter() == null || list().getAdapter().getItemCount() == 0)
            run(Audio67296_PlaylistManager.class);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    private MenuItem menu(int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void menuAction(int id) {
        // The item is passed straight to the screen's handler instead of being clicked, so this
        // works even for items shown only in the overflow.
        screen.onOptionsItemSelected(menu(id));
        idle();
    }

    /** The row's context menu, as a long press builds it. */
    private Menu rowMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    private MenuItem rowAction(int position, int group) {
        Menu menu = rowMenu(position);
        // Returns the first item with the given group, or null. Tests use the null result to show
        // that an action is missing for a row.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        return null;
    }

    private void pick(int position, int group) {
        // Asserting true makes sure the screen really handled the group, so a wrong group id fails
        // here instead of passing silently.
        assertTrue(screen.onContextItemSelected(rowAction(position, group)));
        idle();
    }

    private void clickDialog(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /**
     * Closes the track-info dialog with its button. Robolectric's showDialog prepares a managed
     * dialog only when it creates it, so the dialog is removed for the next showDialog to prepare
     * it again, as Android does on every showDialog.
     */
    private void closeInfo() {
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        screen.removeDialog(2);
    }

    @Test
    public void opensWithItsTitleAndExpandsSavesAndReloadsItsPlaylist() throws Exception {
        open();
        assertEquals(app.getString(R.string.Audio67296_activity_title), screen.getSupportActionBar().getTitle());
        // replaceAll removes everything up to the last dot. For example,
        // "...Audio67296_PlaylistManager.LOAD" becomes "LOAD".
        assertEquals("LOAD", run(Audio67296_PlaylistManager.class).getAction().replaceAll(".*\\.", ""));
        assertEquals("EXPAND", run(Audio67296_PlaylistManager.class).getAction().replaceAll(".*\\.", ""));
        // The m3u entry of the track arrays is expanded into its two tracks.
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Tone", ((TextView) row(0).findViewById(R.id.row_title)).getText());
        // The playlist file already exists after the first EXPAND, before the screen is destroyed.
        assertTrue(app.getFileStreamPath("Audio67296_playlist.json").exists());

        // Destroying the screen queues SAVE. On reopening, LOAD alone gives back all five rows
        // from the saved file, with no EXPAND.
        controller.pause().stop().destroy();
        assertEquals("SAVE", run(Audio67296_PlaylistManager.class).getAction().replaceAll(".*\\.", ""));
        open();
        assertEquals("LOAD", run(Audio67296_PlaylistManager.class).getAction().replaceAll(".*\\.", ""));
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void rowClickPlaysAndTheControlBarFollowsTheService() throws Exception {
        openWithPlaylist();
        row(0).performClick();
        run(AudioService.class);
        assertEquals("Tone", text(R.id.track_title));
        // The total time label matches the seek bar maximum of 61000 ms, which TimeFormat shows as
        // "1:01".
        assertEquals("1:01", text(R.id.time_total));
        assertTrue(row(0).isActivated());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(61000, seekBar.getMax());
        // Only a change marked as coming from the user seeks the player. 30000 ms then shows as
        // "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30000, audio.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        run(AudioService.class);
        assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        run(AudioService.class);
        assertTrue(audio.isPlaying());

        click(R.id.next);
        run(AudioService.class);
        assertEquals("Remote tone", text(R.id.track_title));
        click(R.id.prev);
        run(AudioService.class);
        assertEquals("Tone", text(R.id.track_title));

        click(R.id.stop);
        run(AudioService.class);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        // Stopping also resets the seek bar to the start.
        assertEquals(0, seekBar.getProgress());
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
        // The first tap on the repeat indicator gives repeat-one, which uses the single-track
        // repeat icon.
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        menuAction(R.id.repeat_mode_all);
        // The indicator is looked up again before its new icon is checked.
        repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        controller.recreate();
        screen = controller.get();
        idle();
        // Rebuilding the toolbar menu after the recreate makes its checked items reflect the kept
        // shuffle and repeat modes.
        screen.invalidateOptionsMenu();
        idle();
        assertTrue(menu(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu(R.id.repeat_mode_all).isChecked());
        click(R.id.indicator_repeat);
        // A tap from repeat-all turns repeat off.
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        menuAction(R.id.shuffle_mode_off);
        screen.invalidateOptionsMenu();
        idle();
        assertTrue(menu(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void gotoCurrentTrackShowsThePlayingRowOrSaysThereIsNone() throws Exception {
        openWithPlaylist();
        gotoCurrentTrackWithoutAndWithOne();
    }

    @Test
    public void aCallersAutoPlayTrackPlaysThatRowOnAnIdlePlayer() throws Exception {
        // Set before opening, so the screen starts with a track to play by itself once the
        // playlist is ready.
        autoPlayTrack = 4;
        openWithPlaylist();
        run(AudioService.class);
        assertTrue(audio.isPlaying());
        assertEquals(((ListAdapter) list().getAdapter()).getItem(4).uri, audio.getCurrentItem().uri);
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithProgressInTheMenu() throws Exception {
        openWithPlaylist();
        menuAction(R.id.refresh);
        // While EXPAND is pending, the refresh item's action view stays expanded. It collapses
        // once the manager has run.
        assertTrue(menu(R.id.refresh).isActionViewExpanded());
        assertEquals("EXPAND", run(Audio67296_PlaylistManager.class).getAction().replaceAll(".*\\.", ""));
        assertFalse(menu(R.id.refresh).isActionViewExpanded());
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void shareFromTheMenuAndFromARow() throws Exception {
        openWithPlaylist();
        menuAction(R.id.share);
        // With nothing playing, the share text names the app. With a track playing, it names the
        // track. A row's share action, group 4, also adds that row's URI.
        assertEquals("Listening to " + app.getString(R.string.app_name), sharedText());
        row(0).performClick();
        run(AudioService.class);
        menuAction(R.id.share);
        assertEquals("Listening to Tone", sharedText());
        pick(1, 4);
        assertEquals("Listening to Remote tone " + REMOTE, sharedText());
    }

    @Test
    public void trackInfoOfTheLiveStreamAndOfAFileAndAFailedFetch() throws Exception {
        openWithPlaylist();
        // Group 6 opens track info. For the live stream, it fetches the server's status page
        // before the dialog shows.
        pick(2, 6);
        until(() -> screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString()
            .startsWith(app.getString(R.string.metadata_status_online)));
        closeInfo();

        // The metadata is keyed by the REMOTE URL with an empty header map, the same source
        // TrackInfoLoader sets for a remote track.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE, new HashMap<String, String>()),
            MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        pick(1, 6);
        until(() -> screen.showingTrackInfo);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone Maker", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        // For a file, as opposed to a live stream, the status line is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        closeInfo();

        // A failed fetch shows what the row knows and keeps the stream's URI, so it is not asked again.
        server.stop();
        pick(2, 6);
        until(() -> screen.showingTrackInfo);
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        // The stream URI is kept after the status fetch fails.
        assertEquals("http://localhost:8642/stream", screen.lastBadHtml);
        closeInfo();

        // The fetch dialog with nothing to fetch closes with the toast.
        screen.showDialog(3);
        idle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsRingtoneThroughThePermissionDialogsAndLiveStreamRefused() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With WRITE_SETTINGS refused through app ops, a ringtone action first asks for that
        // permission. The dialog's positive button opens the system settings screen for a result.
        canWriteSettings(AppOpsManager.MODE_ERRORED);
        openWithPlaylist();
        pick(2, 3);
        assertEquals(app.getString(R.string.write_settings_permission_request), text(ShadowDialog.getLatestDialog(), android.R.id.message));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        canWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Returning from settings with the permission granted continues the pending request. Group
        // 3 asks for an alarm sound, and a live stream cannot be set as one.
        shadowOf(screen).receiveResult(settings, 0, null);
        idle();
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
            ShadowToast.getTextOfLatestToast());

        shadowOf(app).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage denied and a rationale wanted, group 2 on row 0 shows the explanation
        // dialog first. Its button then requests the permission with request code 2.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        pick(0, 2);
        assertEquals(app.getString(R.string.file_save_permission_request), text(ShadowDialog.getLatestDialog(), android.R.id.message));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
            new int[] {PackageManager.PERMISSION_GRANTED});
        // A granted result starts SetRingtoneService with the notification type. Running it makes
        // the copied track the default notification sound.
        Intent set = run(SetRingtoneService.class);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void rowCacheActionsDownloadCancelDeleteAndDownloadAndPlay() throws Exception {
        openWithPlaylist();
        // Row 0 offers no download action, group 12. Once REMOTE is queued, row 1 stops offering
        // it too.
        assertNull(rowAction(0, 12));
        pick(1, 12);
        assertEquals(CacheItem.State.QUEUED, cache.getItem(REMOTE).state);
        assertNull(rowAction(1, 12));
        pick(1, 13);
        // Group 13 cancels the queued download. The cached state changes only after the services
        // run.
        runServices();
        assertEquals(CacheItem.State.CANCELLED, cache.getItem(REMOTE).state);
        assertFalse(cache.isCached(REMOTE));

        // Group 11 downloads and then plays the track once it is cached. Group 19 deletes the
        // cached copy.
        pick(1, 11);
        run(FileDownloader.class);
        until(() -> cache.isCached(REMOTE));
        run(AudioService.class);
        assertEquals("Remote tone", text(R.id.track_title));

        pick(1, 19);
        until(() -> !cache.isCached(REMOTE));
    }

    @Test
    public void trackInfoDialogScrollAndFlagsSurviveARotation() throws Exception {
        openWithPlaylist();
        rotateDuringTheAssetLookup(() -> pick(0, 6));
        pick(1, 6);
        until(() -> screen.showingTrackInfo);
        // The track-info dialog and its title and description texts are all expected to come back
        // after the activity is recreated.
        controller.recreate();
        screen = controller.get();
        idle();
        assertTrue(screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Remote tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short tone from the server", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void upReturnsToTheHomeScreen() throws Exception {
        open();
        // Home, the up button, starts HomeActivity and finishes this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void nextWithNoPlaylistShowsErrorNoPlaylist() throws Exception {
        open();
        // The screen is opened without running the manager, so it has no playlist and next shows
        // the no-playlist error.
        click(R.id.next);
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }
}
