/*
 * Background service that loads, expands and saves a playlist on one worker thread, handling one
 * queued request at a time. Each request sets a status that is kept both in a field and in private
 * shared preferences, so other components can poll it through the static checks. Each request ends
 * with a local broadcast naming the filename or playlist id. The most recent loaded or expanded
 * playlist is held in a static field shared with the rest of the app, and expanding and saving
 * both work on it, so a load must succeed first. Cancel requests are handled on arrival in
 * onStartCommand, ahead of the queue.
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

public class Audio67300_PlaylistManager extends IntentService {
	/**
	 * Builds a load request with a max age of 0, which loadPlaylist treats as no age limit, so any
	 * readable saved file is accepted; without this extra onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent =
			new Intent(
				ACTION_LOAD,
				null, context, Audio67300_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Base for the action and broadcast names; with its trailing dot removed it is also the shared
	 * preferences file name used by readStatus and saveStatus.
	 */
	static private final String PREFIX =
		"com.mivorio.dev442089.app485010.Audio67300.PlaylistManager.";
	
	static public String getPrefix() {
		return PREFIX;
	}
	
	// Preferences
	static private final String PREF_STATUS = "STATUS";
	
	// Intent actions
	static private final String ACTION_ACTION_BASE = PREFIX + "action.";
	static private final String ACTION_LOAD = ACTION_ACTION_BASE + "LOAD";
	static private final String ACTION_SAVE = ACTION_ACTION_BASE + "SAVE";
	static private final String ACTION_EXPAND = ACTION_ACTION_BASE + "EXPAND";
	static private final String ACTION_CANCEL = ACTION_ACTION_BASE + "CANCEL";
	
	// Intent extras
	static private final String EXTRA_EXTRA_BASE =
		"com.mivorio.dev442089.app485010.PlaylistManager.extra.";
	static private final String EXTRA_PLAYLIST_ID =
		EXTRA_EXTRA_BASE + "PLAYLIST_ID";
	static private final String EXTRA_FILES_RES_ID =
		EXTRA_EXTRA_BASE + "FILES_RES_ID";
	static private final String EXTRA_TITLES_RES_ID =
		EXTRA_EXTRA_BASE + "TITLES_RES_ID";
	static private final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	static private final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_EXTRA_BASE + "TRACK_TYPES_RES_ID";
	static private final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_EXTRA_BASE + "MAX_AGE_MILLISECS";
	static private final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	
	// Broadcast actions
	static private final String ACTION_BROADCAST_BASE =
		PREFIX + "broadcast.";
	static private final String ACTION_PLAYLIST_LOADED =
		ACTION_BROADCAST_BASE + "PLAYLIST_LOADED";
	static private final String ACTION_PLAYLIST_NOT_LOADED =
		ACTION_BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	static private final String ACTION_PLAYLIST_EXPANDED =
		ACTION_BROADCAST_BASE + "PLAYLIST_EXPANDED";
	static private final String ACTION_PLAYLIST_SAVED =
		ACTION_BROADCAST_BASE + "PLAYLIST_SAVED";
	static private final String ACTION_ERROR =
		ACTION_BROADCAST_BASE + "ERROR";
	
	// Broadcast extras
	static private final String EXTRA_STATUS =
		EXTRA_EXTRA_BASE + "STATUS";
	static private final String EXTRA_FILENAME =
		EXTRA_EXTRA_BASE + "FILENAME";
	
	// File loading stuff
	
	private static Playlist loadedPlaylist = null;
	/**
	 * Static so the playlist outlives each service instance; onHandleIntent replaces it after each
	 * successful load or expansion.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Returns a playlist only when the read finished without cancel or failure and the saved age
	 * is acceptable, measured from a time taken before reading. Example: with a max age of
	 * 86,400,000 (one day) and a file saved three hours earlier, the age is 10,800,000, so the
	 * playlist is built and status becomes FRESH; a file saved two days earlier gives STALE and
	 * null. A cancelled or failed read returns null and leaves status as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;	// Return value
		
		// Stored in the field rather than a local so onStartCommand and onDestroy can mark this
		// read cancelled while it runs.
		loader = new Playlist.PlaylistLoader();
		
		if (null != loader) {
			ExpandStatus status2Save;
			try {
				long now = System.currentTimeMillis();
				loader.readFile(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Loaded
					long ageMillisecs = now - loader.savedTimeMillis;
					
					// A max age of zero or less turns the check off; a negative age, from a saved
					// time later than now, is rejected when a limit applies.
					if (maxAgeMillisecs <= 0
							|| (ageMillisecs >= 0
									&& ageMillisecs <= maxAgeMillisecs)) {
						playlist = loader.createPlaylist(this);
						setStatus(ExpandStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(ExpandStatus.STALE);
					}
				}
				
				return playlist;
			}
			catch (FileNotFoundException e) {
				status2Save = ExpandStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				status2Save = ExpandStatus.ERROR_LOADING;
			}
			
			// Reached only through the catches; the success path returns inside the try.
			setStatus(status2Save);
		}
		
		return playlist;
	}
	
	/**
	 * These checks read the persisted status rather than the field, so they need no service
	 * instance and report whatever status was last written.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		ExpandStatus status = readStatus(context);
		return status == ExpandStatus.LOADING
			|| status == ExpandStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		ExpandStatus status = readStatus(context);
		return status == ExpandStatus.SAVING
			|| status == ExpandStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper context) {
		ExpandStatus status = readStatus(context);
		return status == ExpandStatus.EXPANDING;
	}
	
	// Members
	
	volatile private Playlist.PlaylistLoader loader;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	volatile private Playlist.PlaylistExpander expander;
	volatile private boolean cancelled;
	volatile private ExpandStatus status = ExpandStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	// Constructors
	public Audio67300_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super(Audio67300_PlaylistManager.class.getSimpleName()); 
	}
	
	// Methods

	static ExpandStatus readStatus(ContextWrapper contextWrapper) {
		// Stays UNKNOWN when nothing has been stored. A stored value is parsed with valueOf, so
		// renaming an ExpandStatus constant would make an older stored name throw.
		ExpandStatus status = ExpandStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
			PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE);
		
		if (null != prefs) {
			if (prefs.contains(PREF_STATUS)) {
				status = ExpandStatus.valueOf(
					prefs.getString(PREF_STATUS,
						ExpandStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	private void saveStatus(String preference, ExpandStatus status) {
		SharedPreferences prefs = getSharedPreferences(
			PREFIX.substring(0, PREFIX.length() - 1), MODE_PRIVATE);
		
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (null != editor) {
				editor.putString(preference, status.name());
				// commit blocks this thread until the value is written, so the status is stored
				// before the next step runs.
				editor.commit();
			}
		}
	}
	
	/**
	 * Keeps the field, which feeds the status extra of broadcasts, in step with the persisted
	 * value read by the static checks.
	 */
	private void setStatus(ExpandStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	/**
	 * A null filename or playlist id is left out of the intent; the status extra carries the
	 * current field, so setStatus must come first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * A null playlist or a null or empty filename leads to ERROR_SAVING. The write goes through a
	 * PlaylistLoader built from the playlist and kept in the loader field; status stays SAVING
	 * while it runs, which onDestroy checks. On success it broadcasts and returns early, skipping
	 * the error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null != playlist
			&& null != filename
			&& !"".equals(filename)) {
			setStatus(ExpandStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (null != loader) {
				try {
					loader.writeFile(this, filename);
					setStatus(ExpandStatus.SAVED);
					broadcastSaved(filename);
					
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(ExpandStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	// IntentService overrides
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Needed before any request runs, since every branch of onHandleIntent may broadcast
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		if (status != ExpandStatus.SAVING // Don't interfere with imminent saving
			&& null != loader) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (null != expander) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread. LOAD, EXPAND and SAVE each set their in-progress status first and
	 * end with a broadcast; CANCEL does its work in onStartCommand, so here it does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(ExpandStatus.LOADING);
				
				String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the request omits the extra.
				long maxAgeMillisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				
				if (null == filename || "".equals(filename)) {
					setStatus(ExpandStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
				
					// Cancellation is checked after loading and takes priority over a result, so a
					// playlist loaded just before a cancel is discarded and CANCELLED_LOADING is
					// reported.
					Playlist playlist =
						loadPlaylist(filename, maxAgeMillisecs);
				
					// Check for cancellation.
					if (cancelled
						|| (null != loader && loader.isCancelled())
						|| (null != expander && expander.isCancelled())) {
						setStatus(ExpandStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (null != playlist) {
						// Loaded
						if (null != playlist) {
							Intent replyIntent = new Intent();
							
							replyIntent.setAction(ACTION_PLAYLIST_LOADED);
							replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published in the static field before the broadcast so receivers can
							// fetch it with getLoadedPlaylist.
							loadedPlaylist = playlist;
							replyIntent.putExtra(EXTRA_FILENAME,
								filename);
							replyIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.playlistId);
							broadcastManager.sendBroadcast(replyIntent);
						}
					}
					else { // !loaded
						Intent replyIntent = new Intent();
						
						replyIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is what loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
						// or still LOADING when the read failed without an exception.
						replyIntent.putExtra(EXTRA_STATUS, status.name());
						replyIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(replyIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(ExpandStatus.EXPANDING);
				
				// Expansion works on the playlist from the last load or expansion; with none
				// loaded it reports ERROR_EXPANDING and stops.
				Playlist playlist = loadedPlaylist;
				Playlist newPlaylist = null;
				String playlistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				boolean saveAfterExpanding;
				
				if (null != playlist) {
					playlistId = playlist.playlistId;
					
					filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename =
						intent.getStringExtra(EXTRA_FILENAME);
					// Saving afterwards needs both the flag and a filename other than the empty
					// string.
					saveAfterExpanding = (!"".equals(filename)
						&& intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false));
				}
				else {
					// Nothing loaded to expand
					setStatus(ExpandStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Check for cancellation
				if (cancelled) {
					setStatus(ExpandStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.playlistId);
					return;
				}
				else {
					if (null != playlist) {
						Resources resources = getResources();
						
						if (null != resources) {
							expander =
								new Playlist.PlaylistExpander(playlist.playlistId,
									playlist.title);
							
							if (null != expander) {
								// Each resource id must name a string array; the default 0 names
								// no resource.
								String[] files =
									resources.getStringArray(filesResId);
								String[] titles =
									resources.getStringArray(titlesResId);
								String[] descriptions =
									resources.getStringArray(
										descriptionsResId);
								String[] trackTypes =
									resources.getStringArray(
										trackTypesResId);
								
								// Playlist-level fields are copied so the expanded playlist keeps
								// the creator, info, annotation and image of the loaded one.
								expander.creator =    playlist.creator;
								expander.info =       playlist.info;
								expander.annotation = playlist.annotation;
								expander.imagePath =  playlist.imagePath;
								
								newPlaylist =
									expander.addTracks(files, titles, descriptions,
										trackTypes).getPlaylist();
							}
						}
					}
				}
				
				// Check for cancellation
				if (null != expander && expander.isCancelled()) {
					setStatus(ExpandStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (null != newPlaylist) {
					setStatus(ExpandStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					
					// Expanded
					if (null != newPlaylist) {
						Intent replyIntent = new Intent();
						
						replyIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the shared playlist before broadcasting, as the load branch
						// does.
						loadedPlaylist = newPlaylist;
						replyIntent.putExtra(EXTRA_PLAYLIST_ID,
							newPlaylist.playlistId);
						broadcastManager.sendBroadcast(replyIntent);
					}
					
					// Saving runs on this same thread after the expanded broadcast, and sends its
					// own saved or error broadcast.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				}
				else { // !expanded
					setStatus(ExpandStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and finishes with SAVED or ERROR_SAVING.
				setStatus(ExpandStatus.SAVING);
				savePlaylist(loadedPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Do nothing.
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches the
	 * current work at once instead of waiting behind it. It sets the flag, marks any loader and
	 * expander cancelled and stops the service; the CANCEL intent is still passed on to the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent
			&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (null != loader) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != expander) {
				expander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
