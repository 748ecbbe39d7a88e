/*
 * Loads a playlist from a file, adds tracks from string-array resources to the current playlist,
 * and saves a playlist to a file. Each request arrives as a queued intent on an IntentService.
 * onStartCommand handles cancel intents on the main thread and flags the running loader or
 * expander, while onHandleIntent works through the other actions in order on the worker thread.
 * Every step records an ExpandStatus through setStatus, which keeps the instance field and shared
 * preferences in step. Results go out as local broadcasts carrying the filename, playlist id or
 * status name. The loaded or expanded playlist lives in a static field that the save and expand
 * actions read.
 */
package com.mivorio.dev442089.app485010;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * each outcome as an intent handed to broadcaster. Every status is also written to shared
 * preferences, so the static isLoadingOrExpanding, isSavingOrExpanding and isExpanding checks work from any
 * ContextWrapper without a running instance.
 */
public class Audio67297_PlaylistManager extends IntentService
{
    /**
     * Action and broadcast names share this prefix, and getActionPrefix returns it so code
     * elsewhere can form the same names.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev442089.app485010.Audio67297.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * A cancel intent does its work in onStartCommand before it is queued; by the time
     * onHandleIntent receives it, nothing is left to do.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use a different prefix than ACTION_PREFIX, so senders must use these constants
     * rather than build keys from getActionPrefix.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev442089.app485010.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev442089.app485010.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev442089.app485010.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev442089.app485010.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev442089.app485010.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev442089.app485010.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev442089.app485010.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev442089.app485010.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev442089.app485010.PlaylistManager.extra.STATUS";

    /**
     * The preferences file holds only the status key: saveStatus writes it and readStatus reads
     * it.
     */
    private static final String PREFS_NAME = "com.mivorio.dev442089.app485010.Audio67297.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives the service instance, which IntentService stops once its queue is
     * empty. The worker thread sets it after a successful load or expand, and setCurrentPlaylist
     * sets it from outside.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while the worker
     * thread replaces them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * onStartCommand sets this on a cancel intent. The load path checks it after loading, and the
     * expand path checks it before building.
     */
    private volatile boolean cancelled;

    /**
     * Holds the latest status. Broadcasts read it, and onDestroy uses it to leave a saving loader
     * alone.
     */
    private volatile ExpandStatus status = ExpandStatus.UNKNOWN;

    public Audio67297_PlaylistManager()
    {
        // The name passed to IntentService names its worker thread.
        super("Audio67297_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the saved file loads
     * whatever its saved time.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio67297_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns null on cancellation, on loader failure, on staleness, on a missing file and on an
     * IO error. Only the last three set a status here, so after a plain failure the caller still
     * sees LOADING. Example with maxAgeMillis 86,400,000: a file saved 90,000,000 ms ago gives age
     * 90,000,000, which is more than the limit, so the result is STALE. A saved time later than
     * now gives a negative age, which is also STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        loader = new Playlist.PlaylistLoader();

        if (loader == null)
        {
            return null;
        }

        try
        {
            // The time is taken before reading, so time spent reading the file does not add to the
            // age.
            final long now = System.currentTimeMillis();
            loader.readFile(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed())
            {
                final long age = now - loader.savedTimeMillis;

                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                {
                    setStatus(ExpandStatus.STALE);
                    return null;
                }

                final Playlist playlist = loader.createPlaylist(this);
                setStatus(ExpandStatus.FRESH);

                // AudioService is told before this method returns, and so before the caller checks
                // for cancellation and sends the loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
                
                return playlist;
            }
            else
            {
                return null;
            }
        }
        catch (final FileNotFoundException ex)
        {
            // This catch must stay ahead of the IOException one because FileNotFoundException is
            // its subclass. A missing file is reported as NOT_FOUND without a stack trace.
            setStatus(ExpandStatus.NOT_FOUND);
        }
        catch (final IOException ex)
        {
            ex.printStackTrace();
            setStatus(ExpandStatus.ERROR_LOADING);
        }

        return null;
    }

    /**
     * Throws IllegalArgumentException if the stored name no longer matches a ExpandStatus
     * constant, so renaming constants breaks reading statuses saved earlier.
     */
    static ExpandStatus readStatus(final ContextWrapper c)
    {
        // Stays UNKNOWN when no preferences are available or no status has ever been written.
        ExpandStatus status = ExpandStatus.UNKNOWN;

        final SharedPreferences preferences = c.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);

        if (preferences != null && preferences.contains(PREF_KEY_STATUS))
        {
            // The getString default matters only if the key is removed between contains and
            // getString.
            status = ExpandStatus.valueOf(preferences.getString(
                    PREF_KEY_STATUS, ExpandStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the playlist that the next queued expand or save will use.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Reports its own outcome: a saved broadcast on success, or an error broadcast with the
     * filename when input is null or empty or the write throws.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(ExpandStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        setStatus(ExpandStatus.SAVING);

        // The loader field is reused for writing, so onStartCommand and onDestroy can reach it.
        // onDestroy skips it while the status is SAVING, but a cancel intent flags it regardless.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null)
        {
            return;
        }

        try
        {
            loader.writeFile(this, filename);
            setStatus(ExpandStatus.SAVED);
            sendSavedBroadcast(filename);
        }
        catch (final IOException e)
        {
            e.printStackTrace();
            setStatus(ExpandStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * The field is updated first, so a sendErrorBroadcast call right after carries the new status.
     */
    private void setStatus(final ExpandStatus status)
    {
        this.status = status;
        saveStatus(PREF_KEY_STATUS, status);
    }

    private void sendSavedBroadcast(final String filename)
    {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(savedIntent);
    }

    /**
     * commit writes synchronously on the worker thread, so a readStatus call made after setStatus
     * returns sees the new value.
     */
    private void saveStatus(final String statusKey, final ExpandStatus status)
    {
        final SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);

        if (preferences != null)
        {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null)
            {
                edit.putString(statusKey, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Always carries the current status name, so receivers can tell which step failed. Filename
     * and playlist id are added only when non-null.
     */
    private void sendErrorBroadcast(final String filename, final String playlistId)
    {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * The static checks read preferences, not the instance field, so they report the last status
     * written, even one left from a service instance that has ended.
     */
    static boolean isExpanding(final ContextWrapper c)
    {
        return readStatus(c) == ExpandStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper c)
    {
        final ExpandStatus status = readStatus(c);
        return status == ExpandStatus.LOADING
                || status == ExpandStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper c)
    {
        final ExpandStatus status = readStatus(c);
        return status == ExpandStatus.SAVING || status == ExpandStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any intent is handled, so the broadcast methods use broadcaster
        // without a null check.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is not flagged, so a file write already under way is not
        // interrupted. Pending or running loads and expands are flagged as cancelled.
        if (status != ExpandStatus.SAVING
                && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // IntentService may pass a null intent; it is ignored.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is written before the filename is checked, so isLoadingOrExpanding is
                // true as soon as the worker starts on the request.
                setStatus(ExpandStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means one day; createLoadIntent always sends 0 instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;

                if (filename == null || "".equals(filename))
                {
                    setStatus(ExpandStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation wins over the result: even a loaded playlist is dropped, and
                // currentPlaylist stays as it was.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(ExpandStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                // When there is no playlist and no cancellation, the not-loaded broadcast's status
                // gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader
                // failed without throwing.
                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcaster.sendBroadcast(loadedIntent);
                    }
                }
                else
                {
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(notLoadedIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Expansion always starts from currentPlaylist. With none set, it reports
                // ERROR_EXPANDING with no playlist id.
                setStatus(ExpandStatus.EXPANDING);

                final Playlist playlist = currentPlaylist;
                String playlistId = null;

                if (playlist != null)
                {
                    playlistId = playlist.playlistId;

                    Playlist expandedPlaylist = null;

                    // Each resource id must be supplied. The default 0 is not a valid resource id,
                    // and getStringArray throws Resources.NotFoundException for it, which nothing
                    // here catches.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving. A null filename with the flag set still
                    // passes, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled)
                    {
                        setStatus(ExpandStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.playlistId);
                        return;
                    }
                    else if (playlist != null)
                    {
                        final Resources res = getResources();
                        if (res != null)
                        {
                            // The expander gets the id and title, then the track index, repeat
                            // mode, shuffle mode and position, so the expanded playlist keeps its
                            // playback state.
                            expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.title);

                            if (expander != null)
                            {
                                final String[] files = res.getStringArray(filesResourceId);
                                final String[] titles = res.getStringArray(titlesResourceId);
                                final String[] descriptions = res.getStringArray(descriptionsResourceId);
                                final String[] trackTypes = res.getStringArray(trackTypesResourceId);

                                expander.currentTrackIndex = playlist.currentTrackIndex;

                                expander.repeatMode = playlist.repeatMode;

                                expander.shuffleMode = playlist.shuffleMode;

                                expander.currentPosition = playlist.currentPosition;

                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }

                    // Cancellation during addTracks is checked before the result is used, so a
                    // cancelled expand never replaces currentPlaylist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(ExpandStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null)
                    {
                        setStatus(ExpandStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);
                        
                        if (expandedPlaylist != null)
                        {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast and before any
                            // save, so both receivers and savePlaylist get the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                            broadcaster.sendBroadcast(expandedIntent);
                        }

                        if (saveAfterExpanding)
                        {
                            // The save runs in the same worker call after the expanded broadcast.
                            // The status moves from EXPANDED to SAVING, then to SAVED or
                            // ERROR_SAVING, with its own broadcast.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(ExpandStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                }
                else
                {
                    setStatus(ExpandStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Uses currentPlaylist as it stands when this intent is handled, that is, after
                // any load or expand queued before it. A null playlist gives ERROR_SAVING.
                setStatus(ExpandStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread when an intent is delivered, before IntentService queues it. So a
     * cancel reaches the running job instead of waiting behind it. stopSelf then leads to
     * onDestroy, and the cancel intent is still queued for onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
