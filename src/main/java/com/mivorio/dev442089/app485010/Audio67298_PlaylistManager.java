/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a saved playlist and checks its
 * age, EXPAND builds a larger playlist from string-array resources, and SAVE writes the current
 * playlist to a file. Each outcome goes out as a local broadcast whose action is built from
 * getActionPrefix(). Each status change is also written to SharedPreferences, so the static is*
 * queries can read it from any context. The static currentPlaylist is shared with callers and
 * replaced after a successful load or expand. CANCEL is acted on in onStartCommand on the main
 * thread, through the volatile fields that the worker checks.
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

public class Audio67298_PlaylistManager extends IntentService
{
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Holds the last value passed to setStatus; the broadcasts read it for their STATUS extra, and
	 * onDestroy reads it on the main thread.
	 */
	private volatile ExpandStatus status = ExpandStatus.UNKNOWN;
	/**
	 * Kept as a field so onStartCommand and onDestroy, which run on the main thread, can mark an
	 * in-progress read or write as cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL in onStartCommand; onHandleIntent checks it after a load and before an expand.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Shared by every caller through getCurrentPlaylist and setCurrentPlaylist; successful LOAD
	 * and EXPAND intents overwrite it.
	 */
	private static Playlist currentPlaylist;

	public static String getActionPrefix()
	{
		// Both the request actions ("action.LOAD", "action.EXPAND" and so on) and the broadcast
		// actions ("broadcast.ERROR" and so on) are appended to this string.
		return "com.mivorio.dev442089.app485010.Audio67298.PlaylistManager.";
	}

	/**
	 * Reads the persisted status, so callers get an answer even when the service is not running.
	 * The stored string must be a ExpandStatus name, or valueOf throws.
	 */
	static ExpandStatus getStatus(ContextWrapper context)
	{
		ExpandStatus status = ExpandStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev442089.app485010.Audio67298.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				status = ExpandStatus.valueOf(prefs.getString("STATUS", ExpandStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * The max age of 0 turns off the age check in loadPlaylist, which tests only when maxAgeMillis
	 * > 0, so a saved file of any age loads.
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		Intent intent = new Intent(Audio67298_PlaylistManager.getActionPrefix() + "action.LOAD", null, ctx, Audio67298_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == ExpandStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		ExpandStatus status = getStatus(context);
		return (status == ExpandStatus.LOADING || status == ExpandStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		ExpandStatus status = getStatus(context);
		return (status == ExpandStatus.SAVING || status == ExpandStatus.EXPANDING);
	}

	public Audio67298_PlaylistManager()
	{
		super(Audio67298_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Every broadcast goes through this instance, so it must exist before onHandleIntent runs;
		// IntentService calls onCreate first.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				// loadPlaylist later replaces LOADING with FRESH, STALE, NOT_FOUND or
				// ERROR_LOADING, but leaves it as is when the loader reports cancelled or failed
				// without throwing.
				setStatus(ExpandStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is one day.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after the read, so a CANCEL that arrives during the read drops even
					// a playlist that loaded.
					if (this.cancelled || (loader != null && loader.isCancelled()) || (expander !=  null && expander.isCancelled()))
					{
						setStatus(ExpandStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// A null result covers a stale file, a missing file, an I/O error and a
						// cancelled or failed loader; the STATUS extra tells receivers which case
						// it was.
						if (playlist == null)
						{
							Intent msgIntent = new Intent();
							msgIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
							msgIntent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.STATUS", status.name());
							msgIntent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(msgIntent);
						}
						else
						{
							if (playlist != null)
							{
								Intent msgIntent = new Intent();
								msgIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before sending, so a receiver that calls
								// getCurrentPlaylist sees the new playlist.
								currentPlaylist = playlist;
								msgIntent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.FILENAME", filename);
								msgIntent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
								broadcastManager.sendBroadcast(msgIntent);
							}
						}
					}
				}
				else
				{
					// A missing or empty filename never reaches the loader.
					setStatus(ExpandStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(ExpandStatus.EXPANDING);
				Playlist playlist = null;
				// Read once, so the rest of this branch works on one playlist even if another
				// thread calls setCurrentPlaylist.
				Playlist existingPlaylist = currentPlaylist;
				if (existingPlaylist != null)
				{
					String playlistId = existingPlaylist.playlistId;
					// The sender must supply all four resource IDs; 0, the default, is not a valid
					// resource ID for getStringArray.
					int filesResId = intent.getIntExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResId = intent.getIntExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.FILENAME");
					// A null filename passes this test because "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename) == false && intent.getBooleanExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// A CANCEL that arrived before expanding starts returns at once, without
					// building anything.
					if (this.cancelled)
					{
						setStatus(ExpandStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylist.playlistId);
						return;
					}
					else if (existingPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Stored in the field before addTracks runs, so a CANCEL during the
							// build can reach this expander.
							expander = new Playlist.PlaylistExpander(existingPlaylist.playlistId, existingPlaylist.title);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// carry the playback settings of the existing playlist over to the expanded one
								expander.repeatMode = existingPlaylist.repeatMode;
								expander.currentTrackIndex = existingPlaylist.currentTrackIndex;
								expander.shuffleMode = existingPlaylist.shuffleMode;
								expander.currentPosition = existingPlaylist.currentPosition;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
					// Cancellation during addTracks is checked here, so a partly built playlist is
					// dropped.
					if (expander != null && expander.isCancelled())
					{
						setStatus(ExpandStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (playlist != null)
						{
							setStatus(ExpandStatus.EXPANDED);
							
							AudioService.onPlaylistExpanded(existingPlaylist);
							
							if (playlist != null)
							{
								Intent msgIntent = new Intent();
								msgIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								msgIntent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
								broadcastManager.sendBroadcast(msgIntent);
							}
							// Saving comes after the EXPANDED broadcast and moves the persisted
							// status on to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
							{
								savePlaylist(playlist, filename);
							}
						}
						else
						{
							setStatus(ExpandStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					// With no current playlist there is nothing to expand, so no filename or
					// playlist ID goes into the error broadcast.
					setStatus(ExpandStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				setStatus(ExpandStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.FILENAME");
				// If currentPlaylist is null, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL
			// reaches an intent already inside onHandleIntent; super still queues the CANCEL
			// intent, and onHandleIntent does nothing with it.
			if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				this.cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stopping leads to onDestroy, which also cancels a loader or expander that is
				// still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A loader in use while SAVING is left alone, so a file write is not marked cancelled
		// partway through; the expander is cancelled either way.
		if (status != ExpandStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before the read, so the time the read takes does not count toward the
				// file's age.
				long currentTime = System.currentTimeMillis();
				this.loader.readFile(this, filename);
				// Skips reading when cancelled or failed; the caller then sees null.
				if (loader.isCancelled() == false && loader.hasFailed() == false)
				{
					long loadedTime = loader.savedTimeMillis;

					boolean isFresh = true;
					long ageInMillis = (currentTime - loadedTime);
					// With the one-day default (86,400,000 ms), a file saved 25 hours earlier has
					// an age of 90,000,000 ms and is STALE; a negative age, from a save time later
					// than now, is also STALE.
					if (maxAgeMillis > 0 && (ageInMillis < 0 || ageInMillis > maxAgeMillis))
					{
						isFresh = false;
					}
					if (isFresh)
					{
						playlist = this.loader.createPlaylist(this);
						
						setStatus(ExpandStatus.FRESH);
						
						// AudioService is told about the playlist before onHandleIntent sends
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(ExpandStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException ex)
			{
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of it.
				setStatus(ExpandStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(ExpandStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * The field and the preference are both updated, so the broadcasts and getStatus see the same
	 * value.
	 */
	private void setStatus(ExpandStatus newStatus)
	{
		this.status = newStatus;
		saveStatusPref("STATUS", newStatus);
	}

	private void saveStatusPref(String name, ExpandStatus status)
	{
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev442089.app485010.Audio67298.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(name, status.name());
				// commit writes synchronously, so getStatus in any context reads the new value as
				// soon as this returns.
				editor.commit();
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING
		// below.
		if (playlist != null && filename != null && "".equals(filename) == false)
		{
			setStatus(ExpandStatus.SAVING);
			
			// Replaces any loader kept from LOAD; because status is now SAVING, onDestroy does not
			// cancel this one.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.writeFile(this, filename);
				
				setStatus(ExpandStatus.SAVED);
				broadcastSaved(filename);
				// Returning here keeps success from falling through to the error broadcast below.
				return;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		setStatus(ExpandStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The STATUS extra is read from the field when the broadcast is sent, so callers set the
	 * status before calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent msgIntent = new Intent();
		msgIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		msgIntent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			msgIntent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			msgIntent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(msgIntent);
	}

	private void broadcastSaved(String filename)
	{
		Intent msgIntent = new Intent();
		msgIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		msgIntent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(msgIntent);
	}
	
}
