/*
 * Runs one MediaPlayer per track through Stopped, Preparing, Playing and Paused. play() builds and
 * asynchronously prepares a player, onPrepared starts it, onCompletion advances through the
 * playlist, and onError or stop() releases it. Every state change is copied onto the playlist and
 * broadcast with the player type. A cold-start PLAY parks the wanted list id and track in the
 * pending fields and fires the load intent. The static onPlaylistLoaded hook then posts to the
 * main thread, and play starts there only if that list is the one awaited.
 */
package com.mivorio.dev442089.app485010;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays a Playlist with android.media.MediaPlayer. The screens bind to it (action START) to read
 * its state, start it with the play, pause, stop, previous and next actions, and hear of changes
 * through local broadcasts. A PLAY from the cache's autoplay may come before any screen handed a
 * playlist over: the service then sends the playlist manager's load intent and plays the asked
 * track when the manager hands the loaded list to onPlaylistLoaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** Broadcast by name in EXTRA_STATE; the screens parse it with valueOf. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Every action, extra and broadcast name shares this prefix.
     */
    private static final String PREFIX = "com.mivorio.dev442089.app485010.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    /**
     * Absent means -1, which play() replaces with startIndex.
     */
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    /**
     * Ordinal of a PlaybackMode; the service only stores it and echoes it in state broadcasts.
     */
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The running service, for the playlist managers' static hooks. */
    private static volatile AudioService running;

    /** The track a PLAY without a valid TRACK_INDEX starts from. */
    public int startIndex;

    /**
     * Null until a screen hands a list over or a cold-start load arrives; while it is null, PLAY
     * reports an error and PREVIOUS and NEXT do nothing.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Null between tracks and after stop or error.
     */
    private MediaPlayer player;
    private int playerType;
    private String nowPlayingText = "";
    /** Set by a cold-start PLAY: the list it waits for and the track to play then. */
    private boolean playOnLoad;
    /**
     * Compared with each loaded list's id, so a load for another playlist does not start playback.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private LocalBroadcastManager broadcastManager;
    /**
     * The main looper, where onStartCommand also runs, so the fields are only touched on one
     * thread.
     */
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        // Cleared in onDestroy only if it still points here, so a newer instance is not unset.
        running = this;
    }

    @Override
    public void onDestroy() {
        if (running == this)
            running = null;
        // Frees the player without broadcasting a state change.
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wraps this instance on each bind.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through every branch.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, PlaybackMode.STREAM.ordinal());
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Cold start is taken when a load intent is present and the held list is missing or
            // has another id. The given title is shown as now-playing text while the list loads.
            if (loadIntent != null && (playlist == null || !TextUtils.equals(playlistId, playlist.playlistId))) {
                playOnLoad = true;
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The failure is only broadcast; the pending fields stay as set.
                    broadcastError(getString(R.string.unable_to_load_playlist));
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Only a playing track pauses; PAUSE during Preparing or while already paused is
            // ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // When the playlist cannot move, the current track keeps playing.
            if (playlist != null && playlist.moveToPrevious())
                play(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceType.MANUAL))
                play(playlist.getCurrentIndex());
        }
        // If the process is killed, the system does not restart the service until it is started
        // again.
        return START_NOT_STICKY;
    }

    /** Plays track index of the playlist, or resumes it when it is the paused one. */
    private void play(int index) {
        // releasePlayer inside onError copes with a null player.
        if (playlist == null) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        // E.g. a PLAY without TRACK_INDEX passes -1, which becomes startIndex.
        if (!playlist.isValidIndex(index))
            index = startIndex;
        // Resuming the paused track restarts the existing player at its position instead of
        // rebuilding it.
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // The old player is released before the index moves, so only one player exists at a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getCurrentItem();
        // A null item reports the error under the previous title, since currentItem now holds null
        // and onError then uses "".
        if (currentItem == null) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        setNowPlayingText(currentItem.title);
        // Screens learn of the new track before it is prepared.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // E.g. folder "rock" and uri "a.mp3" open "rock/a.mp3"; an empty or null folder
                // opens "a.mp3".
                String folder = playlist.filesDirectoryPath;
                AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(folder)
                        ? currentItem.uri : folder + "/" + currentItem.uri);
                // openFd only works for assets stored uncompressed and otherwise throws
                // IOException, which lands in the catch below.
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // setDataSource has already taken the range it needs, so the descriptor is closed
                // here.
                fd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Returns at once; onPrepared starts playback later on the main thread, or onError is
            // called.
            player.prepareAsync();
            setState(PlaybackState.Preparing);
        } catch (IOException | RuntimeException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void stop() {
        // A load that arrives after STOP must not start playback.
        playOnLoad = false;
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // Ends the started state; bound screens keep the service alive until they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** The next track by the playlist's repeat and shuffle modes, or the end. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC lets the playlist apply its repeat and shuffle modes; when no track follows,
        // playback stops and the service stops itself.
        if (playlist != null && playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The title is read before release; currentItem itself is kept.
        String title = currentItem == null ? "" : currentItem.title;
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.unable_to_play_track, title));
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    /** The manager's loaded hook, called on its worker thread. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Read once into a local, since onDestroy may clear the volatile field meanwhile.
        final AudioService service = running;
        if (service == null || loaded == null)
            return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // A list with another id is ignored and playOnLoad stays set for the awaited one.
                if (service.playOnLoad && TextUtils.equals(loaded.playlistId, service.pendingPlaylistId)) {
                    service.playOnLoad = false;
                    service.setPlaylist(loaded);
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * The manager's expanded hook, with the list as it was before expanding. The screens hand the
     * expanded list over themselves on PLAYLIST_EXPANDED, so the service needs nothing from it.
     */
    static void onPlaylistExpanded(Playlist source) {
    }

    private void setState(PlaybackState newState) {
        // Copied onto the playlist so its holder can read the playback state without the service.
        state = newState;
        if (playlist != null)
            playlist.playbackState = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        // Null becomes "", so receivers never get a null text.
        nowPlayingText = text == null ? "" : text;
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        // An intent matches only filters that hold all of its categories, so receivers' filters
        // must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // The player is left alone; the new list is used from the next play call on.
        this.playlist = playlist;
    }

    /** Whether a pending cold-start PLAY still plays once its playlist is loaded. */
    public void setPlayOnLoad(boolean playOnLoad) {
        // A screen that hands a list over can clear this so the pending load does not restart
        // playback.
        this.playOnLoad = playOnLoad;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is ready in the player, so its position and duration are known. */
    public boolean isPrepared() {
        // Preparing is excluded because the player's position and duration are not valid until it
        // is prepared.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** The track comes over the network rather than from the app. */
    public boolean isStreaming() {
        // A paused network track still counts as streaming.
        return state != PlaybackState.Stopped && currentItem != null && currentItem.isStreamable();
    }

    public int getCurrentPosition() {
        // -1 when no track is prepared.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (!isPrepared())
            return;
        player.seekTo(millis);
        // Screens move their seek bars on this broadcast.
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no list, repeat reads OFF and shuffle reads SEQUENTIAL.
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
