/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records an ExpandStatus both in a
 * field and in private shared preferences, so other components can poll progress through the
 * static read helpers. A load reads a file through Playlist.PlaylistLoader and keeps the result in
 * the static loadedPlaylist. Expand and save both work on that stored playlist, so they need a
 * prior successful load or a setLoadedPlaylist call. Cancel requests arrive in onStartCommand on
 * the main thread and set volatile flags that the worker checks between steps.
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

public class Audio67301_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcasts use this prefix, but the EXTRA_ keys below use a shorter prefix
	 * without the class segment, so senders and receivers should use these constants rather than
	 * rebuild the strings.
	 */
	public static final String PACKAGE_PREFIX =	"com.mivorio.dev442089.app485010" + ".Audio67301.PlaylistManager.";
	public static final String ACTION_LOAD  = PACKAGE_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE  = PACKAGE_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.mivorio.dev442089.app485010" + ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev442089.app485010" + ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev442089.app485010" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev442089.app485010" + ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev442089.app485010" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev442089.app485010" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev442089.app485010" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev442089.app485010" + ".PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev442089.app485010" + ".PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Volatile because the worker writes it while onDestroy reads it on the main thread; setStatus
	 * keeps it equal to the value stored in preferences.
	 */
	private volatile ExpandStatus status = ExpandStatus.UNKNOWN;
	/**
	 * Set by onStartCommand on the main thread and read by the worker in onHandleIntent.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced on each load or save by the worker, and marked cancelled from the main thread in
	 * onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives each service instance: an IntentService stops once its
	 * queue is empty, yet a later expand or save still finds the loaded playlist.
	 */
	private static Playlist loadedPlaylist;

	public Audio67301_PlaylistManager() {
		super("Audio67301_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts go through LocalBroadcastManager, so they are delivered only to receivers in
		// this app process.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
 
	@Override
	public void onDestroy() {

		// While saving, the loader is left unmarked so an in-progress write is not flagged as
		// cancelled. In any other state, a running or pending load is cancelled.
		if (status != ExpandStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}

	static Playlist getLoadedPlaylist() {		
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Reflects the last status written to preferences, not whether the service is alive, so it
	 * works from any component.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		ExpandStatus status = readStatus(context);
		if (status == ExpandStatus.SAVING || status == ExpandStatus.EXPANDING) {
			return true; 
		}
		return false;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		ExpandStatus status = readStatus(context);
		if (status == ExpandStatus.LOADING || status == ExpandStatus.EXPANDING) {
			return true; 
		}
		return false;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		if (readStatus(context) == ExpandStatus.EXPANDING) {
			return true; 
		}
		return false;
	}
	
	static ExpandStatus readStatus(ContextWrapper context) {
		ExpandStatus status = ExpandStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev442089.app485010.Audio67301.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// ExpandStatus.valueOf throws IllegalArgumentException if the stored string is not the
			// name of an enum constant.
			status = ExpandStatus.valueOf(prefs.getString("STATUS", ExpandStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Intent createLoadIntent(Context appContext, String filename) {
		// Explicit intent to this service, whose action selects the branch in onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null, appContext, Audio67301_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// no age limit, so the saved playlist is never treated as stale
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load playlist from the given file.
	 * 
	 * @param filename	Name of file to load playlist from
	 * @param maxAge	Maximum age in milliseconds that playlist is allowed to be before reloading. Pass 0 to load every time.
	 * @return Playlist loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before the read, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				playlistLoader.readFile(this, filename);
				// If the loader is cancelled or fails without throwing, the result stays null and
				// the status stays LOADING, which is the value the caller then broadcasts.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example: saved at 1000 and now 5000 gives an age of 4000, so a maxAge of
					// 3600 marks the file STALE and returns null. A negative age, meaning a saved
					// time after now, is also stale. A maxAge of 0 skips the check.
					long playlistAge = now - playlistLoader.savedTimeMillis;							
					if (maxAge > 0
						&& (playlistAge < 0 || playlistAge > maxAge)) {
						setStatus(ExpandStatus.STALE);
					} else {
						result = playlistLoader.createPlaylist(this);
						setStatus(ExpandStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent stores it
						// in loadedPlaylist and sends the loaded broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(ExpandStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ExpandStatus.ERROR_LOADING);
			}
		}		
		return result;
	}

	private void savePlaylist(Playlist playlist, final String filepath) {
		
		// A null path still sends the error broadcast; broadcastError then leaves out the filename
		// extra.
		if (playlist == null || filepath == null || "".equals(filepath)) {
			setStatus(ExpandStatus.ERROR_SAVING);
			broadcastError(filepath, null);
			return;
		}		

		setStatus(ExpandStatus.SAVING);

		// The field now holds the writer, so a cancel arriving during the write acts on it.
		// onDestroy skips it only while the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}

		try {
			playlistLoader.writeFile(this, filepath);
			setStatus(ExpandStatus.SAVED);
			broadcastPlaylistSaved(filepath);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(ExpandStatus.ERROR_SAVING);
			broadcastError(filepath, null);
		}
	}

	/**
	 * Call this before any broadcast, because broadcasts read the field's current status name.
	 */
	private void setStatus(ExpandStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	private void broadcastError(String filepath, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell the failure kind apart by this status name, for example NOT_FOUND versus
		// CANCELLED_LOADING.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filepath != null) {
			broadcast.putExtra(EXTRA_FILENAME, filepath);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistSaved(String filepath) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filepath);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatus(String name, ExpandStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev442089.app485010.Audio67301.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so once setStatus returns, readStatus in another
				// component already sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 * @param intent 	Type of playlist action to perform.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(ExpandStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit defaults to one day.
				// createLoadIntent passes 0 explicitly.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is taken from any of three sources: the service flag, the
					// loader or a leftover expander.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						// Cancelled
						setStatus(ExpandStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// A null playlist without cancellation means stale, not found, I/O error or a
					// silent loader failure; the status extra tells which.
					if (playlist == null) {
						// Failed
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
						return;
					} 

					// Success
					if (playlist != null) {
						// keep new playlist in service
						loadedPlaylist = playlist;
						// and broadcast it
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
						broadcastManager.sendBroadcast(broadcast);
					}

				} else {
					// A missing or empty filename is reported as a loading error without trying to
					// read a file.
					setStatus(ExpandStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {

				// EXPANDING is recorded before checking loadedPlaylist, so an empty service still
				// passes through it on the way to ERROR_EXPANDING.
				setStatus(ExpandStatus.EXPANDING);

				Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					Playlist playlistExpanded = null;

					String playlistId = playlist.playlistId;
					// All four resource ids must be supplied, because the default 0 names no
					// resource and getStringArray would throw Resources.NotFoundException.
					int fileNamesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filepath = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveRequested = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Example: a null path with save requested gives save = true, since
					// "".equals(null) is false, and savePlaylist then reports ERROR_SAVING.
					boolean save = ("".equals(filepath)) ? false : saveRequested;

					if (cancelled) {
						setStatus(ExpandStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.playlistId);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.title);
							if (playlistExpander != null) {
								// The expander copies the playback settings and position from the
								// loaded playlist so the expanded copy keeps them.
								playlistExpander.shuffleMode = playlist.shuffleMode;
								playlistExpander.autoPlay = playlist.autoPlay;
								playlistExpander.repeatMode = playlist.repeatMode;
								playlistExpander.currentTrackIndex = playlist.currentTrackIndex;
								// read the parallel track arrays from resources
								String[] fileNames = res.getStringArray(fileNamesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								playlistExpanded = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}

					// A cancel may arrive while tracks are being added, so it is checked again
					// after addTracks returns.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(ExpandStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (playlistExpanded != null) {
						setStatus(ExpandStatus.EXPANDED);

						// AudioService receives the pre-expansion playlist object; loadedPlaylist
						// is replaced by the expanded one only after this call.
						AudioService.onPlaylistExpanded(playlist);
						if (playlistExpanded != null) {
							playlist = playlistExpanded;

							// Broadcast that the playlist has been expanded
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// keep expanded playlist in service
							loadedPlaylist = playlist;
							// and broadcast its id
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							broadcastManager.sendBroadcast(broadcast);
						}

						// The save runs after the expanded broadcast, and it moves the status from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, filepath);
						}

					} else {
						setStatus(ExpandStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {
					// No playlist has been loaded, so there is neither a file nor a playlist id to
					// report.
					setStatus(ExpandStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(ExpandStatus.SAVING);
				// If no playlist is loaded or no filename was given, savePlaylist records
				// ERROR_SAVING and broadcasts the error.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service triggers onDestroy, which cancels any loader or expander
				// that is still running or pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
