/*
 * Runs playlist load, expand and save jobs for the app one intent at a time on the IntentService
 * worker thread, and reports each outcome through in-process local broadcasts. The current
 * playlist lives in a static field that outlives any one service instance: a successful load or
 * expand replaces it, expand reads it as its source, and save writes it to a file. Every step
 * records an ExpandStatus both in a volatile field and in private shared preferences, so other
 * components can poll progress through the static read helpers. Cancel intents are caught on the
 * main thread in onStartCommand, which flags the running loader or expander and stops the service,
 * and onHandleIntent checks those flags after loading or expanding. An expand only succeeds after
 * a load or setSharedPlaylist has supplied a playlist.
 */
package com.mivorio.dev442089.app485010;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio67299_PlaylistManager extends IntentService {
    /**
     * Private preferences file that holds only the status key, written by saveStatusToPrefs and
     * read by readStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev442089.app485010.Audio67299.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    /**
     * The action and broadcast names share the prefix returned by getActionPrefix, but the extra
     * keys further down use a shorter prefix, so that prefix does not match them.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev442089.app485010.Audio67299.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev442089.app485010.Audio67299.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev442089.app485010.Audio67299.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev442089.app485010.Audio67299.PlaylistManager.action.CANCEL";
    /**
     * Sent only through the local broadcaster, so only receivers in this process see these
     * actions.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev442089.app485010.Audio67299.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev442089.app485010.Audio67299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev442089.app485010.Audio67299.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev442089.app485010.Audio67299.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev442089.app485010.Audio67299.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev442089.app485010.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev442089.app485010.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev442089.app485010.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev442089.app485010.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev442089.app485010.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev442089.app485010.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev442089.app485010.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev442089.app485010.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev442089.app485010.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * One day. It applies only when a load intent carries no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Assigned in onCreate, which runs before any intent is handled; every broadcast helper
     * depends on it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and write loader state
     * or cancel the expander while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * broadcastError copies this into its status extra, so each error path sets the status before
     * it broadcasts.
     */
    private volatile ExpandStatus status = ExpandStatus.UNKNOWN;
    /**
     * Nothing in this class clears it, so once a cancel arrives, every later load or expand
     * handled by this instance takes the cancelled branch.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it survives the instance being destroyed and passes the playlist between separate
     * load, expand and save intents.
     */
    private static Playlist sharedPlaylist;

    /**
     * A max age of 0 is treated by loadPlaylist as no age limit, so a load started from this
     * intent never reports STALE and never uses the one-day default.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio67299_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio67299_PlaylistManager() {
        super("Audio67299_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; the stored string always comes from
     * ExpandStatus.name() in saveStatusToPrefs, so valueOf can map it back.
     */
    static ExpandStatus readStatus(ContextWrapper ctx) {
        ExpandStatus result = ExpandStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            result = ExpandStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, ExpandStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Receivers can match every action and broadcast name of this service with one startsWith test
     * on this prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev442089.app485010.Audio67299.PlaylistManager.";
    }

    /**
     * These helpers re-read preferences on each call, so they reflect the last status written by
     * any instance, not an in-memory value.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == ExpandStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        ExpandStatus status = readStatus(ctx);
        return (status == ExpandStatus.LOADING) || (status == ExpandStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        ExpandStatus status = readStatus(ctx);
        return (status == ExpandStatus.SAVING) || (status == ExpandStatus.EXPANDING);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the file name is checked, so preference readers see LOADING for the
                // whole read.
                setStatus(ExpandStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always supplies 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (fileName != null && !"".equals(fileName)) {
                    // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING) and returns null for every outcome except FRESH.
                    Playlist playlist = (this.loadPlaylist(fileName, maxAgeMillis));

                    // Even a successfully read playlist is discarded here if a cancel arrived; the
                    // expander check covers an expander left from an earlier expand in this
                    // instance.
                    if (this.cancelled ||
                            (this.loader != null && this.loader.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
                        setStatus(ExpandStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }

                    // The status extra tells receivers why nothing was loaded, for example STALE
                    // for a file older than the max age.
                    if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on a successful, uncancelled
                            // load.
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // Reached when the file name extra is missing or empty.
                    setStatus(ExpandStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(ExpandStatus.EXPANDING);
                // Copied to a local so a concurrent setSharedPlaylist cannot swap the source
                // partway through the expansion.
                final Playlist sourcePlaylist = sharedPlaylist;
                if (sourcePlaylist != null) {
                    final String sourcePlaylistId = sourcePlaylist.playlistId;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty-string test here; savePlaylist then
                    // rejects it and reports ERROR_SAVING instead of skipping the save.
                    final boolean saveAfterExpand = (!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    if (this.cancelled) {
                        setStatus(ExpandStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.playlistId);
                        return;
                    } else {
                        if (sourcePlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Replacing the field makes this expander the one that a cancel in
                                // onStartCommand or onDestroy reaches; it starts from the source
                                // playlist's id and files directory and inherits its title,
                                // description, image and category.
                                this.expander =  new Playlist.PlaylistExpander(sourcePlaylist.playlistId, sourcePlaylist.filesDirectoryPath);
                                if (this.expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    this.expander.title = sourcePlaylist.title;
                                    this.expander.description = sourcePlaylist.description;
                                    this.expander.imagePath = sourcePlaylist.imagePath;
                                    this.expander.category = sourcePlaylist.category;
                                    // addTracks returns the expander, so the chained getPlaylist
                                    // yields the expanded playlist, or null when expansion
                                    // produced none.
                                    playlist = expander
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .getPlaylist();
                                }
                            }
                        }
                    }

                    // Cancellation is tested before the null check, so a cancel during addTracks
                    // reports CANCELLED_EXPANDING even if a playlist came back.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(ExpandStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (playlist == null) {
                        setStatus(ExpandStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else {
                        setStatus(ExpandStatus.EXPANDED);
                        // AudioService receives the source playlist here, not the expanded one.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // From here on, later saves and expands use the expanded playlist.
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            this.broadcaster.sendBroadcast(broadcastIntent);

                        }
                        // Saving runs after the expanded broadcast, so the status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(playlist, fileName);
                        }
                    }


                } else {
                    setStatus(ExpandStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(ExpandStatus.SAVING);
                // Saves whatever the shared playlist currently is; if none has been loaded or set,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled by the onStartCommand, NOT here!
            }
        }
    }

    /**
     * Writes the playlist through a loader built from it; on success it sets SAVED and broadcasts
     * the file name, and on bad arguments or an IOException it sets ERROR_SAVING and broadcasts an
     * error that carries the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        try {
            if (playlist != null && fileName != null && !"".equals(fileName)) {
                setStatus(ExpandStatus.SAVING);
                // Stored in the field so that onDestroy can see it, though onDestroy leaves the
                // loader alone while the status is SAVING.
                this.loader = new Playlist.PlaylistLoader(playlist);
                if (this.loader == null) {
                    return;
                }
                this.loader.writeFile(this, fileName);
                setStatus(ExpandStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } else {
                setStatus(ExpandStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ExpandStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Returns a playlist only when the file was read, the read was neither cancelled nor failed,
     * and the file is recent enough. For example, with a one-day max age a file saved 23 hours ago
     * gives FRESH and one saved 25 hours ago gives STALE.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return result;
        }
        try {
            // The time is taken before the read, so the time spent reading does not count toward
            // the playlist's age.
            long timeNow = System.currentTimeMillis();
            this.loader.readFile(this, fileName);
            // Returns without setting a status, so the status stays LOADING as set by the caller.
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                return null;
            }
            long playlistAge = timeNow - this.loader.savedTimeMillis;
            // A negative age (a saved time later than now) counts as stale unless maxAgeMillis is
            // 0 or less, which accepts any age.
            if (maxAgeMillis <= 0 || playlistAge >= 0 && playlistAge <= maxAgeMillis) {
                result = loader.createPlaylist(this);
                setStatus(ExpandStatus.FRESH);
                // AudioService is told about the playlist before onHandleIntent broadcasts
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(result);
            } else {
                setStatus(ExpandStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            setStatus(ExpandStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ExpandStatus.ERROR_LOADING);
        }
        return result;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Keeps the field and the preferences in step; the field feeds broadcast extras and the
     * preferences feed the static status queries.
     */
    private void setStatus(ExpandStatus status) {
        this.status = status;
        saveStatusToPrefs(PREFS_KEY_STATUS, status);
    }

    private void saveStatusToPrefs(String key, ExpandStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a receiver that calls readStatus after the
                // broadcast that follows sees the new status.
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status field, which is how receivers tell a cancel from a load,
        // expand or save error.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Unlike the error broadcast, this one carries no status extra, only the file name.
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Runs on the main thread before the intent is queued, which is the only way a cancel can
     * reach a job already running on the worker thread; the cancel intent is still passed on to
     * super and queued, and onHandleIntent ignores it there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;

            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (this.expander != null) {
                this.expander.cancel();
            }

            // stopSelf with no start id stops the service whatever is still queued; onDestroy then
            // runs its own cancellation checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Set the status to cancelled, unless it's
        // too late (e.g. when saving)
        if ((this.status != ExpandStatus.SAVING) && (this.loader != null)) {
            if (this.loader.isPending() || this.loader.isRunning()) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }

        super.onDestroy();
    }
}
