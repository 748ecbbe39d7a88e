/*
 * Tests of playback state, track changes, repeat modes, seeking and errors in AudioService. The
 * instance is taken from its binder, and each command goes in as a start intent followed by an
 * idle of the main looper, so that the service's broadcasts have arrived before any check.
 * ShadowMediaPlayer reports every source as DURATION ms long with no preparation delay, so moving
 * the clock past that length completes a track. The receiver turns each broadcast into one string
 * in events, which lets a test compare whole sequences such as "Tone", "Preparing", "Playing".
 */
package com.mivorio.dev442089.app485010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService as a screen binds and starts it; ShadowMediaPlayer stands for the device's player. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev442089.app485010.";
    /**
     * The shadow player is given this uri as a data source key only, which
     * anUnplayableTrackBroadcastsError uses to make it fail.
     */
    private static final String REMOTE = "http://localhost:8642/files/remote.wav";
    /**
     * Length in ms reported for every source; finishTrack moves the clock 10 ms past it.
     */
    private static final int DURATION = 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // The second MediaInfo argument is the preparation delay; 0 makes prepare finish as soon
        // as the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"})
            filter.addAction(P + "broadcast." + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // STATE_CHANGED is recorded as its STATE extra, ERROR as its ERROR_MESSAGE, and
                // any other action as its NOW_PLAYING_TEXT.
                String extra = intent.getAction().endsWith("STATE_CHANGED") ? "STATE"
                        : intent.getAction().endsWith("POSITION_CHANGED") ? null
                        : intent.getAction().endsWith("ERROR") ? "ERROR_MESSAGE" : "NOW_PLAYING_TEXT";
                // POSITION_CHANGED is recorded as "position N", with -1 if SEEK_POSITION is
                // missing.
                events.add(extra == null ? "position " + intent.getIntExtra(P + "extra.SEEK_POSITION", -1)
                        : intent.getStringExtra(P + "extra." + extra));
            }
        }, filter);

        controller = Robolectric.buildService(AudioService.class, new Intent(P + "audio.action.START")).create();
        // onBind hands back a ServiceBinder, and the test reaches the instance through its
        // serviceReference, as a binding screen would.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(controller.getIntent())).serviceReference.get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.filePrefix = "Audio67296/playlist_0";
        // Four parallel arrays, one entry per track: uri, title, an empty third value and the
        // source type, giving an asset track at index 0 and a remote track at index 1.
        playlist = expander.addTracks(new String[] {"tone.wav", REMOTE}, new String[] {"Tone", "Remote tone"},
                new String[] {"", ""}, new String[] {"ASSET", "REMOTE"}).getPlaylist();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // -2 means "send no TRACK_INDEX", so -1 would still go into the intent.
        if (trackIndex != -2) intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int trackIndex) {
        service.setPlaylist(playlist);
        // Resets the start index to 0 before every play, so the TRACK_INDEX sent is the only thing
        // that picks the track.
        service.startIndex = 0;
        send(service.getPlayAction(), trackIndex);
    }

    private void finishTrack() {
        // Moving the clock to 1010 ms, past the 1000 ms track, makes the shadow player report
        // completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 10));
    }

    @Test
    public void playGoesPreparingThenPlayingAndNamesTheTrack() {
        play(0);

        // The track title is broadcast before the state moves to Preparing and then Playing.
        assertEquals(List.of("Tone", "Preparing", "Playing"), events);
        assertTrue(service.isPlaying());
        assertEquals(DURATION, service.getDuration());
        assertEquals("Tone", service.getNowPlayingText());
        assertTrue(AudioItem.isSameItem(playlist.getItem(0), service.getCurrentItem()));
    }

    @Test
    public void pauseAndPlayAgainResumes() {
        play(1);
        send(service.getPauseAction(), -2);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(AudioService.PlaybackState.Paused, playlist.playbackState);

        events.clear();
        send(service.getPlayAction(), 1);
        // Resuming after a pause skips Preparing, so only "Playing" is broadcast.
        assertEquals(List.of("Playing"), events);
        assertTrue(service.isStreaming());
    }

    @Test
    public void nextAndPrevious() {
        play(0);
        send(service.getNextAction(), -2);
        assertEquals(REMOTE, service.getCurrentItem().uri);
        send(service.getPreviousAction(), -2);
        assertEquals("tone.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        play(0);
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        finishTrack();
        finishTrack();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // After the stop no track is loaded, so the duration is -1.
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void seekToMovesThePosition() {
        play(0);
        service.seekTo(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(400, service.getCurrentPosition());
        // The seek is answered with a POSITION_CHANGED broadcast carrying the new position.
        assertEquals("position 400", events.get(events.size() - 1));
    }

    @Test
    public void stopStops() {
        play(0);
        send(service.getStopAction(), -2);
        assertEquals("Stopped", events.get(events.size() - 1));
        assertNull(service.getCurrentItem());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void coldStartLoadsThePlaylistThroughItsManagerAndPlaysTheTrack() throws Exception {
        // Writes the playlist to a file with a known id, so that the play intent can name that id
        // and carry a PendingIntent that loads it through Audio67301_PlaylistManager.
        playlist.playlistId = "Audio67301/playlist_5";
        new Playlist.PlaylistLoader(playlist).writeFile(app, "Audio67301_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", "Audio67301/playlist_5");
        play.putExtra(P + "extra.TITLE", "Remote tone");
        // A new request code from IdGenerator keeps this PendingIntent from being matched with
        // another one made from an equal intent.
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, IdGenerator.nextId(),
                Audio67301_PlaylistManager.createLoadIntent(app, "Audio67301_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);

        Intent load = shadowOf(app).getNextStartedService();
        Audio67301_PlaylistManager manager = Robolectric.buildService(Audio67301_PlaylistManager.class).create().get();
        // The load intent the service started is handled directly, and the service then plays
        // TRACK_INDEX 1 from the loaded playlist.
        manager.onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(service.getPlaylist().equalsPlaylist(playlist));
        assertEquals(REMOTE, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void anUnplayableTrackBroadcastsError() {
        // Setting REMOTE as a data source now throws an IOException, so playing track 1 broadcasts
        // the formatted error that names its title and leaves the service Stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("no such file"));
        play(1);

        assertEquals(app.getString(R.string.unable_to_play_track, "Remote tone"), events.get(events.size() - 1));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }
}
