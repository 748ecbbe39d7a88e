/*
 * Shows an audio playlist in a RecyclerView and drives playback by binding to AudioService and
 * AudioCacheService and sending them action intents. The playlist is built from resource arrays
 * directly or, when expandable, loaded and expanded by Audio67299_PlaylistManager. The manager
 * hands the playlist back through a static shared slot and local broadcasts, which
 * PlaylistManagerReceiver applies. Service state flows back through the bind callbacks and
 * AudioServiceReceiver into the seek bar, time texts, title and play/pause buttons. Shuffle and
 * repeat modes live in shared preferences and are read before any playlist or service value.
 * Binding and receiver registration happen in onStart and are undone in onStop.
 */
package com.mivorio.dev442089.app485010;

import android.Manifest;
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

/**
 * Implements the row click and row context menu callbacks of ListAdapter; refreshList passes this
 * activity as those listeners when it builds the adapter.
 */
public class Audio67299 extends MivorioActivity implements View.OnClickListener,
        ListAdapter.OnRowClickListener, ListAdapter.OnRowContextMenuListener {
    /**
     * Receiver fields are created and registered in onStart only while null, and onStop
     * unregisters them and sets them back to null, so null means "not registered" and a second
     * onStart cannot register twice.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set by cacheConnection once bound. While it is null, the cache actions in
     * onContextItemSelected fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * At most one sync task is tracked: syncCache cancels the previous one before starting
     * another, and onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root view of track info dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset, both only when it is non-null.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info text. It is saved in onSaveInstanceState while the
     * dialog shows, reset to 0 by showTrackInfo, and reapplied by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Track info fields written by showTrackInfo and shown by onPrepareDialog for dialog 2; each
     * one that is null or empty hides its heading, divider and text. All of them survive
     * recreation through the saved-state bundle.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * pendingItem is the item whose info is being fetched while dialog 3 is up, and pendingTask is
     * the loader doing it. showTrackInfo, the dialog's cancel handler, a failed asset open and
     * onDestroy clear them. A non-null pendingItem is saved so a recreated activity knows a fetch
     * was running.
     */
    AudioItem pendingItem;
    InfoLoader pendingTask;
    /**
     * URI compared by isNewHtml: a live stream whose URI equals it skips the metadata fetch and
     * shows empty metadata instead. Declared volatile and saved across recreation.
     */
    volatile String lastBadHtml;

    /**
     * Toolbar background colour from onToolbarSwatchReady, also painted on the controls bar.
     */
    private int toolbarColor;

    /**
     * playlistExpandable selects the manager-service path over the resource-built playlist and
     * gates saving in onStop and reloading in onRestart. autoPlayPending asks refreshList or the
     * player connection to start track 0. configChanging is set by
     * onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean playlistExpandable, autoPlayPending, configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * refreshPending remembers a request to expand the refresh action view made before the menu
     * item exists, and onCreateOptionsMenu replays it. needRefreshAction keeps the refresh item in
     * the menu; when it is false the item is removed.
     */
    private boolean refreshPending, needRefreshAction;

    /**
     * True while track info dialog 2 is meant to be visible. Its OK and cancel handlers reset it,
     * and onCreate uses it to ask the playlist load for a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist. It may be replaced by the service's equal instance on connect, or
     * by the manager's shared playlist on a load or expand broadcast, so other code must not keep
     * an old reference to it.
     */
    private Playlist playlist;

    /**
     * File names handed to the services: PLAYLIST_NAME is the manager's save and load file,
     * CACHE_INDEX is merged by the cache service on connect, and CACHE_STATE is then set as its
     * current file.
     */
    private static final String PLAYLIST_NAME = "Audio67299_playlist.json";
    private static final String CACHE_INDEX = "audio_cache.dat";
    private static final String CACHE_STATE = "Audio67299_cache.dat";

    /**
     * Dropped when the cache service disconnects.
     */
    private PendingRequest pendingCacheRequest;
    private AudioService audioService;
    /**
     * serviceBound is set by the connection callback. serviceBinding marks a bindService call that
     * has been made but not yet answered, so onStart does not bind twice. cacheBound holds the
     * result of bindService for the cache service.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean cacheBound;
    /**
     * Looked up again in updatePlaybackUi and cleared in onStop, so it refers to the current
     * layout's bar.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * statusText is the last text put in the track title, kept even when titleView is missing so
     * it can be saved and restored.
     */
    private TextView titleView;
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;

    int appTitleId = -1;

    /**
     * A sound request (group id RINGTONE, NOTIFICATION_SOUND or ALARM_SOUND) and its row index,
     * held while the write-settings screen or the storage permission prompt is open. -1 in either
     * means nothing is pending, and each path that finishes or abandons the request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * Static, so a single helper instance is shared by all activity instances; isParentReachable
     * uses it.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

    /**
     * Single reused toast, created lazily by showToast.
     */
    private Toast toast = null;

    private static boolean enabled = true;
    /**
     * Color.WHITE is 0xffffffff, so the mask gives 0xdfffffff: white with alpha 0xdf (223 of 255).
     * applyThemeColors overwrites both tints. defaultTint colours the main controls, and
     * activeTint the shuffle and repeat indicators when they are off.
     */
    private int defaultTint = Color.WHITE & 0xdfffffff;
    private int activeTint = Color.WHITE & 0xdfffffff;

    /**
     * Flags gating the context menu entries and the toolbar share item; onContextItemSelected
     * checks them again before acting.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;

    /**
     * Flipped on each run of blinkTask to toggle the current-time text.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so runnables posted to it from loader callbacks run on the thread
     * that built the activity and may touch views.
     */
    private final Handler handler = new Handler();

    /**
     * lastRotation is the display rotation seen in onCreate. autoPlayTrack is the row index from
     * the launching intent's AutoPlayTrack extra, -1 when absent, and is consumed once by the
     * player connection or by refreshList.
     */
    private int lastRotation = -1;
    private int autoPlayTrack = -1;

    /**
     * Keys of the instance-state bundle written by onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY
            = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Preference keys in getAppPrefs; each stores an enum constant's name, which is parsed back
     * with valueOf.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending sound request.
     */
    private final static int REQ_MOD_SETTINGS = 50;

    // Context menu groups / permission request codes for setting sounds.
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 3;

    /**
     * Connection to AudioService. On connect it reads the service from the binder, refreshes the
     * controls, restarts the pause blink, reconciles the two playlists and then runs any pending
     * autoplay request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder; the service object comes from its
            // serviceReference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            // Resumes the blinking time text when the service is paused on this playlist, as the
            // Paused broadcast does.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks receives this playlist without starting playback. If
                // the service already holds an equal playlist, the activity adopts the service's
                // instance so both share current index and state, and the adapter is pointed at
                // it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                } else if (playlist.equalsPlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);

                    ListAdapter adapter = (ListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The intent's track index wins over autoPlayPending. Both are cleared after use
                // so a later reconnect does not replay them. Nothing plays while the playlist is
                // still null.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn from getShuffleMode and getRepeatMode, which read preferences
            // before the playlist or service.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as the player: the cache service object comes from
            // ServiceBinder.serviceReference.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // On each connect the cache service merges CACHE_INDEX, is given CACHE_STATE as its
            // current file, and only then is the playlist synced against it.
            audioCacheService.mergeAndDelete(CACHE_INDEX);
            audioCacheService.setCurrent(CACHE_STATE);
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheRequest = null;
        }
    };

    /**
     * Each run toggles the current-time text. blinkVisible starts false, so the first run hides
     * the text and the next one shows it again. BlinkHelper schedules the runs; start is called on
     * pause, and stopTitleBlink stops it and leaves the text visible.
     */
    private BlinkHelper blinkTask = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Ticker for the seek bar and current time. Each run reads the service position and reposts
     * itself 1000 ms later only while the service reports playing, so the loop ends by itself
     * after a pause or stop. A position of -1 is passed to the bar as is and shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio67299_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The parent activity is reachable only when the theme helper reports the "material" theme.
     */
    protected boolean isParentReachable() {
        return themeHelper.matchesTheme(this, "material");
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the controls, the list and the playlist source. Saved state is read before the
     * playlist source is chosen, because the track-info flags decide the max age of the load.
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean trackInfoActive = false;

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio67299_activity_title);

        // The controls are inflated from a stub. NO_ID as the inflated id lets the inflated root
        // keep its own id, and the stub is hidden when inflation returns null.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields and may be missing from the layout, so each listener is
        // attached only after a null check.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must provide R.id.recycler; unlike the controls, it is used without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 stands for "not yet resolved" here.
        if (appTitleId == -1) {
            appTitleId = AppInfoUtils.getAppTitleId(this);
        }

        if (savedInstanceState != null) {
            // trackInfoActive also becomes true just below when a track info fetch was in progress.
            // It decides the load age further down.
            this.showingTrackInfo = trackInfoActive =
                savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            // The skip URI and any in-progress fetch item come back first, so a recreated dialog 3
            // works on the same item and the same skip rule.
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            trackInfoActive = trackInfoActive || pendingItem != null;
            trackTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            // A restored title is written straight to the view, so the controls do not show an
            // empty title until the service reports.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            // Restored spinner and menu flags; onCreateOptionsMenu uses them when the menu is
            // rebuilt.
            refreshPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent. The index is played later, once both the service and
            // the playlist are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;

        // When the manager is idle, the playlist source is chosen now. When it is busy loading or
        // expanding, its broadcast delivers the playlist to the receiver registered in onStart
        // instead.
        if (!Audio67299_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable is given the track types and files arrays. A true result sends loading
            // to the manager service and enables the refresh action.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio67299_track_types, R.array.Audio67299_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // While track info is shown or being fetched, the load asks for a max age of 0.
                // Otherwise the max age is one day.
                loadPlaylist((this.showingTrackInfo || trackInfoActive)
                    ? 0L
                    : DateUtils.DAY_IN_MILLIS);
            } else {
                // Playlist is not expandable. Just use the playlist/track data from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Non-expandable path: the expander reads files, titles, descriptions and types
                // from resources under the "Audio67299/playlist_3" prefix, takes the saved shuffle
                // and repeat modes, and the list is shown at once.
                expander.filePrefix = "Audio67299/playlist_3";
                Playlist.PlaylistExpander sourced = expander.withResources(this,
                        R.array.Audio67299_track_files, R.array.Audio67299_track_titles,
                        R.array.Audio67299_track_descriptions, R.array.Audio67299_track_types);
                sourced.loadType = Playlist.LoadType.AUTOMATIC;
                sourced.shuffleMode = getShuffleMode();
                sourced.repeatMode = getRepeatMode();
                // Records this activity's class name as the playlist owner.
                sourced.ownerClassName = getClass().getName();
                playlist = sourced.getPlaylist();
                refreshList();
            }
        } else {
            // Without saved state the flags are recomputed here; with saved state they were
            // restored above. The spinner is shown only while an expansion is under way.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio67299_track_types, R.array.Audio67299_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio67299_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into contentAdLayout; onDelayedAdLoad attaches it again later.
        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay();
        if (display != null) {
            // Rotation constant from Display.getRotation, for example Surface.ROTATION_0.
            lastRotation = display.getRotation();
        }

        // White stands for "no swatch yet": applyThemeColors then takes the toolbar theme's
        // primary colour.
        applyThemeColors(Color.WHITE);
    }

    protected void onUserLeaveHint() {
    }

    /**
     * The first fully visible row and the playlist state are stored on every pause, so refreshList
     * can restore the scroll position.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        configChanging = false;
    }

    /**
     * Binds both services and registers the three local receivers each time the activity becomes
     * visible; onStop undoes all of it.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackMode(this);

        // The START action carries player type 0. serviceBinding blocks a second bind until onStop
        // clears it, even when the first bind has not connected yet.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev442089.app485010.audio.action.START", null, this,
                AudioService.class);
            startIntent.putExtra("com.mivorio.dev442089.app485010.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes the return value of bindService, so a bind that fails is tried again on
        // the next onStart.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
        }

        // Playback broadcasts from the service; AudioServiceReceiver acts on them only while the
        // service plays this playlist.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev442089.app485010.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev442089.app485010.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev442089.app485010.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev442089.app485010.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev442089.app485010.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Outcome broadcasts from SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev442089.app485010.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev442089.app485010.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Load, save, expand and error results from the playlist manager.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev442089.app485010.Audio67299.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev442089.app485010.Audio67299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev442089.app485010.Audio67299.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev442089.app485010.Audio67299.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev442089.app485010.Audio67299.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the controls from whatever service state is known; before the service connects
        // this resets them.
        updatePlaybackUi();
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed according to the
     * manager's saved status. EXPANDED triggers a new expansion, and SAVED reloads the file if it
     * is at most one day old; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();

            ExpandStatus status = Audio67299_PlaylistManager.readStatus(this);
            if (status == ExpandStatus.EXPANDED) {
                // Playlist has been expanded, reload it.
                expandPlaylist();
            } else if (status == ExpandStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called on a configuration change before the activity is destroyed.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Order: the playlist is saved while the manager is idle, the cache sync is cancelled, both
     * services are unbound and the three receivers unregistered. Each flag and field is reset so
     * the next onStart binds and registers again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio67299_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            // Unbinds also when a bind is still pending, since bindService was called in either
            // case.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped; updatePlaybackUi and setTrackTitleText look them up again.
        titleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears refreshPending.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A running info loader is cancelled and its item dropped before the activity goes away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Return from the write-settings screen. If the permission is now granted and a sound request
     * is pending, it continues through the storage permission step; otherwise the pending request
     * is dropped. The superclass still receives every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_MOD_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon, or removed entirely.
        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is cached for showRefreshAction and hideRefreshAction, and a spinner
        // requested before the menu existed is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int currentId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem current = shuffleMenu.findItem(currentId);
                if (current != null) {
                    current.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                // Repeat defaults to the "off" entry; ALL_TRACKS and ONE_TRACK select their own
                // entries.
                Playlist.RepeatMode mode = getRepeatMode();
                int currentId = R.id.repeat_mode_off;
                switch (mode) {
                case ALL_TRACKS:
                    currentId = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    currentId = R.id.repeat_mode_single;
                    break;
                default:
                    break;
                }
                MenuItem current = repeatMenu.findItem(currentId);
                if (current != null) {
                    current.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled decides whether the superclass is asked as well. The shuffle cases leave it false,
     * so they also reach super.onOptionsItemSelected, and the repeat cases count as handled only
     * when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // Scrolls to the current row, or shows a toast when there is no playlist or the
            // current index is -1.
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;

        case R.id.shuffle_mode_on:
            applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        // Stop is sent as an intent to the service's own class, using the action name the service
        // reports.
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        case R.id.share:
            // Share text is built in steps. With a prepared service it is "listening to" plus the
            // now-playing text, unless that text is empty or equals no_track, then a space and the
            // URI if the current item is streamable. Without one it is describeItem of the
            // playlist's current item. Empty text falls back to the app title. Example:
            // now-playing "Song" with a streamable item gives the formatted string for "Song", a
            // space and the item's URI.
            String title = "";
            if (audioService != null && audioService.isPrepared()) {
                String statusText = audioService.getNowPlayingText();

                if (statusText != null && statusText.length() > 0 &&
                        !statusText.equals(getString(R.string.no_track))) {
                    title = getString(R.string.listening_to, statusText);
                }

                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null && item1.isStreamable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item1.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                title = describeItem(playlist.getCurrentItem());
            }

            if (title.length() == 0) {
                title = getString(R.string.listening_to, AppInfoUtils.getAppTitle(this, appTitleId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, title);
            startActivity(intent);

            handled = true;
            break;

        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            handled = true;

            getEventName();
            getActivityTitleForAnalytics();
            break;

        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Null gives false; otherwise true when the URI differs from lastBadHtml, so only a repeat of
     * that exact URI is skipped.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Controls bar clicks, dispatched by view id.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands the whole playlist to the service and asks it to start at the playlist's
        // current index (0 when there is no playlist), with player type 0. Without a connected
        // service the click does nothing.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

                final int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

                intent.putExtra("com.mivorio.dev442089.app485010.extra.TRACK_INDEX", currentIndex);

                intent.putExtra("com.mivorio.dev442089.app485010.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            // With the service on this playlist, previous and next go to the service. Otherwise
            // only the local playlist's current index moves and the list is redrawn, so nothing
            // starts playing. Without a playlist an error toast is shown.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                    audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                    audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // Shuffle indicator tapped.
            Playlist.ShuffleMode mode = getShuffleMode();
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as on
            // and switches to SEQUENTIAL.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Repeat indicator tapped.
            Playlist.RepeatMode mode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode.
            switch (mode) {
            case OFF:
                applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    /**
     * Managed dialogs: id 2 shows track info and id 3 is the progress dialog while that info is
     * fetched. Their views are built once here, and onPrepareDialog fills them each time they are
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2: // Track info
            // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its text
            // views and scroll view.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both dismissal routes clear showingTrackInfo, so the dialog is not
                        // reopened after recreation.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

        case 3: // Track info download
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the loader, forgets the item and removes the dialog, so the next
            // showDialog(3) builds a fresh one. Nothing happens when no loader is running.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Fills dialog 2 from the track fields and, for dialog 3, starts the info fetch each time the
     * progress dialog is about to show.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2:
            // The title falls back to track_has_no_title when empty. Each later section is shown
            // only when its value is non-empty; otherwise its heading, divider and text are all
            // hidden.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText((trackTitle == null || trackTitle.length() == 0)
                        ? getString(R.string.track_has_no_title) : trackTitle);
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView
                            .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text set above has been
                            // laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case 3:
            // Three fetch paths: a live stream's metadata, a bundled asset's tags, or a remote
            // file's tags. Each stores its loader in pendingTask so cancel and onDestroy can stop
            // it.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // A live stream whose URI equals lastBadHtml gets no fetch; the dialog opens
                    // with empty stream metadata instead.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        final AudioItemListener listener = new AudioItemListener(this, item);
                        ShoutcastInfoLoader loader = new ShoutcastInfoLoader(listener);
                        pendingTask = loader;
                        loader.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    // A single handler object receives the result for either the asset loader or
                    // the remote loader.
                    TrackDetailsHandler trackDetailsListener = new TrackDetailsHandler(this, item);
                    if (item.isAsset()) {
                        AssetInfoLoader taskLoader = new AssetInfoLoader(trackDetailsListener);
                        pendingTask = taskLoader;
                        try {
                            // Local items are opened from the app assets. A set folder is
                            // prefixed: folder "music" and URI "a.mp3" open "music/a.mp3". A
                            // playlist still loading after a rotation gives no folder, and a failed
                            // open shows the item.
                            String path2Item = item.uri;

                            // If we have a folder assigned for the playlist,
                            // include that in the file path.
                            if (playlist != null && playlist.filesDirectoryPath != null && !"".equals(playlist.filesDirectoryPath)) {
                                path2Item = playlist.filesDirectoryPath + "/" + path2Item;
                            }
                            // The loader receives an open AssetFileDescriptor rather than a path.
                            AssetFileDescriptor dm = getAssets().openFd(path2Item);
                            taskLoader.execute(dm);
                        } catch (IOException e1) {
                            // A failed open clears the fetch state and posts ResetTrackRunnable
                            // with the item to the handler.
                            e1.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new ResetTrackRunnable(this, item));
                            }
                        }
                    } else {
                        // Any item that is neither live nor an asset is fetched by its URI.
                        TrackInfoLoader loader = new TrackInfoLoader(trackDetailsListener);
                        pendingTask = loader;
                        loader.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // Dialog 3 shown without an item posts TrackInfoErrorRunnable instead of fetching.
                handler.post(new TrackInfoErrorRunnable(this));
            }
            break;
        }
    }

    /**
     * The request codes here are the sound group ids passed by setSoundWithPermission. An empty
     * result array means the request was cancelled. A grant sets the sound for pendingItemId, and
     * the pending request is cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
        case RINGTONE:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case NOTIFICATION_SOUND:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case ALARM_SOUND:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Row ids are playlist indexes; negative ones are ignored.
     */
    @Override
    public void onRowClick(int id) {
        if (id < 0) {
            return;
        }

        playTrack(id);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row index and its group id the action, which
     * onContextItemSelected reads back. Invalid rows get no menu. A row without an item gets the
     * generic title and keeps the sound and share entries.
     */
    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int id) {
        if (playlist == null || !playlist.isValidIndex(id)) {
            return;
        }

        AudioItem item = playlist.getItem(id);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 opens the track info dialog.
            menu.add(6, id, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, which setAsSound checks again.
        if (showRingtoneOption && hasTelephony()) {
            menu.add(RINGTONE, id, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (showNotificationOption) {
            menu.add(NOTIFICATION_SOUND, id, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }

        if (showAlarmOption) {
            menu.add(ALARM_SOUND, id, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (showShareOption) {
            menu.add(4, id, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id carries the row index and the group id the action; id -1 goes straight to the
     * superclass. handled starts true, so every known group consumes the selection even when it
     * does nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        // Sound groups first need permission to change system settings. When it is missing, the
        // request is stored and the user is sent to the settings screen, and onActivityResult
        // resumes it.
        case RINGTONE: {
            if (showRingtoneOption) {
                if (canWriteSettings()) {
                    setSoundWithPermission(RINGTONE, id);
                } else {
                    requestWriteSettingsPermission(RINGTONE, id);
                }
            }
            break;
        }

        case NOTIFICATION_SOUND: {
            if (showNotificationOption) {
                if (canWriteSettings()) {
                    setSoundWithPermission(NOTIFICATION_SOUND, id);
                } else {
                    requestWriteSettingsPermission(NOTIFICATION_SOUND, id);
                }
            }
            break;
        }

        case ALARM_SOUND: {
            if (showAlarmOption) {
                if (canWriteSettings()) {
                    setSoundWithPermission(ALARM_SOUND, id);
                } else {
                    requestWriteSettingsPermission(ALARM_SOUND, id);
                }
            }
            break;
        }

        // Share builds the text with describeItem, falling back to the app title when that text is
        // empty.
        case 4: {
            if (showShareOption) {
                Intent intent = null;
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 == null) {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    } else {
                        String title = describeItem(item1);
                        if (title.length() == 0) {
                            title = getString(R.string.listening_to,
                                    AppInfoUtils.getAppTitle(this, appTitleId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, title);
                    }
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        }

        case 6: {
            if (playlist != null) {
                AudioItem item1 = playlist.getItem(id);
                if (item1 != null) {
                    // pendingItem must be set before showDialog(3), because onPrepareDialog reads
                    // it to start the fetch.
                    pendingItem = item1;
                    showDialog(3);
                }
            }
            break;
        }

        // Download and play: a PLAY PendingIntent for this row and playlist is built, carrying a
        // second PendingIntent that asks the manager to load PLAYLIST_NAME. It is handed to the
        // cache service along with the download request, with autoplay set. Only downloadable,
        // non-live items qualify.
        case 11: {
            if (playlist != null) {
                AudioItem item1 = playlist.getItem(id);
                if (item1 != null && item1.isDownloadable() && !item1.source.isLiveStream()) {
                    // Fresh request codes from IdGenerator keep each PendingIntent from matching
                    // an earlier one for the same action and component, whose old extras would
                    // otherwise be reused under flags 0.
                    int requestId = IdGenerator.nextId();
                    String itemTitle = item1.title;
                    Intent playIntent = new Intent("com.mivorio.dev442089.app485010.audio.action.PLAY", null, this,
                        AudioService.class);
                    playIntent.putExtra("com.mivorio.dev442089.app485010.extra.TRACK_INDEX", id);
                    playIntent.putExtra("com.mivorio.dev442089.app485010.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        playIntent.putExtra("com.mivorio.dev442089.app485010.extra.PLAYLIST_ID", playlist.playlistId);
                    }
                    playIntent.putExtra("com.mivorio.dev442089.app485010.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio67299_PlaylistManager.getActionPrefix());
                    if (itemTitle != null && !itemTitle.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev442089.app485010.extra.TITLE", itemTitle);
                    }
                    Intent loadIntent =
                        Audio67299_PlaylistManager.createLoadIntent(this,
                            PLAYLIST_NAME);
                    playIntent.putExtra("com.mivorio.dev442089.app485010.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                    PendingIntent playPending = PendingIntent.getService(this, requestId, playIntent,
                            0);
                    if (playPending != null) {
                        // A bound cache service takes the request directly. Otherwise a DOWNLOAD
                        // intent with the same URI, autoplay flag and PendingIntent starts the
                        // service.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(item1.uri, false,  true, playPending);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev442089.app485010.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev442089.app485010.extra.FROM_URI", item1.uri);
                            downloadIntent.putExtra("com.mivorio.dev442089.app485010.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev442089.app485010.extra.AUTOPLAY_INTENT", playPending);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        }

        // Download only, with the same bound-or-intent fallback and AUTOPLAY false.
        case 12: {
            if (playlist != null) {
                AudioItem item1 = playlist.getItem(id);
                if (item1 != null && item1.isDownloadable() && !item1.source.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(item1.uri);
                    } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev442089.app485010.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev442089.app485010.extra.FROM_URI", item1.uri);
                        downloadIntent.putExtra("com.mivorio.dev442089.app485010.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
            }
            break;
        }

        // Cancel works only through a bound cache service; with none it does nothing.
        case 13: {
            if (playlist != null && audioCacheService != null) {
                AudioItem item1 = playlist.getItem(id);
                if (item1 != null) {
                    audioCacheService.cancel(item1.uri);
                }
            }
            break;
        }

        // Both groups play the row.
        case 14:
        case 15: {
            playTrack(id);

            getEventName();
            getActivityTitleForAnalytics();
            break;
        }

        // Pause and stop act only when the service holds this playlist and the row is its current
        // index. startIndex 0 and play-on-load false are set before the intent is sent.
        case 16: {
            if (audioService != null && playlist != null &&
                    playlist.equalsPlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                audioService.startIndex = 0;
                audioService.setPlayOnLoad(false);

                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass());
                startService(pauseIntent);
            }
            break;
        }

        case 17: {
            if (audioService != null && playlist != null &&
                    playlist.equalsPlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                audioService.startIndex = 0;
                audioService.setPlayOnLoad(false);

                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
                startService(stopIntent);
            }
            break;
        }

        // Rewinds only when the service plays this playlist and the row is playable. In both
        // branches a bound cache service gets resume position 0 for the row's URI.
        case 18: {
            if (audioService != null && playlist != null) {
                boolean update = false;
                if (playlist.equalsPlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setResumePosition(playlist.getUri(id), 0);
                    }
                    update = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setResumePosition(playlist.getUri(id), 0);
                    update = true;
                }

                if (update) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        }

        // Deletes the cached copy for the row's URI, either directly or through a DELETE intent.
        case 19:
            if (playlist != null) {
                AudioItem item1 = playlist.getItem(id);
                if (item1 != null) {
                    if (audioCacheService != null) {
                        audioCacheService.delete(item1.uri);
                    } else {
                        Intent deleteIntent = new Intent("com.mivorio.dev442089.app485010.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev442089.app485010.extra.FROM_URI", item1.uri);
                        startService(deleteIntent);
                    }
                }
            }
            break;

        default:
            handled = super.onContextItemSelected(item);
            break;
        }

        return handled;
    }

    /**
     * A pending fetch item is saved only when present, so the key's presence tells onCreate a
     * fetch was running. The scroll offset is put only while the dialog shows; otherwise onCreate
     * reads its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // White is treated as "no colour", so only another background colour is stored and painted
        // on the controls bar. The text colour is applied in both cases.
        if (bgColor != Color.WHITE) {
            toolbarColor = bgColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Works out two tints and paints the controls. A white textColor means the toolbar theme's
     * primary colour is used if the theme attribute resolves; any other value is used as given.
     * activeTint starts as defaultTint and is replaced by ThemeUtils.getInactiveColor of it when
     * the theme resolves. Main buttons and time and title texts get defaultTint, and the shuffle
     * and repeat indicators get activeTint until updateShuffleIcon or updateRepeatIcon repaints
     * them for an active mode.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == Color.WHITE) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                defaultTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            defaultTint = textColor;
        }

        activeTint = defaultTint;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            activeTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), defaultTint);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(defaultTint);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(defaultTint);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(defaultTint);
        }
    }

    /**
     * The track-info helpers end a fetch in three steps, as showTrackInfo does inline: the loader
     * and the item are dropped and the dialog scrolls back to the top.
     */
    static void clearPendingTask(Audio67299 owner) {
        owner.pendingTask = null;
    }

    static void clearPendingItem(Audio67299 owner) {
        owner.pendingItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Static entry point, so helper classes holding the activity can reach the private instance
     * method.
     */
    static void showTrackInfo(Audio67299 owner, AudioItem item, ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    /**
     * Clears the fetch state at once, then does the dialog work in a runnable posted to the
     * handler, so it runs on the handler's thread whichever thread the loader reports on.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";
                    // info is compared by reference with ShoutcastInfo.empty(). With metadata, a
                    // non-empty stream title goes under the item title after a blank line, and the
                    // shoutcast block lists status, listeners, peak, max and bitrate one per line.
                    // Example: item "Radio" with stream title "Song" gives "Radio", two line
                    // separators, then "Song".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        final String newline = System.getProperty("line.separator");
                        trackTitle = info.getStreamTitle().length() > 0 ? item.title + newline + newline +
                            info.getStreamTitle() : item.title;
                        shoutcast =
                            getString(info.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) +
                                newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners,
                                    info.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                    }
                    trackShoutcast = shoutcast;

                    // Artist, album and year are cleared because neither path fills them here; the
                    // description comes from the item. The scroll is reset so the new dialog opens
                    // at the top.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Reusing one Toast lets a quick second message replace the first instead of queuing behind
     * it. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" from only the parts present, adds a space and the URI
     * for streamable items, and wraps the result in the listening_to string. Example: title
     * "Song", artist "A", no album and year "1999" give "Song (A, 1999)"; album "B" alone gives
     * "Song (B)". Without a title the URI alone is used, or an empty part when the URI is empty
     * too.
     */
    private String describeItem(AudioItem item) {
        String title = "";

        if (item != null) {
            String itemTitle = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            if (itemTitle != null && itemTitle.length() > 0) {
                title = itemTitle;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    String tag = title + " (";
                    if (haveArtist) {
                        tag += artist;
                        if (haveAlbum) {
                            tag += ", " + album;
                        }
                        if (haveYear) {
                            tag += ", " + year;
                        }
                    } else if (haveAlbum) {
                        tag += album;
                        if (haveYear) {
                            tag += ", " + year;
                        }
                    } else if (haveYear) {
                        tag += year;
                    }
                    tag += ")";
                    title = tag;
                }

                if (item.isStreamable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                itemTitle = item.uri;

                if (itemTitle != null && itemTitle.length() > 0) {
                    title = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * SHUFFLE keeps the current image and uses the stronger defaultTint; SEQUENTIAL and any other
     * mode reset the image and use activeTint.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffleButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleButton.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's playlist, redraws the
     * indicator, stores the mode and shows the optional toast. Turning shuffle on reshuffles the
     * local list and redraws its rows.
     */
    private void applyShuffleMode(final Playlist.ShuffleMode mode, String message) {
        // Update playlist if it exists
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when there is no local playlist or the
            // service's list does not already contain the local list's items; otherwise only its
            // mode changes.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.containsItemsOf(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update UI
        updateShuffleIcon(mode);

        // Save shuffle mode
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_SHUFFLE_MODE, mode.name());
                // commit writes the preference synchronously before the toast is shown.
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one image and ALL_TRACKS the plain image, both with defaultTint.
     * OFF and any other mode show the plain image with activeTint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
            case OFF:
                repeatIndicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatIndicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(
                    ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatIndicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the playlist when present, redraws the indicator,
     * stores the mode and shows the optional toast. Unlike shuffle, nothing is reordered.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        // Set repeat in service.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Set repeat in playlist, if it exists.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Save repeat mode
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_REPEAT_MODE, mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * True only with a connected service whose playlist equalsPlaylist this one. Most controls and
     * all playback broadcasts are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.equalsPlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means the
     * device has no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sound files need mounted external storage; setAsSound checks this first.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Refreshes the whole controls bar from the service. Without a seek bar in the layout nothing
     * is done. When the service is missing or plays another list, everything resets to 0:00 and
     * no_track. Otherwise the bar's range becomes the track duration, position and times are
     * shown, the title is filled if none is shown, and the ticker starts while playing.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        if (!audioService.isPrepared()) {
            seekBar.setProgress(0);

        } else {
            seekBar.setMax(audioService.getDuration());

            // The service's now-playing text replaces the title only when nothing meaningful is
            // shown yet, so a message already in the title stays visible.
            if (titleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitleText(audioService.getNowPlayingText());
            }
            int currentTime = audioService.getCurrentPosition();

            String text;
            if (currentTime != -1) {
                seekBar.setProgress(currentTime);
                text = TimeFormat.format(currentTime);
            } else {
                seekBar.setProgress(0);
                text = "0:00";
            }

            setCurrentTimeText(text);
            int totalTime = audioService.getDuration();
            // A duration of -1 shows 0:00.
            text = (totalTime != -1) ? TimeFormat.format(totalTime) : "0:00";
            setTotalTimeText(text);

            if (audioService.isPlaying()) {
                // The ticker is started here and reposts itself; a new seek listener is attached
                // on each call.
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only when the service plays this playlist; the time
                // text follows the thumb in either case.
                if (fromUser && audioService != null) {
                    if (isPlayingPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Once connected, the buttons follow the service's playing flag.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Exactly one of play and pause is visible: pause while this playlist is playing, play
     * otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Show/hide Play/Pause buttons
        playing = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * statusText is updated even when the view is missing, so it is still saved and restored.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The blink is stopped only once the current-time view has been resolved, and the text is then
     * left visible.
     */
    private void stopTitleBlink() {
        if (blinkTask != null) {
            if (currentTimeView != null) {
                blinkTask.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Without the menu item yet, refreshPending stays true and onCreateOptionsMenu expands the
     * item when the menu is built.
     */
    private void showRefreshAction() {
        refreshPending = true;

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
    }

    /**
     * Clears refreshPending in both cases, so a hidden spinner is not replayed by
     * onCreateOptionsMenu.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshPending = false;
    }

    /**
     * Yes/no dialog; a single listener serves both buttons and tells them apart by which.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request, then asks the user. Yes opens the system write-settings page for this
     * app with REQ_MOD_SETTINGS; no or cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int id) {
        pendingRequestCode = requestCode;
        pendingItemId = id;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev442089.app485010"));
                                startActivityForResult(intent, REQ_MOD_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Second step of setting a sound. The request is stored first so the permission callback can
     * find it. Without WRITE_EXTERNAL_STORAGE, the user sees a rationale dialog when Android
     * advises one, or the permission is requested directly, with the sound group id as request
     * code so onRequestPermissionsResult maps the answer back. With the permission the sound is
     * set at once and the request cleared.
     */
    private void setSoundWithPermission(int requestCode, int id) {
        pendingRequestCode = requestCode;
        pendingItemId = id;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio67299.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

        } else {
            switch (requestCode) {
            case RINGTONE:
                setAsSound(id, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_SOUND:
                setAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_SOUND:
                setAsSound(id, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Maps a RingtoneManager type to its user-facing name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Checks run in order, each ending with a toast: external storage mounted, a playlist, a valid
     * row, not a live stream, and telephony for ringtones. The item, the playlist's files folder
     * and the sound type then go to SetRingtoneService, whose outcome arrives as a broadcast.
     */
    private void setAsSound(int id, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                        getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(id) ? playlist.getItem(id) : null;
        if (item == null) {
            Toast.makeText(this,
                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.source.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev442089.app485010.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev442089.app485010.SetRingtoneService.AUDIO_FOLDER", playlist.filesDirectoryPath);
        intent.putExtra("com.mivorio.dev442089.app485010.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static shared slot, set before the service
     * starts, rather than in the intent; only the file name travels as an extra.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev442089.app485010.Audio67299.PlaylistManager.action.SAVE", null, this,
            Audio67299_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        Audio67299_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Expansion restarts from a fresh playlist built by the expander with the saved modes, shared
     * through the manager's static slot, together with the resource array ids for files, titles,
     * descriptions and types. The manager is asked to save after expanding, and the application
     * context is used. The spinner shows until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
     * status hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev442089.app485010.Audio67299.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio67299_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.filePrefix = "Audio67299/playlist_3";
        expander.loadType = Playlist.LoadType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio67299_PlaylistManager.setSharedPlaylist(expander.getPlaylist());

        expandIntent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio67299_track_files);
        expandIntent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio67299_track_titles);
        expandIntent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio67299_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio67299_track_types);
        expandIntent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        expandIntent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMilliseconds.
     * onCreate passes 0 while track info is involved and DateUtils.DAY_IN_MILLIS (86,400,000)
     * otherwise. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.mivorio.dev442089.app485010.Audio67299.PlaylistManager.action.LOAD", null, this,
            Audio67299_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        loadIntent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Shows the current playlist: the first call creates the adapter with this activity as its
     * three listeners, and later calls swap the playlist in. The saved scroll position is then
     * restored, a cache sync starts, and pending autoplay requests are served when the service is
     * connected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new ListAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio67299
                ));
        } else {
            ListAdapter adapter = (ListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        syncCache();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.equalsPlaylist(audioService.getPlaylist());
                // Parsed as isStopped() || (isPaused() && !samePlaylist). A stopped service plays
                // the requested track and a playing one is not interrupted. A paused service switches
                // only when it holds another playlist, so a service paused on this same playlist stays paused.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // Both autoplay requests are consumed even when nothing plays.
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.equalsPlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, carrying over the current track
     * and playback state from the service's playlist where they match.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Returns without change when the service or the new list is missing.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // Both callers assign the new list to playlist before calling, so in practice this
                // compares the service list with the new list. When it is not the same instance as
                // the new list, the method returns early: the service keeps its own list
                // and setPlaylist below is skipped.
                if (!servicePlaylist.equalsObject(playlist)) {
                    if (!servicePlaylist.equalsPlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's current index if it still points at the item the service
                    // is on. Otherwise it looks that item up in the new list, first with indexOf
                    // and then by URI, and copies the index only when it is valid. Example: the
                    // service's item is found at row 3 of the new list, so the new list's current
                    // index becomes 3.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before it replaces the
                // service's list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        //noinspection ConstantConditions
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Private preferences file holding the shuffle and repeat modes.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.mivorio.dev442089.app485010.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing key gives SEQUENTIAL; a stored name that is not a ShuffleMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getAppPrefs();
        return prefs != null ?
            Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;
    }

    /**
     * Same for repeat, defaulting to OFF.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getAppPrefs();
        return prefs != null ?
            Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()))
            : null;
    }

    /**
     * Lookup order: preferences, then the playlist, then the service, then SEQUENTIAL. The later
     * sources are used only when the preference lookup returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Get shuffle mode from prefs
        Playlist.ShuffleMode mode = loadSavedShuffleMode();

        // If no shuffle mode in prefs, check if playlist is set
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                // If no shuffle mode set, default to sequential
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same order for repeat: preferences, playlist, service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Get repeat mode from prefs
        Playlist.RepeatMode mode = loadSavedRepeatMode();

        // If no repeat mode in prefs, check playlist and service.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Restores the scroll position from the activity's own preferences; 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when there is none), plus the playlist's playback
     * state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", pos);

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
     * Marks the row current, and plays only when the adapter has an item for it and the service is
     * connected. The playlist is handed to the service with play-on-load off before the PLAY
     * intent with the row index, so the index refers to this list. titleView is cleared so the
     * next title write looks it up again.
     */
    private void playTrack(int id) {
        if (playlist != null) {
            playlist.setCurrentIndex(id);
        }

        ListAdapter adapter = (ListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(id) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnLoad(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev442089.app485010.extra.TRACK_INDEX", id);
            startService(intent);

            titleView = null;
            // If not bound, the play intent is reused for binding and the connection callback
            // refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Runs CacheSyncTask once the cache service is connected and the playlist is shown.
     */
    private void syncCache() {
        // Needs both the cache service and a playlist. An older task is cancelled first, so only
        // the latest result updates the list.
        if (audioCacheService != null && playlist != null) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Background pass that reconciles each playlist row with its cache entry: pins, downloaded
     * files, queued downloads and play states. It returns whether anything changed, and
     * onPostExecute redraws the list only then. It reads the activity's fields from the background
     * thread and stops early once cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio67299 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist == null || activity.audioCacheService == null) {
                return changed;
            }
            // Network flags are read once per run.
            boolean wifiOnly = NetworkState.isWifiOnly();
            boolean downloadAllowed = NetworkState.isDownloadAllowed();

            if (activity.audioService != null) {
                // The service's current item is used only when the service plays this playlist;
                // otherwise an AudioItem.empty() placeholder is compared.
                boolean thisPlaylist = activity.playlist.equalsPlaylist(
                        activity.audioService.getPlaylist());
                AudioItem current = thisPlaylist ? activity.audioService.getCurrentItem() :
                        AudioItem.empty();
                int count = activity.playlist.size();
                for (int index = 0; index < count && !isCancelled(); index++) {
                    AudioItem item = activity.playlist.getItem(index);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameItem(current);
                        boolean cached = activity.audioCacheService.contains(uri);
                        if (cached) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A pin survives only while NetworkState.isWifiOnly() holds and
                            // the cached file exists. Otherwise the pin is removed.
                            if (cacheItem.pinned) {
                                boolean validPin = wifiOnly &&
                                        activity.audioCacheService != null &&
                                        cacheItem.path != null && cacheItem.path.length() > 0 &&
                                        new File(activity.audioCacheService.getCachedFilePath(
                                            cacheItem.path)).exists();
                                if (!validPin) {
                                    activity.audioCacheService.setPinned(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                // A downloaded, unpinned entry is pinned when
                                // NetworkState.isWifiOnly() holds and the file exists, and is
                                // reset to NONE otherwise; either way the list counts as changed.
                                boolean validUnpinned = wifiOnly &&
                                        activity.audioCacheService != null &&
                                        cacheItem.path != null && cacheItem.path.length() > 0 &&
                                        new File(activity.audioCacheService.getCachedFilePath(
                                            cacheItem.path)).exists();

                                if (validUnpinned) {
                                    activity.audioCacheService.setPinned(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.State.NONE);
                                }

                                changed = true;
                            }
                            CacheItem.State state = cacheItem.state;
                            // Queued entries start downloading only when a download is allowed now and
                            // the item is a downloadable, non-live track.
                            if (downloadAllowed && state == CacheItem.State.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.State.PLAYING ||
                                    state == CacheItem.State.STREAMING) &&
                                        (!thisPlaylist || !isCurrentItem)) {
                                // A row marked PLAYING or STREAMING that is not the service's
                                // current item in this playlist is marked STOPPED.
                                activity.audioCacheService.setState(uri, CacheItem.State.STOPPED);
                                changed = true;
                            }
                        }

                        // The current row gets STREAMING or PLAYING while the service plays and
                        // PAUSED while it is paused, and is left as it is otherwise.
                        if (thisPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService.setState(uri,
                                        activity.audioService.isStreaming() ? CacheItem.State.
                                        STREAMING : CacheItem.State.PLAYING);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(uri, CacheItem.State.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without a connected service only pins and downloaded entries are reconciled;
                // queued downloads and play states are left as they are.
                int count = activity.playlist.size();
                for (int index = 0; index < count && !isCancelled(); index++) {
                    AudioItem item = activity.playlist.getItem(index);
                    if (item != null) {
                        String uri = item.uri;
                        boolean cached = activity.audioCacheService.contains(uri);
                        if (cached) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                boolean validPin = wifiOnly &&
                                        activity.audioCacheService != null &&
                                        cacheItem.path != null && cacheItem.path.length() > 0 &&
                                        new File(activity.audioCacheService.getCachedFilePath(
                                            cacheItem.path)).exists();
                                if (!validPin) {
                                    activity.audioCacheService.setPinned(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                boolean validUnpinned = wifiOnly &&
                                        activity.audioCacheService != null &&
                                        cacheItem.path != null && cacheItem.path.length() > 0 &&
                                        new File(activity.audioCacheService.getCachedFilePath(
                                            cacheItem.path)).exists();

                                if (validUnpinned) {
                                    activity.audioCacheService.setPinned(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.State.NONE);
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
        protected final void onPostExecute(Object object) {
            // The result is a Boolean; the list is redrawn only when the task was not cancelled,
            // something changed and the view still exists.
            final Boolean modified = (Boolean) object;
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev442089.app485010.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev442089.app485010.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results. onlyOurList is computed before the playlist field is
     * replaced, so it compares the service with the old list: a service with no list, or an equal
     * one, receives the new list afterwards.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev442089.app485010.Audio67299.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean onlyOurList = audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().equalsPlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded list comes from the manager's static slot and takes the current
                // modes. It then goes to the service, the adapter and the indicators, and is saved
                // back through the manager.
                Playlist pl = Audio67299_PlaylistManager.getSharedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if (onlyOurList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev442089.app485010.Audio67299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale file leads to a fresh expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev442089.app485010.Audio67299.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as a load, without saving again, since expandPlaylist asked the
                // manager to save after expanding. The spinner is hidden even when no list was
                // shared.
                boolean onlyOurList = audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().equalsPlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio67299_PlaylistManager.getSharedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (onlyOurList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev442089.app485010.Audio67299.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev442089.app485010.Audio67299.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds an ExpandStatus constant name, and valueOf throws for any
                // other name. Only ERROR_EXPANDING hides the spinner.
                final String statusName = intent.getStringExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    ExpandStatus status = ExpandStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            } else if ("com.mivorio.dev442089.app485010.broadcast.STATE_CHANGED".equals(action)) {
                final String statusName = intent.getStringExtra("com.mivorio.dev442089.app485010.extra.STATE");
                intent.getIntExtra("com.mivorio.dev442089.app485010.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException if the STATE extra is missing and
                // IllegalArgumentException for an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statusName);

                switch (state) {
                // Preparing shows the new title, the pause button and a reset position. Playing
                // refreshes the whole bar. Paused shows play and starts the blink. Stopped resets
                // the position and clears a meaningful title to an empty string. Rows are redrawn
                // afterwards in every case.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);

                    stopTitleBlink();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Playing:
                    updatePlaybackUi();

                    updatePlayPauseButtons(true);

                    stopTitleBlink();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);

                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                    break;

                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");

                    updatePlayPauseButtons(false);

                    stopTitleBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText("");
                    }
                    break;

                default:
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev442089.app485010.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev442089.app485010.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev442089.app485010.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev442089.app485010.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped and the title shows
                // something other than no_track, the new text is replaced by an empty string.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() ==
                        AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitleText(text);
            } else if ("com.mivorio.dev442089.app485010.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev442089.app485010.broadcast.ERROR".equals(action)) {
                // Error messages replace the title.
                final String message = intent.getStringExtra("com.mivorio.dev442089.app485010.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
