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
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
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

/** The Audio67301 screen, opened from the home screen as a user opens it (see ScreenTestSupport). */
@RunWith(RobolectricTestRunner.class)
public class Audio67301Test extends ScreenTestSupport<Audio67301> {
    public Audio67301Test() {
        super(Audio67301.class);
    }

    /** Opens the screen and lets the manager load, or else expand, the playlist. */
    private void openWithPlaylist() throws Exception {
        open();
        while (list().getAdapter() == null || list().getAdapter().getItemCount() == 0) {
            run(Audio67301_PlaylistManager.class);
        }
    }

    private String manager() throws Exception {
        return run(Audio67301_PlaylistManager.class).getAction().replaceAll(".*\\.", "");
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        idle();
    }

    private MenuItem menu(int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void menuAction(int id) {
        shadowOf(screen).clickMenuItem(id);
        idle();
    }

    /** The action of the group in the row's context menu, as a long press builds it; null if not offered. */
    private MenuItem rowAction(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void pick(int position, int group) {
        assertTrue(screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, rowAction(position, group)));
        idle();
    }

    /** The track-info dialog's text in view id, once the dialog shows; "" when the view is hidden. */
    private String trackInfo(int id) throws Exception {
        until(() -> screen.showingTrackInfo);
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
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

    private void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void opensWithItsTitleAndExpandsSavesAndReloadsItsPlaylist() throws Exception {
        open();
        assertEquals(app.getString(R.string.Audio67301_activity_title), screen.getSupportActionBar().getTitle());
        assertEquals("LOAD", manager());
        assertEquals("EXPAND", manager());
        // The m3u entry of the track arrays is expanded into its two tracks.
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Tone", ((TextView) row(0).findViewById(R.id.row_title)).getText());
        assertTrue(app.getFileStreamPath("Audio67301_playlist.json").exists());

        controller.pause().stop().destroy();
        assertEquals("SAVE", manager());
        open();
        assertEquals("LOAD", manager());
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void rowClickPlaysAndTheControlBarFollowsTheService() throws Exception {
        openWithPlaylist();
        row(0).performClick();
        run(AudioService.class);
        assertEquals("Tone 1:01", text(R.id.track_title) + " " + text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30000, audio.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        run(AudioService.class);
        assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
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
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAcrossARestart() throws Exception {
        openWithPlaylist();
        row(0).performClick();
        run(AudioService.class);
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertRowsFollowThePlaylist();
        menuAction(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        controller.pause().stop().destroy();
        openWithPlaylist();
        repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertTrue(menu(R.id.repeat_mode_all).isChecked());
        assertTrue(menu(R.id.shuffle_mode_on).isChecked());
        menuAction(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
    }

    @Test
    public void gotoCurrentTrackShowsThePlayingRowOrSaysThereIsNone() throws Exception {
        openWithPlaylist();
        gotoCurrentTrackWithoutAndWithOne();
    }

    @Test
    public void aCallersAutoPlayTrackPlaysThatRowOnAnIdlePlayer() throws Exception {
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
        assertTrue(menu(R.id.refresh).isActionViewExpanded());
        assertEquals("EXPAND", manager());
        assertFalse(menu(R.id.refresh).isActionViewExpanded());
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void shareFromTheMenuAndFromARow() throws Exception {
        openWithPlaylist();
        menuAction(R.id.share);
        assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)), sharedText());
        row(0).performClick();
        run(AudioService.class);
        menuAction(R.id.share);
        assertEquals(app.getString(R.string.listening_to, "Tone"), sharedText());
        pick(2, 4);
        assertEquals(app.getString(R.string.listening_to, "Live stream http://localhost:8642/stream"), sharedText());
    }

    @Test
    public void trackInfoOfTheLiveStreamAndOfAFileAndAFailedFetch() throws Exception {
        openWithPlaylist();
        pick(2, 6);
        assertTrue(trackInfo(R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
        closeInfo();

        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE, new HashMap<String, String>()),
            MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        pick(1, 6);
        assertEquals("Tone Maker", trackInfo(R.id.artist_text));
        assertEquals("", trackInfo(R.id.shoutcast_text));
        closeInfo();

        // A failed fetch shows what the row knows and keeps the stream's URI, so it is not asked again.
        server.stop();
        pick(2, 6);
        assertEquals("", trackInfo(R.id.shoutcast_text));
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
        canWriteSettings(AppOpsManager.MODE_ERRORED);
        openWithPlaylist();
        pick(0, 1);
        assertEquals(app.getString(R.string.write_settings_permission_request), text(ShadowDialog.getLatestDialog(), android.R.id.message));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        canWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        assertEquals(RingtoneManager.TYPE_RINGTONE, run(SetRingtoneService.class).getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        pick(2, 2);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
            ShadowToast.getTextOfLatestToast());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void rowCacheActionsDownloadCancelDeleteAndDownloadAndPlay() throws Exception {
        openWithPlaylist();
        assertNull(rowAction(2, 12));
        pick(1, 12);
        assertEquals(CacheItem.State.QUEUED, cache.getItem(REMOTE).state);
        pick(1, 13);
        runServices();
        assertEquals(CacheItem.State.CANCELLED, cache.getItem(REMOTE).state);
        assertFalse(cache.isCached(REMOTE));

        pick(1, 11);
        run(FileDownloader.class);
        until(() -> cache.isCached(REMOTE));
        run(AudioService.class);
        assertEquals("Remote tone", text(R.id.track_title));

        // Opened again, the screen brings the cache in line with the player: the playing row is marked.
        controller.pause().stop().destroy();
        openWithPlaylist();
        until(() -> cache.getItem(REMOTE).state == CacheItem.State.STREAMING);

        pick(1, 19);
        until(() -> !cache.isCached(REMOTE));
    }

    @Test
    public void trackInfoDialogAndFlagsSurviveARotation() throws Exception {
        openWithPlaylist();
        rotateDuringTheAssetLookup(() -> pick(0, 6));
        pick(1, 6);
        assertEquals("Remote tone", trackInfo(R.id.title_text));
        controller.recreate();
        screen = controller.get();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Remote tone", trackInfo(R.id.title_text));
        assertEquals("A short tone from the server", trackInfo(R.id.description_text));
    }

    @Test
    public void upReturnsToTheHomeScreen() throws Exception {
        open();
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void nextWithNoPlaylistShowsErrorNoPlaylist() throws Exception {
        open();
        click(R.id.next);
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }
}
