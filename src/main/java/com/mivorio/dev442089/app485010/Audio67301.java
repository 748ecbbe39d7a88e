/*
 * A playlist screen that lists audio tracks in a RecyclerView above a control bar and drives two
 * bound services: AudioService for playback and AudioCacheService for downloaded copies. onCreate
 * either builds the playlist directly from resource arrays or asks Audio67301_PlaylistManager to
 * load or expand it. In the second case PlaylistManagerReceiver later installs the result,
 * reconciles it with the service's playlist and redraws the list. onStart binds both services and
 * registers three local receivers, and onStop saves, unbinds and unregisters them, so service
 * references are only dependable between those two calls. Playback progress reaches the controls
 * through AudioServiceReceiver broadcasts, a one-second poll and a label that blinks while paused,
 * and CacheSyncTask reconciles per-row cache states off the UI thread. Row context menus carry the
 * ringtone, share, track-info and cache actions, and a ringtone request waiting on a permission is
 * remembered as a pending sound type and track index.
 */
package com.mivorio.dev442089.app485010;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio67301 extends MivorioActivity implements View.OnClickListener, ListAdapter.OnRowClickListener, ListAdapter.OnRowContextMenuListener {
    /**
     * Name of the stored playlist file sent with every LOAD, SAVE and EXPAND request and used for
     * the PendingIntent load in the download-and-play action. All of these must use the same name
     * to refer to one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio67301_playlist.json";
    /**
     * File prefix given to both PlaylistExpander instances built here, one in expandPlaylist and
     * one in the non-expandable branch of onCreate, so both describe the playlist under the same
     * key.
     */
    private static final String PLAYLIST_KEY = "Audio67301/playlist_5";
    /**
     * The track-info helper classes pass the literals 2 and 3 to showDialog and removeDialog,
     * so these ids must keep those values.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing.
     * updatePlayerUi compares it with the no_track string to decide whether to overwrite the
     * title, and it is saved and restored so the title survives recreation.
     */
    private String statusText;
    /**
     * The trackInfo* strings are the values the track-info dialog shows. showTrackInfo and the
     * helper handlers fill them, onPrepareDialog reads them, and onSaveInstanceState and onCreate
     * carry them across recreation under matching keys.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView. It is captured in onSaveInstanceState, reapplied
     * by a posted scrollTo in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched. Context menu group 6 sets it before showing the
     * progress dialog, and onPrepareDialog reads it to start the loader. It is saved as
     * "GettingTrackInfo", so a fetch that was running restarts after recreation. It is cleared
     * when a fetch ends or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Running detail loader, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    InfoLoader trackInfoTask;
    /**
     * Uri compared by isNewHtml; a live stream whose uri equals it skips the network loader and
     * shows empty info at once. Because the field is volatile, a write from any thread is visible
     * to reads on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays must be expanded by the playlist manager. It decides whether
     * onStop saves the playlist and whether onRestart reloads or re-expands it, and it is carried
     * across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the service and the playlist exist. The connection
     * callback and refreshList each clear it when they act on it, so it fires at most once.
     */
    private boolean autoPlayFirst;
    /**
     * Rotation of the default display, recorded near the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Set true when the activity hands over state for a configuration change, and false in
     * onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose expanded action view serves as a progress indicator. It is null
     * before the options menu is built and when the refresh entry has been removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation that was requested before the menu existed. onCreateOptionsMenu
     * starts the animation once refreshItem is found. The value is saved and restored.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh menu entry is kept. It is set true whenever the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is up. Its OK and cancel handlers clear it. onCreate uses
     * it to ask for a playlist load with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It is replaced when the service holds an equal playlist (the
     * service's instance is adopted) and when the playlist manager delivers a loaded or expanded
     * one.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingRequest activeBinder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int appTitleId = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and row index of a ringtone request that is
     * waiting on a permission. Both are -1 when nothing waits. They are kept in fields because the
     * permission and settings callbacks receive only a request code.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A single Toast reused by showToast, so quick mode changes replace the shown message instead
     * of queueing new ones.
     */
    private Toast toast = null;
    /**
     * Starting tints used until applyToolbarTheme runs at the end of onCreate. accentColor marks
     * controls and active modes, and iconColor marks inactive mode indicators.
     */
    private int accentColor = -0x20000001;
    private int iconColor = -0x20000001;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * audioBinding is set when bindService is called, and audioBound is set when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
     * a bind still in flight is also released.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    private AudioService audioService;
    /**
     * Holds the boolean bindService returned, so it is already true once the system accepts the
     * bind; the connection callback sets it again on arrival.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private int toolbarColor;
    /**
     * Switches for the context menu entries and the share action; all start true, and nothing
     * shown changes them.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Phase of the blinking time label: when true, the next blinker tick shows the label,
     * otherwise it hides it.
     */
    private boolean blinkState = false;
    /**
     * Current CacheSyncTask. syncCache replaces it and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Created with the activity on the UI thread, so runnables posted to it from loader callbacks
     * run there.
     */
    private final Handler handler = new Handler();
    private static boolean defaultEnabled = true;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever of
     * the connection callback and refreshList first sees both the service and the playlist plays
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Layout inflated for the track-info dialog in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Shared theme checker used by isParentReachable.
     */
    private static MivorioActivity.ThemeHelper parentChecker = new MivorioActivity.ThemeHelper();


    /**
     * On connect, the service is stored, the controls are refreshed, and the blink resumes if this
     * playlist is paused. The two playlists are then reconciled: a missing or empty service
     * playlist receives the screen's, and an equal one replaces the screen's, so both sides work
     * on one object and the adapter points at it. A pending auto-play runs only after that,
     * because playTrack needs the service and the shared playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder carries a reference to the service; the null checks that follow cover a
            // reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;
            updatePlayerUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Reconciling needs both sides. If the playlist is still loading,
            // PlaylistManagerReceiver performs the hand-off when it arrives.
            if (!(playlist == null || audioService == null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                } else if (playlist.equalsPlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((ListAdapter) adapter).setPlaylist(servicePlaylist);
                    }
                }
                // A specific row from the intent takes precedence over auto-playing track 0, and
                // both flags are cleared so neither fires again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The indicators read the stored preferences first, so they show the saved modes even
            // when the service's values differ.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            audioBound = false;
        }
    };


    /**
     * On connect, the cache service is stored and mergeAndDelete is called with a shared cache
     * file name before setCurrent selects this screen's own file. A sync pass then starts so the
     * rows show cache states as soon as the service is available.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.mergeAndDelete("audio_cache.dat");
            cacheService.setCurrent("Audio67301_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            activeBinder = null;
        }
    };


    // Toggles the current time label to make it blink while playback is paused.
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Polls the service once a second and reschedules itself on the seek bar only while the
     * service reports playing, so it stops by itself on pause or stop. updatePlayerUi starts it
     * again, and a Playing broadcast reaches it through updatePlayerUi. A position of -1 is handed
     * to the seek bar, which clamps it into its 0..max range, and the label shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the text shared for one item. Example: title "Song", album "LP", artist "Band" and no
     * year give "Song (LP, Band)"; for a streamable item the uri is then appended after a space.
     * With no title the uri alone is used, and with neither the inner text is empty. The result is
     * always formatted through the listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        boolean hasArtist;
        String str = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                // Only the parts that are present go in the parentheses, in the order album,
                // artist, year, joined by ", "; with none of them no parentheses are added.
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // Streamable items carry their address so the recipient can open the stream. This
                // step is reached only when a title exists.
                if (audioItem.isStreamable()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
                str = title;
            } else {
                title = audioItem.uri;
                if (title != null && title.length() > 0) {
                    str = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, str);
    }

    /**
     * Second step of a ringtone-type request; the write-settings step, when needed, comes first.
     * The pending pair is stored before anything else because onRequestPermissionsResult receives
     * only the request code and reads the row from pendingTrackIndex. Without storage permission
     * the code shows a rationale dialog when the system asks for one, otherwise it requests the
     * permission directly with the sound type as request code. With the permission already held,
     * the sound is applied at once.
     */
    private void requestRingtonePermission(final int soundType, final int trackIndex) {
        pendingRequestCode = soundType;
        pendingTrackIndex = trackIndex;
        // A result of 0 is PackageManager.PERMISSION_GRANTED, so this branch runs only when the
        // permission is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            // Every outcome other than positive, including cancel, clears the
                            // pending pair so a stale request cannot be applied later.
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending code stored above is used as the request code, so
                                // onRequestPermissionsResult can map it back to a sound type.
                                ActivityCompat.requestPermissions(Audio67301.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            }
        } else {
            // Sound type 3 is passed on as 4, the value getSoundTypeName accepts for the alarm
            // sound; 1 and 2 pass through unchanged. Any other value does nothing here.
            switch (soundType) {
                case 1:
                    setItemAsSound(trackIndex, 1);
                    break;
                case 2:
                    setItemAsSound(trackIndex, 2);
                    break;
                case 3:
                    setItemAsSound(trackIndex, 4);
                    break;
            }
            // No permission callback follows on this path, so the pair is cleared here.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Starts the playlist manager's LOAD action for the stored file, with j as the maximum age in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the second one leads to expandPlaylist.
     */
    private void loadPlaylist(long j) {
        Intent intent = new Intent("com.mivorio.dev442089.app485010.Audio67301.PlaylistManager.action.LOAD", null, this, Audio67301_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.MAX_AGE_MILLISECS", j);
        startService(intent);
    }

    /**
     * The track-info helpers end a fetch with the steps showTrackInfo takes inline: the loader and
     * the item are dropped, and the dialog starts scrolled to the top.
     */
    void clearPreviousDetailsTask() {
        trackInfoTask = null;
    }

    void clearTrackInfoItem() {
        trackInfoItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the loader and item at once, then posts the dialog work to the handler so it runs on
     * the UI thread whatever thread the caller is on. The posted step removes the progress dialog,
     * sets the title and an optional status block, clears artist, album and year so those rows are
     * hidden, resets the scroll and shows the info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String str = "";
                    // ShoutcastInfo.empty() is compared by reference, so only that exact object
                    // counts as "no info" and leads to the plain title.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a stream title, the dialog title becomes the item title, a blank
                        // line and the stream title; otherwise it is the item title alone.
                        trackInfoTitle = shoutcastInfo.getStreamTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getStreamTitle() : audioItem.title;
                        // Five lines separated by the platform line separator: online or offline
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate.
                        str = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)) + lineSeparator + getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners)) + lineSeparator + getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners)) + lineSeparator + getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate));
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = str;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the screen's playlist and to the service's playlist, then updates the
     * indicator, stores the mode and shows the optional message. Turning shuffle on reshuffles the
     * screen's playlist and redraws the list. The service's playlist is shuffled only when
     * containsItemsOf reports that it does not hold the screen's items, or when the screen has no
     * playlist. Turning shuffle off changes only the mode field and leaves the order as it is.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String str) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.containsItemsOf(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored under "PLAYLIST_MODE", the key getShuffleMode reads first, so this stored
                // value decides the mode from now on.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent. SEQUENTIAL sets the shuffle
     * icon and tints it with iconColor through the shared setColorFilter after the switch. The
     * default branch does both itself and returns.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int i = iconColor;
            switch (shuffleMode) {
                case SHUFFLE:
                    i = accentColor;
                    break;
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(i, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on the screen's playlist, updates the indicator, stores it
     * under "REPEAT_MODE" (the key getRepeatMode reads first) and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String str) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * OFF shows the plain repeat icon in iconColor, ONE_TRACK the repeat-one icon in the accent,
     * and ALL_TRACKS the plain icon in the accent. The final setColorFilter replaces any filter
     * set inside the switch, so the colorPrimary filter in ALL_TRACKS ends up as the accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int i;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    i = iconColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    i = accentColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    i = accentColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(i, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both buttons get the same listener, which tells them apart by its which argument. The cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String str, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(str).setPositiveButton(android.R.string.yes, onClickListener).setNegativeButton(android.R.string.no, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and only when the
     * service's playlist equals this screen's, so playback of another playlist leaves play showing
     * here. The buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if (playing && isPlayingThisPlaylist()) {
            showPause = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a connected cache service, a non-empty path, and an existing file at the
     * location the service maps that path to.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachedFilePath(path)).exists();
    }

    /**
     * A null uri counts as not new. Any other uri is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !(uri.equals(lastBadHtml));
    }

    /**
     * First step for setting a sound on API 23 and later. The pending pair is stored, then a
     * confirm dialog is shown. Yes opens the system write-settings screen for this package with
     * request code 50, and onActivityResult resumes with the storage permission step. No or cancel
     * drops the request.
     */
    private void requestWriteSettingsPermission(final int soundType, final int trackIndex) {
        pendingRequestCode = soundType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                Intent intent;
                switch (i) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev442089.app485010"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the playlist loaded from storage to the audio service, keeping the track it is on.
    private void syncServicePlaylist(Playlist loaded) {
        // Nothing happens without a service or a loaded playlist. If the service has no playlist,
        // the loaded one is handed over directly. If the service's playlist does not match the
        // screen's current one per equalsObject and is not equal in content to the loaded one, the
        // method returns without handing anything over. If it is equal, the current track is
        // carried over. Example: if the service's index 3 still holds its current item, the loaded
        // playlist is set to 3; if not, the item's position in the loaded list is looked up first
        // by item and then by uri, and it is applied only when valid.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.equalsObject(playlist)) {
                    if (!servicePlaylist.equalsPlaylist(loaded)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loaded.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (loaded.isValidIndex(currentIndex)) {
                        loaded.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied so the loaded playlist reports the same state as
                // the one it replaces in the service.
                loaded.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null text is ignored. The reused Toast is created once with empty text, and setText
     * then swaps the message in.
     */
    private void showToast(String str) {
        if (str != null && str.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(str);
                toast.show();
            }
        }
    }

    /**
     * requestedAccent -1 means no accent was supplied. In that case the accent comes from the
     * primary color of the toolbar theme when that attribute resolves, and otherwise keeps its
     * previous value. iconColor starts equal to the accent and is replaced by the theme's inactive
     * variant when a toolbar theme exists. The colors are then applied to every control present in
     * the layout.
     */
    private void applyToolbarTheme(int requestedAccent) {
        if (requestedAccent == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = requestedAccent;
        }
        iconColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * The checks run in order: storage mounted, a playlist exists, the row is valid, the item is
     * not a live stream, and for type 1 only, the device has telephony. Passing all of them starts
     * SetRingtoneService with the item, the playlist's folder and the type, and the outcome comes
     * back as a local broadcast. Each failed check shows its own long toast.
     */
    private void setItemAsSound(int position, int type) {
        if (isStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (audioItem.source.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                } else if (hasPhoneService() || type != 1) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev442089.app485010.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev442089.app485010.SetRingtoneService.AUDIO_FOLDER", playlist.filesDirectoryPath);
                    intent.putExtra("com.mivorio.dev442089.app485010.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use and cached; text is dropped silently when the layout
     * lacks it.
     */
    private void setTotalTime(String str) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(str);
        }
    }

    private void setCurrentTime(String str) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(str);
        }
    }

    /**
     * Sets the screen's current index, then takes the item from the adapter, so trackIndex is a
     * list position. With an item and a service, it hands the playlist to the service and starts
     * the play action with the index. The cached title view is dropped so the next setTrackTitle
     * looks it up again. Without a service or an item, only the playlist's current index changes.
     */
    private void playTrack(int trackIndex) {
        AudioItem audioItem = null;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = ((ListAdapter) adapter).getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnLoad(false);
            // An explicit intent to the service's own class, using the play action string the
            // service supplies.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev442089.app485010.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!audioBound) {
                audioBinding = true;
                // Flag 1 is Context.BIND_AUTO_CREATE. The same play intent is used for binding,
                // and the connection callback then refreshes the controls; when already bound they
                // are refreshed at once.
                bindService(intent, audioConnection, 1);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only 1, 2 and 4; any other value throws, so callers must map the menu's sound type 3
     * to 4 before calling.
     */
    private String getSoundTypeName(int i) {
        switch (i) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + i);
        }
    }

    /**
     * statusText is updated before the view lookup, so saved state and the no-track comparisons
     * see the text even when the view is absent.
     */
    private void setTrackTitle(String str) {
        statusText = str;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(str);
        }
    }

    /**
     * Builds a fresh playlist from an expander set up with this screen's prefix, modes and owner
     * class, and publishes it through the manager's static holder. It then starts the EXPAND
     * action with the four resource array ids, the file name and save-after-expanding. The refresh
     * animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev442089.app485010.Audio67301.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio67301_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.filePrefix = PLAYLIST_KEY;
        playlistExpander.loadType = Playlist.LoadType.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio67301_PlaylistManager.setLoadedPlaylist(playlistExpander.getPlaylist());
        intent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.FILES_RES_ID", R.array.Audio67301_track_files);
        intent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio67301_track_titles);
        intent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio67301_track_descriptions);
        intent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio67301_track_types);
        intent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The adapter is created on the first call and reused afterwards. A pending auto-play starts
     * only while the service is stopped, or paused on a different playlist, so a playing track is
     * never interrupted. It is cleared either way so it runs at most once.
     */
    private void refreshList() {
        // The adapter receives the activity as context and as both row listeners. Later calls only
        // swap its playlist, so scroll and row views are kept.
        ListAdapter listAdapter;
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new ListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio67301));
            } else {
                listAdapter = (ListAdapter) recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }
            // The saved scroll position is restored and a cache pass starts each time the list is
            // refreshed with a new playlist.
            restoreListPosition();
            syncCache();
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    // samePlaylist is content equality. A paused service on an equal playlist
                    // counts as a user's paused session and is left alone.
                    boolean samePlaylist = playlist.equalsPlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    boolean samePlaylist = playlist.equalsPlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }
    }

    /**
     * A named preferences file opened with mode 0 (MODE_PRIVATE). It holds the shuffle and repeat
     * modes and is separate from the activity-local file that getPreferences uses for the list
     * position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev442089.app485010.AudioActivity", 0);
    }

    /**
     * The stored preference wins. loadRepeatMode supplies OFF when the key is missing, so the
     * fallback to the playlist, the service or OFF applies only when getPrefs returns null.
     * Example: with nothing saved the result is OFF even if the playlist holds ALL_TRACKS.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored value (SEQUENTIAL when unset) decides, and the other
     * sources are reached only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Reads the row saved by saveListPosition from the activity's own preferences; with none saved
     * it scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int i = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }
    }

    /**
     * Saves the first fully visible row, falling back to 0 when there is none, for example with an
     * empty list or a row taller than the screen. With a playlist, its playback state name and
     * current index are stored too. Without a layout manager nothing is saved.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Content equality only: it is true while the service holds an equal playlist, even when that
     * playlist is stopped or paused.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.equalsPlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings permission was granted at install time, so there is no
     * runtime check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE. A missing TelephonyManager counts as
     * having a phone.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        if (telephonyManager != null && telephonyManager.getPhoneType() == 0) {
            hasPhone = false;
        }
        return hasPhone;
    }

    /**
     * "mounted" is Environment.MEDIA_MOUNTED, so read-only or absent storage fails the check.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request in progressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean waitForMenu = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            waitForMenu = false;
        }
        progressWhenReady = waitForMenu;
    }

    /**
     * Collapses the action view when present and clears any deferred request, so a later menu
     * build does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * The seek bar is looked up on every call because onStop clears it. If there is no service or
     * the service is on another playlist, the controls are reset to an idle state and the list is
     * redrawn. Otherwise the bar is enabled. If the service is prepared, it takes the duration as
     * its maximum, the current position and both time labels, and the one-second poll starts while
     * playing. The seek listener is installed anew on each call.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The now-playing text replaces the title only when nothing useful is set, so a
                // title already set by a broadcast stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                String format;
                if (position != -1) {
                    seekBar.setProgress(position);
                    format = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(0);
                    format = "0:00";
                }
                setCurrentTime(format);
                position = audioService.getDuration();
                if (position != -1) {
                    format = TimeFormat.format(position);
                } else {
                    format = "0:00";
                }
                setTotalTime(format);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act here; the poller's and broadcasts' setProgress calls
                    // arrive with fromUser false. The service seeks only for this screen's
                    // playlist, but the label follows the drag either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the screen's playlist through the manager's static holder, then starts the SAVE action
     * for the same file. The receiver takes no action on the PLAYLIST_SAVED reply.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev442089.app485010.Audio67301.PlaylistManager.action.SAVE", null, this, Audio67301_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio67301_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Runs CacheSyncTask once the cache service is connected and the playlist is shown; a pass
     * still running is replaced.
     */
    private void syncCache() {
        if (cacheService != null && playlist != null) {
            if (cacheTask != null) {
                // The previous pass is cancelled so only the newest pass can redraw the list; a
                // cancelled pass skips its redraw.
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * The label is forced visible when stopping, so a blink that stopped in its hidden phase does
     * not leave the time hidden. Nothing happens until the label has been looked up.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onRowClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses its group id as the action and its item id as the row index;
     * onContextItemSelected dispatches on the group and reads the row from the item id. The
     * track-info entry (group 6) is added only when the row has an item, and the ringtone entry
     * only on devices with telephony.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu contextMenu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasPhoneService()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio67301_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True only when the theme checker matches "material".
     */
    @Override
    protected boolean isParentReachable() {
        if (parentChecker.matchesTheme(this, "material")) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If writing is
     * now allowed and a request is pending, the flow continues with the storage permission step;
     * otherwise the pending request is dropped. Every result is also passed to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (!(pendingRequestCode == -1 || pendingTrackIndex == -1)) {
                        requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF with a toast for each; shuffle toggles
     * between its two modes. Next and previous send service actions when the service holds this
     * playlist. Otherwise they only move the screen's current index and redraw, and without a
     * playlist they show an error. Stop, pause and play need a connected service and otherwise do
     * nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            switch (view.getId()) {
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    return;
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    } else if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Play resumes at the screen's current index, or index 0 when there is no
                        // playlist, after the playlist is handed to the service.
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev442089.app485010.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev442089.app485010.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Item id -1 means no row and goes to the base class. Groups 1–3 first pass the write-settings
     * step when it is needed and then the storage permission step. 4 shares, 6 fetches info, 11
     * downloads and then plays, 12 downloads, 13 cancels a download, 14 and 15 play, 16 pauses, 17
     * stops, 18 rewinds and 19 deletes the cached copy. Unknown groups go to the base class, and
     * every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        AudioItem itemAt;
        Intent serviceIntent;
        switch (menuItem.getGroupId()) {
            case 1:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        // Sound types 1, 2 and 3 become both the pending code and the permission
                        // request code; the 3 → 4 mapping happens only when the sound is set.
                        requestRingtonePermission(1, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(3, itemId);
                }
                break;
            case 4:
                if (showShareOption) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        itemAt = playlist.getItem(itemId);
                        if (itemAt != null) {
                            String shareText = describeTrack(itemAt);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, new Object[]{AppInfoUtils.getAppTitle(this, appTitleId)});
                            }
                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem itemAt2 = playlist.getItem(itemId);
                    if (itemAt2 != null) {
                        trackInfoItem = itemAt2;
                        // showDialog leads to onPrepareDialog, which starts the loader for
                        // trackInfoItem.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    itemAt = playlist.getItem(itemId);
                    if (itemAt != null && itemAt.isDownloadable() && !itemAt.source.isLiveStream()) {
                        // Two fresh request codes from IdGenerator are used, one for the play
                        // PendingIntent and one for the load PendingIntent. PendingIntents with
                        // the same request code and an equal intent are shared, so the distinct
                        // codes keep each download's intents from replacing one another.
                        int next = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String str = itemAt.title;
                        // The play intent carries the row, the playlist id, the manager prefix, an
                        // optional title and a PendingIntent that reloads the stored playlist, so
                        // the play can be started after the download.
                        Intent intent = new Intent("com.mivorio.dev442089.app485010.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev442089.app485010.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.mivorio.dev442089.app485010.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev442089.app485010.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                        }
                        intent.putExtra("com.mivorio.dev442089.app485010.extra.PLAYLIST_MANAGER_PREFIX", Audio67301_PlaylistManager.getPackagePrefix());
                        if (str != null && !str.isEmpty()) {
                            intent.putExtra("com.mivorio.dev442089.app485010.extra.TITLE", str);
                        }
                        Intent createLoadIntent = Audio67301_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        intent.putExtra("com.mivorio.dev442089.app485010.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), createLoadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, next, intent, 0);
                        if (playIntent != null) {
                            // With a bound cache service the download is queued directly.
                            // Otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
                            // PendingIntent to the service.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(itemAt.uri, false, true, playIntent);
                            } else {
                                serviceIntent = new Intent("com.mivorio.dev442089.app485010.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev442089.app485010.extra.FROM_URI", itemAt.uri);
                                serviceIntent.putExtra("com.mivorio.dev442089.app485010.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev442089.app485010.extra.AUTOPLAY_INTENT", playIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    itemAt = playlist.getItem(itemId);
                    if (itemAt != null && itemAt.isDownloadable() && !itemAt.source.isLiveStream()) {
                        if (cacheService == null) {
                            serviceIntent = new Intent("com.mivorio.dev442089.app485010.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev442089.app485010.extra.FROM_URI", itemAt.uri);
                            serviceIntent.putExtra("com.mivorio.dev442089.app485010.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            cacheService.download(itemAt.uri);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    itemAt = playlist.getItem(itemId);
                    if (itemAt != null) {
                        cacheService.cancel(itemAt.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only on the row that is current in the service's playlist,
                // and only when that playlist equals the screen's.
                if (audioService != null && playlist != null && playlist.equalsPlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.equalsPlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                if (!(audioService == null || playlist == null)) {
                    boolean changed = false;
                    // For the current row of this playlist the service seeks to 0 and the saved
                    // resume position is reset. For any other row only the resume position is
                    // reset, which needs the cache service. The list is redrawn only when
                    // something changed.
                    if (playlist.equalsPlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setResumePosition(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setResumePosition(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    itemAt = playlist.getItem(itemId);
                    if (itemAt != null) {
                        // Without a bound cache service the delete goes out as an intent with the
                        // row's uri.
                        if (cacheService == null) {
                            serviceIntent = new Intent("com.mivorio.dev442089.app485010.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev442089.app485010.extra.FROM_URI", itemAt.uri);
                            startService(serviceIntent);
                            break;
                        }
                        cacheService.delete(itemAt.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Inflates the control bar, wires the buttons to onClick, sets up the list, restores saved
     * fields and reads the auto-play row. It then chooses the playlist source. If the manager is
     * idle, an expandable playlist is requested from it, and a plain one is built from resources
     * and shown at once. If the manager is busy, its broadcast will deliver the playlist and only
     * the refresh flags and animation are restored. The volume stream, banner, rotation and
     * toolbar colors follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean fetchingTrackInfo;
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio67301_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own id instead of taking one from
            // the stub.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                // 8 is View.GONE.
                viewStub.setVisibility(8);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, which spares RecyclerView a
        // re-measure on each adapter change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appTitleId == -1) {
            appTitleId = AppInfoUtils.getAppTitleId(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here must match those written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null saved item means a fetch was running when the state was saved;
            // onPrepareDialog restarts it when the managed progress dialog is restored.
            fetchingTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            fetchingTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // Starting a new load or build while the manager is already loading or expanding is
        // avoided; its broadcast will deliver the playlist.
        if (!Audio67301_PlaylistManager.isLoadingOrExpanding(this)) {
            Playlist.PlaylistExpander playlistExpander;
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio67301_track_types, R.array.Audio67301_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A max age of 0 instead of a day is sent when the track info dialog was showing
                // or being fetched.
                loadPlaylist((showingTrackInfo || fetchingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.filePrefix = PLAYLIST_KEY;
                Playlist.PlaylistExpander withResources = playlistExpander.withResources(this, R.array.Audio67301_track_files, R.array.Audio67301_track_titles, R.array.Audio67301_track_descriptions, R.array.Audio67301_track_types);
                withResources.loadType = Playlist.LoadType.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.ownerClassName = getClass().getName();
                playlist = withResources.getPlaylist();
                refreshList();
            }
        } else {
            boolean hasResources;
            // On a fresh start the flags are computed from the resources; after recreation the
            // restored values are kept.
            if (savedInstanceState == null) {
                hasResources = Playlist.isExpandable(this, R.array.Audio67301_track_types, R.array.Audio67301_track_files);
                playlistExpandable = hasResources;
                needRefresh = hasResources;
            }
            // An expansion already running keeps its refresh animation visible on the new
            // instance.
            if (Audio67301_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys control playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs are created once per id and reused; onPrepareDialog runs before each
     * showing, and removeDialog discards one so the next showDialog creates it anew. The info
     * dialog's OK button and cancel both clear showingTrackInfo. Cancelling the progress dialog
     * cancels a running loader, drops the item and removes the dialog, and it does so only when a
     * loader exists.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share entry becomes an always-visible action with its icon, or is removed. The refresh
     * entry is kept only when needRefresh is set, and a deferred animation starts now that
     * refreshItem exists. The base class's three-argument variant gets the final say.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        MenuItem findItem;
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                findItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The loader is cancelled and its reference dropped before the activity goes away, and the
     * item and service references are cleared.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat entries need a playlist; without one they fall through to the base class. Shuffle
     * entries leave handled false, so the base class also receives them. Refresh saves the scroll
     * position before expanding. Share prefers the service's now-playing text plus the stream uri,
     * falls back to describing the screen's current item, and finally to the app title.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                String str = "";
                if (audioService == null || !audioService.isPrepared()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        str = describeTrack(playlist.getCurrentItem());
                    }
                } else {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        str = getString(R.string.listening_to, new Object[]{title});
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isStreamable()) {
                        if (str.length() > 0) {
                            str = str + " ";
                        }
                        str = str + audioItem.uri;
                    }
                }
                if (str.length() == 0) {
                    str = getString(R.string.listening_to, new Object[]{AppInfoUtils.getAppTitle(this, appTitleId)});
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", str);
                startActivity(sendIntent);
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * The list position is saved every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retaining = false;
    }

    /**
     * For the info dialog: the title falls back to track_has_no_title, and each of artist, album,
     * year, status and description hides its heading, divider and text when empty and fills them
     * otherwise. The scroll is restored by a post so it runs after layout, and only when a
     * description exists, since an empty description returns first. For the progress dialog: the
     * fetch for trackInfoItem is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        View divider;
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                divider = trackInfoView.findViewById(R.id.artist_line);
                TextView valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoArtist);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoAlbum);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoYear);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoShoutcast);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionDivider != null) {
                    descriptionDivider.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The item is copied to a final local because the loaders and handlers capture it,
            // while the field may be cleared meanwhile.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                // Live streams go to the network loader unless their uri is lastBadHtml, in which
                // case info is shown at once with empty ShoutcastInfo.
                if (audioItem.source.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        ShoutcastInfoLoader shoutcastInfoLoader = new ShoutcastInfoLoader(new TrackInfoHandler(this, audioItem));
                        this.trackInfoTask = shoutcastInfoLoader;
                        shoutcastInfoLoader.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }
                // The file's tags fill the dialog; without tags it shows the item's title and
                // description.
                TrackDetailsListener callback = new Audio67301TrackDetailsHandler(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoLoader infoLoader = new AssetInfoLoader(callback);
                    this.trackInfoTask = infoLoader;
                    try {
                        String str = audioItem.uri;
                        String folder = playlist != null ? playlist.filesDirectoryPath : null;
                        // The asset path is the folder plus the uri. For example, folder "music"
                        // and uri "a.mp3" give "music/a.mp3"; a null or empty folder, as from a
                        // playlist still loading after a rotation, leaves the uri alone. If openFd
                        // throws, the dialog shows the item without its tags.
                        infoLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + str : str)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new NoDetailsHandler(this, audioItem));
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are read by uri.
                TrackInfoLoader trackInfoLoader = new TrackInfoLoader(callback);
                this.trackInfoTask = trackInfoLoader;
                trackInfoLoader.execute(new String[]{audioItem.uri});
                return;
            }
            // No item to fetch, for example after a restore without the saved item, so the
            // progress dialog is removed instead of spinning, and the user is told.
            if (handler != null) {
                handler.post(new ToastOnFailure(this));
            }
        }
    }

    /**
     * Checks the entry of the current shuffle and repeat mode in each submenu, using the same
     * getters as the indicators, before the menu shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem findItem;
        SubMenu subMenu;
        MenuItem findItem2;
        MenuItem findItem3;
        findItem = menu.findItem(R.id.shuffle_mode);
        if (findItem != null) {
            subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                findItem2 = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (findItem2 != null) {
                    findItem2.setChecked(true);
                }
            }
        }
        findItem3 = menu.findItem(R.id.repeat_mode);
        if (findItem3 != null) {
            subMenu = findItem3.getSubMenu();
            if (subMenu != null) {
                int i;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;
                    default:
                        i = R.id.repeat_mode_off;
                        break;
                }
                findItem = subMenu.findItem(i);
                if (findItem != null) {
                    findItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The request code is the sound type from requestRingtonePermission, with 3 mapped
                // to 4 as on the direct path. An empty result array (an interrupted request) is
                // treated as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, 1);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, 2);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, 4);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, including request codes handled by the
        // base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists on return from the background, the manager's status decides:
     * EXPANDED re-expands from resources, SAVED reloads the stored file with a one-day max age,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            ExpandStatus readStatus = Audio67301_PlaylistManager.readStatus(this);
            if (readStatus == ExpandStatus.EXPANDED) {
                expandPlaylist();
            } else if (readStatus == ExpandStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that state is being kept across a configuration change, then defers to the base class.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The item is written only when a fetch is running, so onCreate reads null otherwise. The
     * dialog's scroll is captured only while it is showing, and every other field is written under
     * the key onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the playback mode, binds the audio service through its START action unless a bind
     * exists or is in flight, and binds the cache service. It then registers the three receivers
     * with LocalBroadcastManager, so only broadcasts sent inside this app reach them. Each
     * receiver is created only when null, and onStop nulls them, so each is registered once per
     * start. The controls are shown idle until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlaybackMode(this);
        if (!(audioBound || audioBinding)) {
            audioBinding = true;
            Intent intent = new Intent("com.mivorio.dev442089.app485010.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev442089.app485010.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, 1);
        }
        if (!cacheBound) {
            // bindService returns true when the system will deliver a connection.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, 1);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev442089.app485010.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev442089.app485010.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev442089.app485010.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev442089.app485010.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev442089.app485010.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev442089.app485010.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev442089.app485010.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev442089.app485010.Audio67301.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev442089.app485010.Audio67301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev442089.app485010.Audio67301.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev442089.app485010.Audio67301.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev442089.app485010.Audio67301.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
     * the cache pass, releases both bindings, unregisters and nulls the receivers so onStart
     * registers them again, drops the cached seek bar and title view, and stops the refresh
     * animation.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio67301_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * primaryColor -1 means no swatch color, so the control bar keeps its background. The accent
     * goes to applyToolbarTheme, where -1 again means derive it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(accentColor);
    }

    /**
     * The empty body replaces the base class's handling of this callback.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by syncCache before execute. doInBackground reads this activity's fields on a
         * background thread.
         */
        Audio67301 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // The network settings are read once per pass and apply to every row.
                boolean wifiOnly = NetworkState.isWifiOnly();
                boolean allowCache = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Content equality with the service's playlist decides whether any row can
                    // count as playing.
                    boolean onServicePlaylist = activity.playlist.equalsPlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, no real item is compared. isCurrent
                    // is only ever used along with onServicePlaylist, so no row is marked current.
                    AudioItem playingItem = onServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each row, so a cancelled pass stops early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameItem(playingItem);
                            // Pin and state cleanup applies only to rows the cache service knows;
                            // the current row's playback state below is set whether or not it was
                            // cached.
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cached = activity.cacheService.getItem(uri);
                                // Pin rules: a pinned item is unpinned when the Wi-Fi-only setting
                                // is off or its cached file is gone. A downloaded, unpinned item
                                // is pinned when both hold; otherwise it drops back to NONE.
                                if (cached.pinned) {
                                    if (!(wifiOnly && activity.isCachedFileAvailable(cached.path))) {
                                        activity.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.State.DOWNLOADED) {
                                    if (wifiOnly && activity.isCachedFileAvailable(cached.path)) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.State state = cached.state;
                                // Queued rows are downloaded when downloads are allowed and the
                                // item is a downloadable non-live source. A row still marked
                                // PLAYING or STREAMING that is no longer the service's current
                                // item becomes STOPPED; for example, a row left STREAMING after
                                // the service moved on is set to STOPPED.
                                if (allowCache && state == CacheItem.State.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) && (!onServicePlaylist || !isCurrent)) {
                                    activity.cacheService.setState(uri, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row becomes STREAMING or PLAYING while playing and
                            // PAUSED while paused. In any other service state, such as stopped,
                            // continue leaves it unchanged and changed unset.
                            if (onServicePlaylist && isCurrent) {
                                CacheItem.State newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.State.STREAMING;
                                    } else {
                                        newState = CacheItem.State.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.State.PAUSED;
                                }
                                activity.cacheService.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pin rules run; each continue skips a row that
                    // needs no change, so changed stays false for it.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cached = activity.cacheService.getItem(uri);
                                if (cached.pinned) {
                                    if (wifiOnly && activity.isCachedFileAvailable(cached.path)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(uri, false);
                                } else {
                                    if (cached.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiOnly && activity.isCachedFileAvailable(cached.path)) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.State.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread. The list is redrawn only when the pass changed a state and
            // was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service's playlist equals this screen's. STATE_CHANGED
     * updates the controls for the new state and then redraws the list so row states follow.
     * POSITION_CHANGED moves the seek bar and label, NOW_PLAYING_TEXT_CHANGED sets the title, and
     * ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev442089.app485010.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev442089.app485010.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev442089.app485010.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a null or unknown state name.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        case Playing:
                            // updatePlayerUi also restarts the one-second poll for the new track.
                            updatePlayerUi();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlink();
                            // After a stop the title is cleared, but a no_track title is left as
                            // is.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev442089.app485010.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates need the cached seek bar; before the first updatePlayerUi
                    // they are dropped.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev442089.app485010.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                } else if ("com.mivorio.dev442089.app485010.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev442089.app485010.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Text arriving while the service is stopped and a
                    // real title is shown clears the title instead.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else {
                    "com.mivorio.dev442089.app485010.broadcast.TRACK_CHANGED".equals(action);
                    if ("com.mivorio.dev442089.app485010.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev442089.app485010.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED install the delivered playlist with the stored modes,
     * reconcile it with the service, refresh the list and indicators, and pass it to the service
     * when handToService allows. Loaded also saves it, refreshes the controls and resumes the
     * blink. Expanded stops the refresh animation. PLAYLIST_NOT_LOADED falls back to expanding
     * from resources, and an ERROR with ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev442089.app485010.Audio67301.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean handToService;
                // handToService is worked out before the playlist is replaced, because it compares
                // against the old one. It is true when the service has no playlist or an equal
                // one.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().equalsPlaylist(playlist))) {
                    handToService = false;
                } else {
                    handToService = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio67301_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist, now with the stored modes applied, is written back to
                    // the same file.
                    savePlaylist();
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev442089.app485010.Audio67301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev442089.app485010.Audio67301.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean handToService;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().equalsPlaylist(playlist))) {
                    handToService = false;
                } else {
                    handToService = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio67301_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev442089.app485010.Audio67301.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.mivorio.dev442089.app485010.Audio67301.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // valueOf throws for a status name that is not an ExpandStatus constant.
                        switch (ExpandStatus.valueOf(status)) {
                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev442089.app485010.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev442089.app485010.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
