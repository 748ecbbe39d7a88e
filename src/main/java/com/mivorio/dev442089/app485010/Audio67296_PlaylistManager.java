/*
 * Runs playlist jobs on IntentService's single worker thread: loading a saved playlist from a
 * file, expanding the current playlist with tracks listed in string-array resources, and saving it
 * to a file. Each step records its progress through setStatus. setStatus keeps the status in a
 * field and also commits it to private SharedPreferences, so the static helpers can read it from
 * any component. Results go out as local broadcasts carrying the status, filename or playlist id.
 * A loaded or expanded playlist becomes the static currentPlaylist that EXPAND and SAVE then work
 * on. Cancel requests skip the job queue: onStartCommand flags the service and cancels the active
 * loader or expander.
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

public class Audio67296_PlaylistManager extends IntentService
{
	/**
	 * Holds the value last passed to setStatus; broadcastError and the NOT_LOADED broadcast send
	 * its name, so the status must be set before broadcasting.
	 */
	private volatile ExpandStatus status = ExpandStatus.UNKNOWN;
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread and cancel
	 * them while the worker thread uses them; each job replaces them with a new instance.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Only a cancel request sets this, and nothing here clears it, so afterwards every LOAD or
	 * EXPAND handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Obtained in onCreate, which runs before any intent is handled; all results are sent through
	 * it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Names the preferences file that holds the status; the ACTION_ and BROADCAST_ strings begin
	 * with this name plus a dot, the prefix getActionPrefix returns.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev442089.app485010.Audio67296.PlaylistManager";
	
	public static final String ACTION_LOAD =
			"com.mivorio.dev442089.app485010.Audio67296.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
			"com.mivorio.dev442089.app485010.Audio67296.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
			"com.mivorio.dev442089.app485010.Audio67296.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
			"com.mivorio.dev442089.app485010.Audio67296.PlaylistManager.action.CANCEL";
	
    public static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev442089.app485010.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev442089.app485010.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev442089.app485010.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev442089.app485010.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME =
			"com.mivorio.dev442089.app485010.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev442089.app485010.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_STATUS =
                    "com.mivorio.dev442089.app485010.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
                    "com.mivorio.dev442089.app485010.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
                    "com.mivorio.dev442089.app485010.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev442089.app485010.Audio67296.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev442089.app485010.Audio67296.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev442089.app485010.Audio67296.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
			"com.mivorio.dev442089.app485010.Audio67296.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev442089.app485010.Audio67296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Key under which the status is stored as its enum constant name.
	 */
	public static final String PREF_STATUS = "STATUS";
	

	// the playlist last loaded or expanded
	private static Playlist currentPlaylist;

	public Audio67296_PlaylistManager()
	{
		super("Audio67296_PlaylistManager");
	}	// Audio67296_PlaylistManager
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
	 * would get a one-day limit from onHandleIntent instead.
	 */
	static Intent createLoadIntent(
			Context context,
			String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio67296_PlaylistManager.class);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		intent.putExtra(EXTRA_FILENAME, filename);
        return intent;
	}	// createLoadIntent
	
	/* Reads the playlist saved in filename. When maxAgeMillisecs is positive,
	 * a saved copy older than that is reported as STALE and not returned.
	 */
	
	private Playlist loadPlaylist(
			String filename,
			long maxAgeMillisecs)
	{
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;
		Playlist playlist = null;
		ExpandStatus status = ExpandStatus.UNKNOWN;
		try
		{
			long now = System.currentTimeMillis();
			loader.readFile(this, filename);
			// On cancel or failure the status is left as the caller set it and null is returned.
			if (loader.isCancelled() || loader.hasFailed())
				return null;
			// Age is measured against the saved time the loader read from the file. Example: with
			// a limit of 86,400,000 ms, a file saved 90,000,000 ms ago is STALE, and so is a saved
			// time in the future (negative age).
			long age = now - loader.savedTimeMillis;
            if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                setStatus(ExpandStatus.STALE);
                return null;
            }
			// The status becomes FRESH and AudioService is told before onHandleIntent broadcasts
			// the playlist.
			playlist = loader.createPlaylist(this);
			setStatus(ExpandStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
		}
		catch (FileNotFoundException e)
		{
			// This catch must come before the IOException one, its superclass, or a missing file
			// would be reported as ERROR_LOADING.
			status = ExpandStatus.NOT_FOUND;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			status = ExpandStatus.ERROR_LOADING;
		}
		setStatus(status);
		return playlist;
	}	// loadPlaylist
	
	static ExpandStatus readStatus(ContextWrapper context)
	{
		ExpandStatus status = ExpandStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREF_STATUS))
			{
				// Returns UNKNOWN when nothing was stored; a stored value must be an ExpandStatus
				// constant name, since valueOf throws IllegalArgumentException otherwise.
				status = ExpandStatus.valueOf(prefs.getString(PREF_STATUS, ExpandStatus.UNKNOWN.name()));
			}
		}
		return status;
	}	// readStatus

    public static String getActionPrefix()
    {
        return PREFS_NAME + ".";
    }	// getActionPrefix

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}	// setCurrentPlaylist
	
	private void savePlaylist(
			Playlist playlist,
			String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(ExpandStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set before writing so that onDestroy leaves this loader running instead of
		// cancelling it.
		setStatus(ExpandStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try
		{
			loader.writeFile(this, filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(ExpandStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(ExpandStatus.SAVED);
		broadcastSaved(filename);
	}	// savePlaylist
	
	private void setStatus(ExpandStatus status)
	{
		this.status = status;
		// commit writes synchronously, so the helpers that read the preferences see the new status
		// once this returns.
		saveStatus(PREF_STATUS, this.status);
	}	// setStatus
	
	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}	// broadcastSaved
	
	private void saveStatus(String pref, ExpandStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putString(pref, status.name());
		editor.commit();
	}	// saveStatus
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status name so receivers can tell which stage failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}	// broadcastError
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}	// getCurrentPlaylist
	
	/**
	 * These helpers read the stored status, not the field, so they need no reference to a running
	 * service.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		ExpandStatus status = readStatus(context);
		return (status == ExpandStatus.EXPANDING);
	}	// isExpanding
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		ExpandStatus status = readStatus(context);
		return (status == ExpandStatus.LOADING || status == ExpandStatus.EXPANDING);
	}	// isLoadingOrExpanding
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		ExpandStatus status = readStatus(context);
		return (status == ExpandStatus.SAVING || status == ExpandStatus.EXPANDING);
	}	// isSavingOrExpanding

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }	// onCreate

    @Override
    public void onDestroy()
    {
        if (status != ExpandStatus.SAVING) // a save in progress is not interrupted
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }	// onDestroy

    @Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		final String action = intent.getAction();
		
        // Load a saved playlist from the given file
		if (ACTION_LOAD.equals(action))
		{
			// Set first so isLoadingOrExpanding reports true while the file is read.
			setStatus(ExpandStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename))
			{
				setStatus(ExpandStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Checked after loading because the main thread may cancel the loader or set cancelled
			// while readFile runs; cancellation outranks any result.
			if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled()))
			{
				setStatus(ExpandStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
            // The status sent is whatever loadPlaylist left, such as STALE, NOT_FOUND or
            // ERROR_LOADING.
            if (playlist == null)
			{
				Intent notLoaded = new Intent();
				notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				notLoaded.putExtra(EXTRA_STATUS, status.name());
				notLoaded.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notLoaded);
			}
            else
            {
                Intent loaded = new Intent();
                loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before broadcasting so receivers calling getCurrentPlaylist get the new
                // playlist.
                currentPlaylist = playlist;
                loaded.putExtra(EXTRA_FILENAME, filename);
                loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                broadcastManager.sendBroadcast(loaded);
            }
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(ExpandStatus.EXPANDING);
			Playlist playlist = null;
			// Expansion always starts from currentPlaylist, so a LOAD or setCurrentPlaylist must
			// come first.
			Playlist source = getCurrentPlaylist();
			if (source == null)
			{
				setStatus(ExpandStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String sourcePlaylistId = source.playlistId;
			// Each id names a string-array resource, and addTracks receives the four arrays
			// together.
			int idFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int idTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int idDescrips = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int idTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns off saving even when the extra asks for it.
			boolean saveAfterExpanding = (!"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			if (cancelled)
			{
				setStatus(ExpandStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.playlistId);
				return;
			}
			else if (source != null)
			{
				Resources resources = getResources();
				if (resources != null)
				{
					expander = new Playlist.PlaylistExpander(source.playlistId, source.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(idFiles);
                        String[] titles = resources.getStringArray(idTitles);
                        String[] descrips = resources.getStringArray(idDescrips);
                        String[] trackTypes = resources.getStringArray(idTrackTypes);
                        // Copies options, settings, attributes and extras from the source, so the
                        // expanded playlist keeps them.
                        expander.options = source.options;
                        expander.settings = source.settings;
                        expander.attributes = source.attributes;
                        expander.extras = source.extras;
                        playlist = expander.addTracks(files, titles, descrips, trackTypes).getPlaylist();
                    }
				}
			}
			
			// Checked after expanding because onStartCommand or onDestroy may cancel the expander
			// while addTracks runs.
			if (expander != null && expander.isCancelled())
			{
				setStatus(ExpandStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylistId);
				return;
			}
			else if (playlist != null)
			{
				setStatus(ExpandStatus.EXPANDED);
                AudioService.onPlaylistExpanded(source);
			}
			else
			{
				setStatus(ExpandStatus.ERROR_EXPANDING);
				broadcastError(null, sourcePlaylistId);
				return;
			}
            if (playlist != null) {
                Intent expanded = new Intent();
                expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                expanded.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist replaces currentPlaylist, so a later SAVE writes the
                // expanded version.
                currentPlaylist = playlist;
                expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                broadcastManager.sendBroadcast(expanded);
            }
			// Saving runs after the EXPANDED broadcast, so receivers get that first and a SAVED or
			// error broadcast afterwards, while the status moves on from EXPANDED.
			if (saveAfterExpanding)
				savePlaylist(playlist, filename);
		}
		else if (ACTION_SAVE.equals(action))
		{
			// savePlaylist reports a missing playlist or filename as ERROR_SAVING.
			setStatus(ExpandStatus.SAVING);
			savePlaylist(
					getCurrentPlaylist(),
					intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// handled in onStartCommand
		}
	}	// onHandleIntent
	
	/**
	 * Runs on the main thread as each intent arrives, while onHandleIntent takes queued intents
	 * one at a time on the worker, so a cancel acts here at once instead of waiting behind the
	 * running job. super still queues the cancel intent, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}	// class Audio67296_PlaylistManager
