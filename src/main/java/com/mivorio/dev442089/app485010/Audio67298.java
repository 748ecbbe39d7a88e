/*
 * Runs one audio section's playlist screen: a track list, transport buttons, a seek bar, shuffle
 * and repeat indicators, a track info dialog and a row context menu. The playlist field is shared
 * by nearly every method and can be replaced at three points: by the service's matching instance
 * on connect, and by the manager's result on PLAYLIST_LOADED or PLAYLIST_EXPANDED. Setting a
 * ringtone, notification or alarm sound is a chain of steps (write-settings grant, then storage
 * permission, then setSound) that carries its type and row in pendingType and pendingIndex. A
 * track info request stores the item in gettingTrackInfo and shows the progress dialog, and
 * preparing that dialog starts the lookup.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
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

/**
 * Playlist screen for one audio section. It binds to AudioService for playback and to
 * AudioCacheService for cached files, and gets its playlist either built straight from resource
 * arrays or loaded and expanded by Audio67298_PlaylistManager. Results come back as local
 * broadcasts, which are registered in onStart and removed in onStop.
 */
public class Audio67298 extends MivorioActivity implements View.OnClickListener, ListAdapter.OnRowClickListener, ListAdapter.OnRowContextMenuListener {
    private static boolean sEnabled = true;

    /**
     * Static, so every instance of this screen shares one helper.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();
    /**
     * Last swatch passed to onToolbarSwatchReady. A -1 swatch leaves it unchanged. It paints the
     * background of the music controls bar.
     */
    private int toolbarColor;

    /**
     * Read from resources on every call. Nothing is cached in this class.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * -1 means not looked up yet. onCreate fills it once, and both share fallbacks pass it to
     * AppInfoUtils.getAppTitle to name the app when no track text exists.
     */
    int appTitleId = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The up/parent navigation is offered only when the current theme matches "material".
        return themeHelper.matchesTheme(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Builds the name from the id; "Audio" gives "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns the activity type used in analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns the activity title used in analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio67298_activity_title);
    }

	/**
	 * True while the track info dialog is meant to be on screen. showTrackInfo sets it, both close
	 * paths of the dialog clear it, and onPrepareDialog fills the dialog only while it is true. It
	 * is saved, so a recreated screen knows a dialog was open and loads the playlist with a max
	 * age of 0.
	 */
	boolean trackInfoShown;
	/**
	 * Content view of the info dialog, inflated in onCreateDialog. It stays null until the dialog
	 * is first created, which is why every reader checks it.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info text. It is read from the live view on save, applied again
	 * through a posted scrollTo when the description shows, and reset to 0 whenever a new result
	 * arrives.
	 */
	int trackInfoScrollY;
	
	/**
	 * Text for the info dialog sections. infoGenre fills the section with the year ids and
	 * infoLocation the description section. Any null or empty value hides that section, and an
	 * empty title shows the track_has_no_title text instead.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoGenre;
	String infoShoutcast;
	String infoLocation;
	
	/**
	 * Track whose info lookup is running. It is saved in the instance state, so a rotation
	 * restarts the lookup in onPrepareDialog.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running lookup task, if any. Only one is tracked. onDestroy and a cancel of the progress
	 * dialog cancel it, and showTrackInfo drops it once a result arrives.
	 */
	InfoLoader infoLoader;
	/**
	 * URI whose Shoutcast lookup last came back null or empty. isNewHtml uses it to skip asking
	 * the same stream again.
	 */
	volatile String lastBadHtml;
	
    /**
     * True when the resource arrays need the playlist manager to build the list. It decides
     * whether onStop saves the playlist and whether onRestart expands or reloads it. It is saved
     * in the instance state, because a recreated screen may skip recomputing it.
     */
    private boolean playlistExpandable;
    /**
     * When set, row 0 plays once the playlist and the service are both ready. Both consumers clear
     * it after one use.
     */
    private boolean startFromFirst;
    private boolean retainingInstance;
    /**
     * Keeps the refresh entry in the options menu. It follows playlistExpandable and is restored
     * from the bundle when onCreate does not recompute it.
     */
    private boolean needRefresh;
	/**
	 * Set when the refresh indicator was requested before the options menu existed.
	 * onCreateOptionsMenu replays it.
	 */
	private boolean refreshPending;
    /**
     * Menu entry whose action view is expanded while an expand runs. It is null before
     * onCreateOptionsMenu and whenever the playlist is fixed, and then showRefreshItem only sets
     * refreshPending.
     */
    private MenuItem refreshItem;
    /**
     * Set in onCreate and never cleared, so later methods call getAdapter on it without a null
     * check. Its single adapter is attached by refreshList and then reused.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * The list this screen shows. It can be replaced by the service's matching instance on
     * connect, or by the manager's result on load or expand. Code must therefore read the field
     * again rather than hold an earlier reference.
     */
    private Playlist playlist;
    /**
     * Taken from the binder's reference on connect and set to null only in onDestroy. A disconnect
     * or onStop leaves the old reference here, so serviceBound is the flag that tracks the live
     * connection.
     */
    private AudioService audioService;
    /**
     * Like audioService, it keeps its reference after a disconnect. cacheBound and the null checks
     * decide whether it is used.
     */
    private AudioCacheService cacheService;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PendingRequest pendingRequest;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists. It is saved and
     * restored. Several branches compare it with the no_track placeholder to decide whether a new
     * service text may replace it.
     */
    private String statusText;

    /**
     * A type and row index waiting on a permission step. -1 in either field means nothing is
     * pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    private Toast toast = null;

    /**
     * Colour for the play, pause, prev and next icons and the time and title labels. applyTheme
     * overwrites it, and this initial value survives only when no toolbar theme resolves and no
     * accent is given.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Starts equal to activeColor. applyTheme derives the real inactive colour.
     */
    private int inactiveColor = activeColor;

    /**
     * At most one cache pass is kept. syncCache cancels the previous pass before starting a new
     * one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * serviceBound is set only by the connection callbacks, while bindRequested is set as soon as
     * a bind is asked for. onStop unbinds when either is true, so a bind still pending at stop is
     * released too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set from bindService's return value in onStart and again in onServiceConnected, so it is
     * already true while the bind is pending.
     */
    private boolean cacheBound;
	/**
	 * Only local broadcasts reach the three receivers registered through this manager: intents
	 * sent with the same LocalBroadcastManager inside this process.
	 */
	private LocalBroadcastManager broadcastManager;

    /**
     * Switches for the context menu entries and the share action. Each is checked both when the
     * menu is built and again when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Phase of the paused-time blink. The blink runnable shows the label when it is true, hides it
     * when false, and then flips it, so two ticks make one visible and hidden cycle.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity object is constructed on the main thread, so runnables posted to
     * it run on the main thread after the current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;

    /**
     * Row to start playing once both the playlist and the service are ready. -1 means none. It is
     * cleared after one use.
     */
    private int autoPlayTrack = -1;

    // Permission request codes, one for each kind of sound being set
    private static final int SET_RINGTONE_REQUEST = 1;
    /**
     * These values also serve as the request codes for the storage permission, because pickSound
     * passes the type straight to requestPermissions. onRequestPermissionsResult switches on the
     * same constants.
     */
    private static final int SET_NOTIFICATION_REQUEST = 2;
    private static final int SET_ALARM_REQUEST = 3;
    /**
     * Request code for the system write-settings screen. The result arrives in onActivityResult,
     * not in onRequestPermissionsResult.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * Dialog ids live in a separate namespace from the permission codes, so sharing the value 2
     * with SET_NOTIFICATION_REQUEST does not clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * It is closed with removeDialog rather than dismissed, so each later showDialog builds it
     * anew in onCreateDialog, with its cancel listener, before onPrepareDialog starts the lookup.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Connection to AudioService. On connect it adopts or hands over the playlist, performs any
     * one-time auto-play and refreshes the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The reference can yield null, which is why every use below checks audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateControls();

            // If this playlist is already paused in the service, the time label starts blinking
            // right away.
            if (audioService != null &&
                    isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // Nothing is reconciled until onCreate or a manager broadcast has produced a playlist.
            // If the list arrives later, the PLAYLIST_LOADED or PLAYLIST_EXPANDED branch does the
            // sync through syncWithServicePlaylist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds a matching playlist, this screen adopts the
                    // service's instance, so the cursor and shuffle order are shared rather than
                    // duplicated.
                    if (playlist.equalsPlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        // startIndex and play-on-load are reset here in the same way as playTrack
                        // does when it hands a playlist to the service.
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);

                        ListAdapter adapter = (ListAdapter) trackList.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by this screen's list,
                    // without starting it.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                }

                // An explicit row from the intent wins over startFromFirst. Both flags are cleared
                // so playback starts only once per launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromFirst = false;
                } else if (startFromFirst) {
                    playTrack(0);
                    startFromFirst = false;
                }
            }

            // The indicators are refreshed here because getShuffleMode/getRepeatMode can fall back
            // to the service only once it is connected.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes. audioService keeps the old reference, and the controls stay
            // as they are until the next updateControls call.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Cache file names are set again on every connect, so a reconnected service uses this
            // screen's cache file.
            cacheService.mergeAndDelete("audio_cache.dat");
            cacheService.setCurrent("Audio67298_cache.dat");
            // The first cache pass of a start runs here, because syncCache returns at once while
            // cacheService is still null.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg) {
            cacheBound = false;
            // A request waiting on the cache service is dropped once the connection is lost.
            pendingRequest = null;
        }
    };

    /**
     * Toggles the current-time label each tick while paused. stopBlink forces the label visible
     * again so it is never left hidden.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Setting visibility rather than text keeps the label's width, so the layout does
                // not jump while it blinks.
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms only while the service reports playing, so the updates stop by
     * themselves on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService != null) {

                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    // -1 means the service has no position. The bar is set from the raw value and
                    // the label shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));

                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Order matters here. The views are wired first, then the saved state is read, then the
     * playlist is built or requested, because the load's max age depends on the restored
     * trackInfoShown and gettingTrackInfo. The theme is applied last, once the controls layout
     * exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio67298_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The null check lets a layout without the stub skip this step. After inflate the stub is
        // replaced in the hierarchy by the inflated layout.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of overwriting it with an id from
            // the stub.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields and looked up lazily, the same way updatePlayPause does. A
        // layout without them simply skips the listener.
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip asking its parent for a new layout.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // The app info id is looked up once and reused for the share fallback text.
        if (appTitleId == -1) {
            appTitleId = AppInfoUtils.getAppTitleId(this);
        }

        // True when a track-info dialog or a running info lookup is being restored. In that case
        // the playlist load below passes a max age of 0 instead of the usual value.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShown = trackInfoPending;
            // Keys here must match those written in onSaveInstanceState; a renamed key silently
            // reads as null, false or 0.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                trackInfoPending = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            // The genre value travels under the TrackInfoYear key and the location under
            // TrackInfoDescription. onSaveInstanceState writes the same pairs, so both sides must
            // change together.
            infoGenre = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoLocation = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is applied only when one was saved. A fresh layout keeps its default text
            // until updateControls or a broadcast sets one.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restoring refreshPending lets onCreateOptionsMenu expand the indicator again after a
            // rotation that happened during an expand.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1 and no auto-play. A row index is played once, by whichever
            // of onServiceConnected or refreshList first finds both the playlist and the service.
            // refreshList also requires the service to be stopped, or paused on another playlist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Always false at this point. Only code elsewhere in this class could set it.
        startFromFirst = false;

        // Unless the manager is already loading or expanding (its broadcast then delivers the
        // playlist), expandable sources are loaded asynchronously and arrive through
        // PlaylistManagerReceiver, while fixed lists are built synchronously from resource arrays.
        if (!Audio67298_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio67298_track_types, R.array.Audio67298_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // One day, the maximum age passed to the manager for a saved playlist file.
                loadPlaylist(!trackInfoShown && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                // This key must stay identical to the one in expandPlaylist so both paths build
                // the same playlist identity.
                pe.filePrefix = "Audio67298" + "/" + "playlist_" + 2;
                Playlist.PlaylistExpander loaded = pe.withResources(this,
                        R.array.Audio67298_track_files,
                        R.array.Audio67298_track_titles,
                        R.array.Audio67298_track_descriptions,
                        R.array.Audio67298_track_types);
                loaded.loadType = Playlist.LoadType.AUTOMATIC;
                // Modes come from preferences through getShuffleMode and getRepeatMode. The
                // playlist field is still null on a new instance, so its fallback cannot apply
                // here.
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.getPlaylist();
                // The fixed list is built synchronously, so rows show before any service connects.
                // The cache pass inside refreshList waits until cacheService exists.
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is recomputed. After recreation it keeps the
            // value restored from the bundle.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio67298_track_types, R.array.Audio67298_track_files);
            }
            // An expansion still running from before is shown through the refresh indicator.
            if (Audio67298_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 is the same int as 0xffffffff, which tells applyTheme to derive colours from the
        // toolbar theme.
        applyTheme(-1);
    }

    @Override
    public void onDestroy() {
        // The running lookup is cancelled so its callback does not show a dialog on a destroyed
        // activity.
        if (infoLoader != null) {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        // Cleared after the instance state has been saved, so only the saved copy carries a
        // running lookup into a recreated activity.
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a running lookup is saved. A missing key restores as null.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        // lastBadHtml is saved so that a recreated screen still skips the stream whose lookup came
        // back empty.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShown);
        // The scroll offset is read from the live dialog only while it is shown. Otherwise the
        // last stored value is kept in the field.
        if (trackInfoShown && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The info fields are saved even when no dialog is shown, so a restored or later dialog
        // shows the same text without a new lookup.
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoGenre);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoLocation);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Preference file for shuffle and repeat modes, shared by name. restoreScroll/saveScroll use
     * the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev442089.app485010.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order: stored preference, then this playlist, then the service, then OFF. readRepeatPref
     * supplies a default of OFF, so the fallbacks only apply when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readRepeatPref();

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
	 * Same order as getRepeatMode, ending in SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readShufflePref();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
	}

    /**
     * A missing key yields OFF's name, so this returns OFF rather than null whenever the
     * preference file exists. The fallbacks in getRepeatMode are then skipped.
     */
    private Playlist.RepeatMode readRepeatPref() {
        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            // valueOf throws IllegalArgumentException if the stored name is not a constant of
            // RepeatMode.
            return Playlist.RepeatMode.valueOf(modeName);
        } else {
            return null;
        }
    }

    /**
     * Reads the PLAYLIST_MODE key that setShuffleMode writes. A missing key yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode readShufflePref() {
        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            // valueOf throws IllegalArgumentException if the stored name is not a constant of
            // ShuffleMode.
            return Playlist.ShuffleMode.valueOf(modeName);
        } else {
            return null;
        }
    }

    /**
     * Scrolls to the first fully visible row that saveScroll stored, or to row 0 when nothing was
     * stored. refreshList calls it after each list rebuild.
     */
    private void restoreScroll() {
        int listIndex = 0;

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Called from onPause and before a refresh. Besides the first fully visible row, it records
     * the playlist's playback state name and its current index.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            // NO_POSITION is returned when no row is completely visible, for example on an empty
            // list. It is stored as row 0.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", first);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is playing a playlist that matches this screen's one. Most
     * controls act on the service only in that case.
     */
    private boolean isPlayingThisPlaylist() {
        return
                audioService != null &&
                playlist != null &&
                playlist.equalsPlaylist(audioService.getPlaylist());
    }

    /**
     * Gate for the context menu sound actions. False sends the user to requestWriteSettings before
     * the storage permission step.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23 there is no runtime grant for system settings, so writing counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager is treated as a phone, so the ringtone option stays
        // available.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the fully mounted read-write state counts. MEDIA_MOUNTED_READ_ONLY and every other
     * state make setSound show its no-storage toast.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Needs a bound cache service and a non-empty path. Otherwise the file counts as absent.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedFilePath(path)).exists();
    }

    /**
     * Shows the refresh entry in its expanded action-view state. hideRefreshItem collapses it
     * again.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            // The request is applied now, so nothing is left pending. With no menu yet, the flag
            // defers it to onCreateOptionsMenu.
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Always clears the pending flag, even without a menu, so an earlier request is not replayed
     * by the next onCreateOptionsMenu.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Two states. While the service plays this playlist, the bar, the labels and the buttons
     * follow the service. Otherwise everything resets to 0:00, the no_track title and a visible
     * play button, the blink stops and the list is redrawn.
     */
    private void updateControls() {
        // Looked up again on every call because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // The maximum is the track duration, in the same unit as the positions, so
                    // positions from the service and from broadcasts go into the bar unchanged.
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when none is shown yet or the "no
                    // track" placeholder is showing, so error messages stay visible.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));

                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    // -1 from getDuration means no duration and shows 0:00 rather than a formatted
                    // negative time.
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    // Starts the once-a-second progress updates, which run only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    // Not prepared yet: only the progress goes to 0. The labels and title keep
                    // their last text until the service is prepared.
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call. User drags seek the service only while
                // this playlist is playing, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons follow the service's playing flag. updatePlayPause checks the
                // playlist match again before showing pause.
                updatePlayPause(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPause(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                ListAdapter adapter = (ListAdapter) trackList.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager service to load the saved playlist file, with maxAgeMs as the age limit.
     * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver falls back
     * to expandPlaylist on the latter.
     */
    private void loadPlaylist(long maxAgeMs) {
        // The file name must match savePlaylist, expandPlaylist and createLoadIntent. Otherwise
        // load and save would use different files.
        Intent intent = new Intent("com.mivorio.dev442089.app485010.Audio67298.PlaylistManager.action.LOAD", null, this, Audio67298_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.FILENAME", "Audio67298" + "_" + "playlist.json");
        intent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * The manager reports completion with PLAYLIST_SAVED. The receiver takes that action without
     * changing anything on screen.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev442089.app485010.Audio67298.PlaylistManager.action.SAVE", null, this, Audio67298_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.FILENAME", "Audio67298" + "_" + "playlist.json");
        // The manager reads the playlist through this static setter, so it must be set before the
        // service starts.
        Audio67298_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist that carries the key, modes and class name, then
     * asks it to fill the playlist from the resource arrays and save the result.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev442089.app485010.Audio67298.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio67298_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.filePrefix = "Audio67298" + "/" + "playlist_" + 2;
        pe.loadType = Playlist.LoadType.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = getClass().getName();
        // As in savePlaylist, the playlist goes through the static setter before the service
        // starts. The intent itself carries only the resource ids, the file name and the save
        // flag.
        Audio67298_PlaylistManager.setCurrentPlaylist(pe.getPlaylist());
        intent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.FILES_RES_ID", R.array.Audio67298_track_files);
        intent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio67298_track_titles);
        intent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio67298_track_descriptions);
        intent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio67298_track_types);
        intent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.FILENAME", "Audio67298" + "_" + "playlist.json");
        intent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the refresh indicator until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        showRefreshItem();
    }

    /**
     * The view is looked up on first use and cached. A layout without the label makes the call do
     * nothing.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setTrackTitle(String title) {
		// Stored even when the view is missing, so the text still goes into the saved instance
		// state.
		statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Binds both services, registers the three receivers and refreshes the controls. onStop undoes
     * each of these steps, so any new registration here needs a matching release there.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // bindRequested stops a second bind while the first connection is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev442089.app485010.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev442089.app485010.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if it is not running. playerConnection then
            // fills audioService.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // bindService returns false when the service cannot be bound. cacheBound then stays
            // false and the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once and set to null in onStop, so the next onStart
        // registers it again.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev442089.app485010.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev442089.app485010.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev442089.app485010.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev442089.app485010.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev442089.app485010.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev442089.app485010.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev442089.app485010.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev442089.app485010.Audio67298.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev442089.app485010.Audio67298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev442089.app485010.Audio67298.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev442089.app485010.Audio67298.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev442089.app485010.Audio67298.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
        }

        // On a first start audioService is still null here, so the idle state shows until
        // onServiceConnected calls this again.
        updateControls();
    }

    /**
     * Saves an expandable playlist, stops the cache pass, unbinds both services, unregisters the
     * receivers and collapses the refresh indicator. The playlist and the service references stay
     * in their fields for the next start.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop, but not while the manager is busy saving or
        // expanding.
        if (playlistExpandable && !Audio67298_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelled before the unbind, so the pass stops its row loop at the next isCancelled
        // check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            // Both flags are reset so onStart binds again.
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so they are looked up again after a restart.
        titleView = null;
        seekBar = null;

		// Also clears refreshPending, so the indicator is not replayed on the next menu creation.
		hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Managed dialogs: showDialog creates each one once, and removeDialog forces a rebuild on
        // the next show.
        switch (id) {
        case DIALOG_TRACK_INFO:
            // Kept in a field because onPrepareDialog fills this view and onSaveInstanceState
            // reads its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // This screen's track info holds a genre and the track's location in those sections.
            ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.track_info_genre);
            ((TextView) trackInfoView.findViewById(R.id.description_heading)).setText(R.string.track_info_location);
            // Built once for each creation of the dialog. onPrepareDialog refills the same
            // trackInfoView every time it is shown, so the values are never fixed here.
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Both ways of closing the dialog clear the flag, so a
                                    // rotation does not reopen it.
                                    trackInfoShown = false;
                                }
                            }
                    )
                    .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    trackInfoShown = false;
                                }
                            }
                    )
                    .create();
            break;
        case DIALOG_TRACK_INFO_PROGRESS:
            {
                // Indeterminate, so the dialog shows a spinner without any percentage while the
                // lookup runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling drops the lookup and its saved item, so it is not
                            // restarted after recreation.
                            if (infoLoader != null) {
                                infoLoader.cancel(true);
                                infoLoader = null;
                                gettingTrackInfo = null;
                                // Removing instead of dismissing discards the dialog, so the next
                                // request builds a new one and prepares it again.
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        }
                    }
                );
            }
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs before each show of a managed dialog. For the info dialog it copies the info fields
     * into the view. For the progress dialog it starts the lookup that suits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO:
            // Fields are filled on every show. Each section with an empty value is hidden together
            // with its heading and divider.
            if (trackInfoShown && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title still fills the line with the track_has_no_title text, so the
                    // title section is never hidden.
                    titleView.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistDividerView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The same pattern repeats for every section below. Non-empty text shows the
                // heading, divider and text. Otherwise all three are GONE, so no empty gap is
                // left.
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistDividerView != null)
                        artistDividerView.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(infoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistDividerView != null)
                        artistDividerView.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumDividerView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumDividerView != null)
                        albumDividerView.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(infoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumDividerView != null)
                        albumDividerView.setVisibility(View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearDividerView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (infoGenre != null && infoGenre.length() > 0) {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearDividerView != null)
                        yearDividerView.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(infoGenre);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearDividerView != null)
                        yearDividerView.setVisibility(View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // setTrackInfo builds this text from the stream's status and listener figures. An
                // empty result hides the whole section.
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(infoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDividerView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (infoLocation != null && infoLocation.length() > 0) {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionDividerView != null)
                        descriptionDividerView.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(infoLocation);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The saved offset is applied only when the description section shows.
                        // Without a description the dialog stays at its default position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because the text has not been laid out yet when
                            // the dialog is prepared.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionDividerView != null)
                        descriptionDividerView.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
            }
            break;
        // Preparing the progress dialog is what starts the lookup. After recreation this restarts
        // it from the restored gettingTrackInfo.
        case DIALOG_TRACK_INFO_PROGRESS:
            if (gettingTrackInfo != null) {
                final AudioItem item = gettingTrackInfo;
                // Live streams go to the Shoutcast loader. Every other item reads its tags, either
                // from an asset file or straight from its URI.
                if (item.source.isLiveStream()) {
                    final String streamUri = item.uri;
                    // A stream whose last lookup came back empty is not asked again. Its info is
                    // shown with an empty Shoutcast result.
                    if (isNewHtml(streamUri)) {
                        gettingTrackInfo = item;
                        // A failed fetch marks this URI in lastBadHtml, so the next request for
                        // it skips the network.
                        ShoutcastInfoLoader shoutcastLoader = new ShoutcastInfoLoader(new Audio67298TrackInfoCallback(this, item));
                        infoLoader = shoutcastLoader;
                        shoutcastLoader.execute(new String[] {streamUri});
                    } else {
                        // showTrackInfo posts its dialog changes, so the progress dialog is not
                        // removed while it is still being prepared.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    gettingTrackInfo = item;
                    // The tags read by the loader fill DIALOG_TRACK_INFO. Without tags it still opens
                    // with the item's title and description.
                    TrackDetailsListener callback = new Audio67298TrackDetailsHandler(this, item);
                    if (item.isAsset()) {
                        AssetInfoLoader assetLoader = new AssetInfoLoader(callback);
                        infoLoader = assetLoader;
                        try {
                            String assetPath = item.uri;
                            String folder = playlist != null ? playlist.filesDirectoryPath : null;
                            // Assets live under the playlist folder when one is set. For example,
                            // folder "music" and uri "a.mp3" open "music/a.mp3". A playlist still
                            // loading after a rotation gives no folder; a failed open shows the item.
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            // openFd throws for compressed assets as well as for missing ones.
                            // Both cases land in the catch below.
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            assetLoader.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On a failed open the state is cleared and the dialog shows the
                            // item's own fields. The post lets onPrepareDialog return before the
                            // dialogs change.
                            infoLoader = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Audio67298NoDetailsHandler(this, item));
                            }
                        }
                    } else {
                        // A non-asset item hands its URI straight to the tag loader, with no
                        // folder prefix.
                        TrackInfoLoader trackLoader = new TrackInfoLoader(callback);
                        infoLoader = trackLoader;
                        trackLoader.execute(new String[] {item.uri});
                    }
                }
            } else {
                // With nothing to look up, for example after a cancel before recreation, the
                // progress dialog is removed on the next loop pass rather than during prepare,
                // and the user is told.
                if (handler != null) {
                    handler.post(new Audio67298TrackInfoErrorRunnable(this));
                }
            }
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                // With the share action enabled, the entry is pinned to the toolbar with a fixed
                // icon. Otherwise it is removed from the menu rather than hidden.
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareAction.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. Without it, refreshItem is null
        // and showRefreshItem falls back to refreshPending.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    // The stop entry sends the service's stop action even when the service is
                    // playing another playlist.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.share:
                {
                    // Share text in order of preference: the service's now-playing text plus a
                    // remote URI, then this playlist's current item, then the app name.
                    String textToShare = "";

                    if (audioService != null && audioService.isPrepared()) {
                        String nowTitle = audioService.getNowPlayingText();
                        if (nowTitle != null && nowTitle.length() > 0) {
                            if (!nowTitle.equals(getString(R.string.no_track))) {
                                textToShare = getString(R.string.listening_to, nowTitle);
                            }
                        }

                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isStreamable()) {
                            // The space is added only when text comes before the URI, so a stream
                            // without usable now-playing text shares the bare URI.
                            if (textToShare.length() > 0) {
                                textToShare += " ";
                            }

                            textToShare += audioItem.uri;
                        }
                    } else {
                        if (playlist != null) {
                            if (playlist.getCurrentIndex() != -1) {
                                textToShare = buildNowPlayingText(playlist.getCurrentItem());
                            }
                        }
                    }

                    // Also reached when the service is prepared but has neither a usable title nor
                    // a streamable current item.
                    if (textToShare.length() == 0) {
                        textToShare = getString(R.string.listening_to, AppInfoUtils.getAppTitle(this, appTitleId));
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                    startActivity(intent);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // Only scrolls the list. Neither the current row nor playback changes.
                        layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                    handled = true;
                }
                break;

            case R.id.refresh:
                // The scroll position is stored first so restoreScroll can return to it after the
                // list is rebuilt.
                saveScroll();
                expandPlaylist();
                handled = true;

                eventName();
                getActivityTitleForAnalytics();
                break;

            // The shuffle cases leave handled false, so the superclass also receives these items.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat choices are handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            default:
                break;
            }

            return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Finishes the storage step for the SET_*_REQUEST codes that pickSound used as request codes.
     * A denial just drops the pending pair.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case SET_RINGTONE_REQUEST:
            // An empty grantResults array means the request was interrupted and is treated like a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The row comes from pendingIndex, because the permission result carries only the
                // request code.
                setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case SET_NOTIFICATION_REQUEST:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case SET_ALARM_REQUEST:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Pending state is cleared for every result, including codes handled by the superclass.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll position is saved on every pause, so coming back to the screen lands on the same
     * rows.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScroll();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping this instance. onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            // The grant is checked again directly, because the result code from the settings
            // screen does not report it.
            if (canWriteSettings()) {
                // Permission was granted
                if (pendingType != -1 && pendingIndex != -1) {
                    // Continues with the storage-permission step for the stored type and row.
                    pickSound(pendingType, pendingIndex);
                }
            } else {
                // Permission was denied
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int accentColor) {
        // 0xffffffff (-1) means no swatch, so the controls keep their current background.
        if (swatch != 0xffffffff) {
            toolbarColor = swatch;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // The accent goes through applyTheme even when no swatch arrived, so a -1 accent still
        // derives the colours from the toolbar theme.
        applyTheme(accentColor);
    }

    private void applyTheme(int accentColor) {
        // -1 asks for the toolbar theme's text colour. If no toolbar theme resolves, activeColor
        // keeps its previous value.
        if (accentColor == 0xffffffff) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = accentColor;
            }
        } else {
            activeColor = accentColor;
        }

        // The inactive colour is derived from the active one, so it must be computed after
        // activeColor is set.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // The same ids as the buttons wired in onCreate are tinted with SRC_IN, which keeps each
        // icon's shape and replaces its colour.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            // Shuffle and repeat start in the inactive colour. updateShuffleIndicator and
            // updateRepeatIndicator recolour them for the real modes.
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();
			// Any status other than EXPANDED or SAVED leaves the playlist as it is.
			ExpandStatus expandStatus = Audio67298_PlaylistManager.getStatus(this);
			// EXPANDED expands again from the resources. SAVED reloads the saved file if it is at
			// most 24 hours old.
			if (expandStatus == ExpandStatus.EXPANDED) {
                expandPlaylist();
			} else if (expandStatus == ExpandStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
        }
    }

	/**
	 * Runs off the main thread and reads the activity's fields directly. The activity field must
	 * be set before execute. The Boolean result says whether any cache state changed and the list
	 * needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio67298 activity;

		@Override
		protected void onPostExecute(Object results) {
			// The raw AsyncTask type keeps Object in the signatures, so the Boolean from
			// doInBackground is cast back here.
			Boolean changed = (Boolean) results;
			// No redraw after a cancel, since onStop may already have cleared the task.
			if (!isCancelled()) {
				if (changed && activity.trackList != null) {
					RecyclerView.Adapter adapter = activity.trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Walks every row once and checks isCancelled between rows. For rows the cache service
		 * knows, it reconciles pins and states, requeues queued downloads and turns leftover
		 * PLAYING or STREAMING marks into STOPPED. It then marks the row the service is playing.
		 */
		@Override
		protected Object doInBackground(Object[] ignored) {
			Playlist plist = activity.playlist;

			boolean changed = false;

			if (plist != null && activity.cacheService != null) {
				// The network settings are read once per pass, so a change made during a pass
				// applies only from the next sync.
				boolean wifiOnly = NetworkState.isWifiOnly();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					// Whether the service plays this list decides which row may keep, or newly
					// get, a PLAYING, STREAMING or PAUSED mark.
					boolean playlistIsPlaying =
							activity.playlist.equalsPlaylist(activity.audioService.getPlaylist());

					// The empty item stands in when another playlist is playing.
					AudioItem currentItem =
							playlistIsPlaying
									? activity.audioService.getCurrentItem()
									: AudioItem.empty();

					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean thisItemIsPlaying =
									item.isSameItem(currentItem);

							// Pin tracks that need to be pinned.  Clear pins that aren't needed.
							// Requeue tracks that need to be requeued.
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A pin is kept only while the Wi-Fi-only setting is on and the cached file
								// still exists.
								if (cacheItem.pinned) {
									if (!wifiOnly
											|| !activity.cachedFileExists(cacheItem.path)) {
										activity.cacheService.setPinned(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									// An unpinned DOWNLOADED entry is pinned when Wi-Fi-only is on
									// and its file exists, and otherwise drops to NONE. For
									// example, with Wi-Fi-only off a pinned file is unpinned on
									// one pass and, still DOWNLOADED, drops to NONE on a later
									// pass.
									if (wifiOnly
											&& activity.cachedFileExists(cacheItem.path)) {
										activity.cacheService.setPinned(uri, true);
									} else {
										activity.cacheService.setState(uri, CacheItem.State.NONE);
									}
									changed = true;
								}

								CacheItem.State state = cacheItem.state;

								// Queued entries are requeued only with auto-download on, and
								// never for live streams or items that cannot be downloaded.
								if (downloadAllowed && state == CacheItem.State.QUEUED) {
									if (item.isDownloadable() &&
											!item.source.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else if (state == CacheItem.State.PLAYING
										|| state == CacheItem.State.STREAMING) {
									// A PLAYING or STREAMING mark left on a track that is not the
									// current one becomes STOPPED.
									if (!playlistIsPlaying || !thisItemIsPlaying) {
										activity.cacheService.setState(uri, CacheItem.State.STOPPED);
										changed = true;
									}
								}
							}

							// Update states of running tracks.
							if (playlistIsPlaying && thisItemIsPlaying) {
								// The running row's mark follows the service: STREAMING or PLAYING
								// while playing, PAUSED while paused. Any other service state
								// leaves the mark unchanged.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(uri, CacheItem.State.STREAMING);
									} else {
										activity.cacheService.setState(uri, CacheItem.State.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(uri, CacheItem.State.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Nothing is playing; make sure pins match the cached files
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// The same pin rules as in the branch above, written as three
								// separate cases, without the requeue and stale-mark handling,
								// since no service is bound.
								if (cacheItem.pinned) {
									if (!wifiOnly
											|| !activity.cachedFileExists(cacheItem.path)) {
										activity.cacheService.setPinned(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.State.DOWNLOADED &&
										wifiOnly &&
										activity.cachedFileExists(cacheItem.path)) {
									activity.cacheService.setPinned(uri, true);
									changed = true;
								} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									activity.cacheService.setState(uri, CacheItem.State.NONE);
									changed = true;
								}
							}
						}
					}
				}
			}

			// Boxed to a Boolean, because the raw task returns Object.
			return changed;
		}
	}

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service takes this playlist and starts at its current index, or 0
                    // without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The index is the playlist's current row, so a row reached with prev or next
                    // while the service was playing something else is the one that starts.
                    intent.putExtra("com.mivorio.dev442089.app485010.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev442089.app485010.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {

                    // Pause is sent without checking which playlist the service plays. The pause
                    // button itself shows only while this playlist is playing.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

            } else if (id == R.id.prev) {
                // If the service is playing this playlist it moves tracks. Otherwise only the
                // local cursor moves and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToPrevious();

                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceType.MANUAL);

                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the current mode through the usual fallbacks, so it flips
                // whatever the stored preference holds.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void updatePlayPause(boolean playingWithNoError) {
        // Exactly one of play and pause is visible. Pause shows only when this playlist is the one
        // playing.
        boolean playing = playingWithNoError && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            int colorFilter;
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                colorFilter = inactiveColor;
                break;

            // Shuffle on keeps the current icon and only switches to the active colour.
            case SHUFFLE:
                colorFilter = this.activeColor;
                break;

            // Any other mode is drawn like SEQUENTIAL and returns early after applying the
            // inactive colour itself.
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            // ONE_TRACK keeps the active colour with its own icon. OFF and unknown modes are
            // dimmed.
            int colorFilter = this.activeColor;
            switch (repeatMode) {
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                colorFilter = inactiveColor;
                break;

            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                colorFilter = inactiveColor;
                break;

            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                break;

            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));

                break;
            }
            repeatIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onRowClick(int position) {
        // Negative positions come from rows without a valid adapter position and are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The cursor moves even without a service. Playback starts only when the adapter has an item
     * at that row and the service is connected.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        ListAdapter adapter = (ListAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnLoad(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev442089.app485010.extra.TRACK_INDEX", position);
            // The track is started by intent, and an unbound service is bound with the same intent
            // so updates follow.
            startService(intent);

            // Dropped so the next update looks up the title view again.
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

            } else {
                updateControls();
            }
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused, so quick taps replace the text instead of queueing messages.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, redraws the indicator,
     * saves the mode under PLAYLIST_MODE and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffling this list and redrawing shows the new order at once. Switching back to
                // SEQUENTIAL changes only the mode and the indicator here.
                playlist.shuffle();
                if (trackList.getAdapter() != null) trackList.getAdapter().notifyDataSetChanged();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service playlist is shuffled only when its order differs from this one. If it is
            // the same adopted instance, it was already shuffled above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.containsItemsOf(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // commit writes synchronously, so getShuffleMode reads the new value right after
                // this call.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies the mode to the service and this playlist, redraws the indicator and saves it under
     * REPEAT_MODE, the key readRepeatPref reads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up, because the stop must leave the label
     * visible.
     */
    private void stopBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds text such as "Song (Album, Artist)". A remote item gets its URI added, and an item
     * without a title uses its URI alone. The result always goes through the listening_to format,
     * even when nowPlaying is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album  = item.album;
                String artist = item.artist;
                String year   = item.year;
                boolean hasAlbum  = album  != null && album.length()  > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear   = year   != null && year.length()   > 0;

                // For example, title "T", artist "B", year "Y" and no album give "T (B, Y)". A
                // streamable item then gets a space and its URI added.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) title += ", " + artist;
                        if (hasYear) title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isStreamable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                nowPlaying = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Storage step of setting a sound. It checks the write-storage permission, asks with an
     * explanation dialog when the system suggests one, and calls setSound once the permission is
     * held. type is one of the SET_*_REQUEST codes, which the switch below maps to RingtoneManager
     * types.
     */
    private void pickSound(final int type, final int index) {
        // Stored before any asynchronous step so the permission callbacks can finish the job.
        pendingType = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type is used as the request code so
                                // onRequestPermissionsResult can tell which sound to set.
                                ActivityCompat.requestPermissions(Audio67298.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Storage permission already granted, so the sound is set at once and the pending
            // state is cleared.
            switch (type) {
            case SET_RINGTONE_REQUEST:
                setSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case SET_NOTIFICATION_REQUEST:
                setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SET_ALARM_REQUEST:
                setSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks for the system write-settings grant and opens the settings page for this package. The
     * stored type and row are picked up again in onActivityResult.
     */
    private void requestWriteSettings(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev442089.app485010"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            }
        );
    }

    /**
     * Throws IllegalArgumentException for anything other than ringtone, notification or alarm.
     */
    private String typeLabel(int type) {
        int labelId;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            labelId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            labelId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            labelId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(labelId);
    }

    /**
     * Checks run in order: mounted storage, a playlist, a valid row, not a live stream, and
     * telephony when setting a ringtone. Any failure shows a toast instead of starting
     * SetRingtoneService.
     */
    private void setSound(final int index, final int type) {
        // The argument order is index and then type, the reverse of pickSound and
        // requestWriteSettings. type here is a RingtoneManager constant, which typeLabel turns
        // into a label.
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(type)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

            if (item != null) {
                if (item.source.isLiveStream()) {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, typeLabel(type)),
                            Toast.LENGTH_LONG).show();
                }
                else if (
                        !hasTelephony() && type == RingtoneManager.TYPE_RINGTONE
                        ) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The service receives the item itself, the playlist folder and the
                    // RingtoneManager type. Its outcome comes back as the RINGTONE_SET or ERROR
                    // broadcast registered in onStart.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev442089.app485010.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev442089.app485010.SetRingtoneService.AUDIO_FOLDER", playlist.filesDirectoryPath);
                    intent.putExtra("com.mivorio.dev442089.app485010.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the `which` argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog dialog =
            new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, clickListener)
                .setNegativeButton(android.R.string.no, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Runs before each display of the menu, so the ticked entries always match the stored modes
     * even after the indicator buttons changed them.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleOptionAction  = menu.findItem(R.id.shuffle_mode);
        MenuItem repeatOptionAction   = menu.findItem(R.id.repeat_mode);
        SubMenu shuffleOptionsMenu = shuffleOptionAction != null ? shuffleOptionAction.getSubMenu() : null;
        // Ticks the submenu entry for the current shuffle mode.
        MenuItem currentShuffleAction = shuffleOptionsMenu != null ?
                shuffleOptionsMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on)
                : null;
        if (currentShuffleAction != null) {
            currentShuffleAction.setChecked(true);
        }
        SubMenu repeatOptionsMenu = repeatOptionAction != null ? repeatOptionAction.getSubMenu() : null;
        MenuItem currentRepeatAction = null;
        if (repeatOptionsMenu != null) {
            // Any repeat mode other than ONE_TRACK or ALL_TRACKS ticks the OFF entry.
            int resId = R.id.repeat_mode_off;
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
            case ONE_TRACK:
                resId = R.id.repeat_mode_single;
                break;
            case ALL_TRACKS:
                resId = R.id.repeat_mode_all;
                break;
            default:
                break;
            }
            currentRepeatAction = repeatOptionsMenu.findItem(resId);
        }
        if (currentRepeatAction != null) {
            currentRepeatAction.setChecked(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int row) {
        // Group id selects the action and item id carries the row, which onContextItemSelected
        // reads back.
        if (playlist != null && playlist.isValidIndex(row)) {
            AudioItem item = playlist.getItem(row);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens track info, and groups 1 to 4 below map to the ringtone,
                // notification, alarm and share cases of onContextItemSelected.
                menu.add(6, row, 0, R.string.audio_context_menu_track_info);
            } else {
                // A row without an item still gets the sound and share entries under the generic
                // header. Only the track info entry needs an item.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                // The ringtone entry is offered only on devices with telephony.
                menu.add(1, row, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, row, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, row, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, row, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set in onCreateRowContextMenu.
        int position = item.getItemId();
        if (position != -1) {
            Intent intent;
            switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // If settings cannot be written yet, the write-settings grant comes first.
                    // Otherwise only the storage permission step remains.
                    if (canWriteSettings()) {
                        pickSound(SET_RINGTONE_REQUEST, position);
                    } else {
                        requestWriteSettings(SET_RINGTONE_REQUEST, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        pickSound(SET_NOTIFICATION_REQUEST, position);
                    } else {
                        requestWriteSettings(SET_NOTIFICATION_REQUEST, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        pickSound(SET_ALARM_REQUEST, position);
                    } else {
                        requestWriteSettings(SET_ALARM_REQUEST, position);
                    }
                }
                break;
            case 4:
                if (shareContextEnabled) {
                    String textToShare;
                    AudioItem item2;
                    if (playlist != null && (item2 = playlist.getItem(position)) != null) {
                        textToShare = buildNowPlayingText(item2);
                        if (textToShare.length() == 0) {
                            textToShare = getString(R.string.listening_to, AppInfoUtils.getAppTitle(this, appTitleId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                    } else {
                        intent = null;
                        Toast.makeText(
                                this,
                                playlist != null ? R.string.error_could_not_get_selected_item : R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        // The item must be stored first, because preparing the progress dialog
                        // reads gettingTrackInfo to start the lookup.
                        gettingTrackInfo = item2;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isDownloadable() && !item2.source.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code. With flags 0 an equal
                        // intent under the same code would return the earlier PendingIntent with
                        // its old extras.
                        int requestCode = IdGenerator.nextId();
                        String title = item2.title;
                        Intent playIntent = new Intent("com.mivorio.dev442089.app485010.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev442089.app485010.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev442089.app485010.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev442089.app485010.extra.PLAYLIST_ID", playlist.playlistId);
                        }

                        playIntent.putExtra(
                                "com.mivorio.dev442089.app485010.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio67298_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra(
                                    "com.mivorio.dev442089.app485010.extra.TITLE", title);
                        }

                        // Lets the service reload this playlist from its saved file when the
                        // download finishes.
                        Intent loadIntent = Audio67298_PlaylistManager.createLoadIntent(this, "Audio67298_playlist.json");
                        playIntent.putExtra(
                                "com.mivorio.dev442089.app485010.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent autoPlayIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoPlayIntent != null) {
                            // A bound cache service downloads directly. Otherwise the download is
                            // sent as an intent to the cache service.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(item2.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.mivorio.dev442089.app485010.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev442089.app485010.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("com.mivorio.dev442089.app485010.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev442089.app485010.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isDownloadable() && !item2.source.isLiveStream()) {
                        Intent downloadIntent;
                        // Unbound, the download is sent as an intent. Bound, it is queued
                        // directly.
                        if (cacheService == null) {
                            downloadIntent =
                                    new Intent("com.mivorio.dev442089.app485010.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev442089.app485010.extra.FROM_URI", item2.uri);
                            downloadIntent.putExtra("com.mivorio.dev442089.app485010.extra.AUTOPLAY", false);
                        } else {
                            downloadIntent = null;
                            // A bound service only downloads here. No auto-play intent is passed,
                            // matching the AUTOPLAY false extra on the unbound path.
                            cacheService.download(item2.uri);
                        }

                        if (downloadIntent != null) {
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service. Otherwise nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        cacheService.cancel(item2.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Both entries play the row the same way as a tap on it.
                playTrack(position);

                eventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause acts only on the row that is current in the playlist the service is
                    // playing.
                    if (playlist.equalsPlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    } else {
                        intent = null;
                    }
                    if (intent != null) {
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    // Stop acts only on the row that is current in the playlist the service is
                    // playing.
                    if (playlist.equalsPlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    } else {
                        intent = null;
                    }
                    if (intent != null) {
                        startService(intent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean resumePositionReset = false;
                    // The current track also seeks to 0. Any other row only has its stored resume
                    // position reset, and that needs the cache service.
                    if (playlist.equalsPlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            // The resume position is stored by the row's URI in the cache service,
                            // so it is reset for that track in every playlist that holds the URI.
                            cacheService.setResumePosition(playlist.getUri(position), 0);
                        }
                        resumePositionReset = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setResumePosition(playlist.getUri(position), 0);
                            resumePositionReset = true;
                        }
                    }
                    if (resumePositionReset) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        // Unbound, the deletion is sent as an intent. Bound, it is done directly.
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev442089.app485010.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev442089.app485010.extra.FROM_URI", item2.uri);
                        } else {
                            intent = null;
                            cacheService.delete(item2.uri);
                        }
                        if (intent != null) {
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            // All listed groups count as handled even when a check inside skipped the action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev442089.app485010.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev442089.app485010.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's results. The new playlist is read from
     * Audio67298_PlaylistManager.getCurrentPlaylist rather than from the broadcast intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev442089.app485010.Audio67298.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service follows when it has no
                // playlist or one matching the old playlist.
                boolean reconnect = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().equalsPlaylist(playlist));

                // Stored modes override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio67298_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The sync runs before refreshList, so the service's current row is carried
                    // into the new list before the redraw and any auto-play read its cursor.
                    syncWithServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is saved back right away.
                    savePlaylist();

                    // reconnect was decided against the old playlist before it was replaced.
                    // syncWithServicePlaylist may already have handed the new list over, and this
                    // repeats the hand-over.
                    if (reconnect) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

					// The same paused check as on connect, since the freshly loaded list may be
					// the one the service is paused on.
					if (audioService != null &&
							isPlayingThisPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
                }
            } else if ("com.mivorio.dev442089.app485010.Audio67298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file, so the playlist is built from the resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev442089.app485010.Audio67298.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean reconnect = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().equalsPlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio67298_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // No save here, because the expand request asked the manager to save after
                    // expanding.
                    if (reconnect) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The indicator is hidden even when the manager returned no playlist.
                hideRefreshItem();
            } else if ("com.mivorio.dev442089.app485010.Audio67298.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev442089.app485010.Audio67298.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorName = intent.getStringExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.STATUS");

                if (errorName != null) {
                    // valueOf throws IllegalArgumentException on a status name that is not an
                    // ExpandStatus constant.
                    ExpandStatus errorStatus = ExpandStatus.valueOf(errorName);
                    switch (errorStatus) {
                    case ERROR_EXPANDING:
                        hideRefreshItem();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Carries the current track and playback state of the service's playlist over to a
     * newly loaded playlist, then hands the new playlist to the service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // If the service still holds this screen's current instance, the index search is
                // skipped and only the playback state is copied.
                if (!servicePlaylist.equalsObject(playlist)) {
                    // An unrelated service playlist ends the sync here, and the service keeps what
                    // it is playing.
                    if (!servicePlaylist.equalsPlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if that row still holds the track it is
                    // playing. Otherwise the new playlist is searched by item, then by URI.
                    int n = servicePlaylist.getCurrentIndex();
                    // If the service playlist's row n still holds the playing item, n is used in
                    // the new list as it is. Only when that row holds another item, or n is -1, is
                    // the playing item searched, first by equality and then by URI.
                    if (n == -1 ||
                            !AudioItem.isSameItem(servicePlaylist.getItem(n), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            n = newPlaylist.indexOf(audioItem);
                            if (n == -1) {
                                n = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            n = -1;
                        }
                    }
                    // An index not found (-1) leaves the new playlist's cursor where it was.
                    if (newPlaylist.isValidIndex(n)) {
                        newPlaylist.setCurrentIndex(n);
                    }
                }
                // The playback state is copied in every case where the service has a playlist,
                // except the unrelated one that returned above.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist, which hands the new list over without
            // any index work.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll, starts a cache pass and then
     * performs a pending auto-play once the service is connected.
     */
    private void refreshList() {
        if (trackList == null) {
            return;
        }

        // The adapter is created once. Later loads only swap its playlist.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new ListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio67298));
        } else {
            ListAdapter adapter = (ListAdapter) trackList.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Each new or reloaded list scrolls back to the row saveScroll stored, which includes the
        // row saved before a refresh.
        restoreScroll();
        // Before the cache service connects this does nothing, and cacheConnection starts the pass
        // instead.
        syncCache();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsNew = !playlist.equalsPlaylist(audioService.getPlaylist());

                // Auto-play runs only while the service is stopped, or when it is paused on a
                // different playlist, so a playing track is never interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && playlistIsNew)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when playback was skipped, so it fires at most once.
                autoPlayTrack = -1;
            } else if (startFromFirst) {
                boolean playlistIsNew = !playlist.equalsPlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && playlistIsNew)) {
                    playTrack(0);
                }
            } else {
                // With neither request pending there is nothing to clear.
                return;
            }
            // Reached after either auto-play branch, so startFromFirst is cleared in both.
            startFromFirst = false;
        }
    }

    /**
     * Brings the cache entries of the shown playlist in line, once both the cache service and the
     * playlist are there. A pass still running is replaced.
     */
    private void syncCache() {
        if (cacheService == null || playlist == null) {
            return;
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }

        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Keeps the controls in step with the service's local broadcasts while the screen is started.
     * Each action updates only the views it concerns.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so this screen's controls stay idle.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev442089.app485010.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev442089.app485010.extra.STATE");
                intent.getIntExtra("com.mivorio.dev442089.app485010.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                RecyclerView.Adapter adapter;

                switch (state) {
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPause(false);
                    stopBlink();
                    // The title is cleared on stop unless it already shows the "no track"
                    // placeholder.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // While preparing, pause is shown as if playing.
                    updatePlayPause(true);
                    stopBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                // Playing runs a full updateControls, which also restarts the once-a-second
                // progress updates.
                case Playing:
                    updateControls();
                    updatePlayPause(true);
                    stopBlink();
                    break;

                case Paused:
                    // Paused keeps the position and title as they are, and only swaps the buttons
                    // and starts the blink.
                    updatePlayPause(false);
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                    break;

                default:
                    break;
                }

                // Row states change with playback, so the list is redrawn for every state change.
                adapter = trackList.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev442089.app485010.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev442089.app485010.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }

            } else if ("com.mivorio.dev442089.app485010.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev442089.app485010.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the placeholder. While stopped, new text blanks a real title
                // instead of showing it.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);

            } else if ("com.mivorio.dev442089.app485010.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev442089.app485010.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev442089.app485010.extra.ERROR_MESSAGE");
                if (message != null) {
					setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Fills the info fields from a live stream lookup. Only the title, Shoutcast and location
     * sections can show afterwards.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        String shoutcast;
        // The check uses != against ShoutcastInfo.empty(), so the info counts as missing only when
        // it is the very object that call returns.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // A stream title is added below the item title after a blank line. Artist, album and
            // year are cleared, so those sections stay hidden.
            infoTitle = shoutcastInfo.getStreamTitle().length() > 0
                    ? item.title + newline + newline + shoutcastInfo.getStreamTitle()
                    : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate)))
                    .toString();
        } else {
            infoTitle = item.title;
            shoutcast = "";
        }
        infoShoutcast = shoutcast;
        infoArtist = "";
        infoAlbum = "";
        infoGenre = "";
        infoLocation = item.description;
    }

    /**
     * Called with a lookup result. The dialog changes are posted to the handler, so they run on
     * the main thread after the current call returns.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // Cleared at once so a cancel or a save in the meantime does not restart the finished
        // lookup.
        infoLoader = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    setTrackInfo(item, shoutcastInfo);
                    // A fresh dialog starts at the top. Only a restored dialog reuses the saved
                    // offset.
                    trackInfoScrollY = 0;
                    trackInfoShown = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The lookup is over: the loader and its item are dropped, as showTrackInfo does.
     */
    void onTrackInfoReceived() {
        infoLoader = null;
        gettingTrackInfo = null;
    }

    /**
     * New info starts at the top instead of at an offset left over from an earlier track.
     */
    void applyTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing to do ahead of showing: onPrepareDialog fills DIALOG_TRACK_INFO from the info fields.
     */
    void prepareTrackInfo() {
    }

    /**
     * Null is never new. Any other URI is new unless it equals the last one that failed.
     */
    private boolean isNewHtml(String uri) {
        // Example: once lastBadHtml holds URI U, isNewHtml(U) is false and a new request for U
        // shows empty stream info without a lookup. Every other URI is still looked up.
        return uri != null && !uri.equals(lastBadHtml);
    }
}
