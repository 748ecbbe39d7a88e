/*
 * Drives one audio screen: a RecyclerView over a Playlist, playback controls bound to
 * AudioService, cache entries reconciled with AudioCacheService, and a track-info dialog filled by
 * background loaders. The Playlist is built from resource arrays or loaded, expanded and saved by
 * Audio67297_PlaylistManager, whose local broadcasts PlaylistManagerReceiver turns into a new
 * list, a service handover and a redraw. onStart binds both services and registers the receivers,
 * and onStop undoes all of it, so service fields may be null at any time. Work that needs
 * something not yet there, such as auto-play, a refresh or the refresh progress, waits in fields
 * until a connection, refreshList or onCreateOptionsMenu carries it out.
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
import android.support.v4.content.LocalBroadcastManager;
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
 * An activity which displays a live music stream or a playlist of local
 * files.
 */
public class Audio67297
    extends MivorioActivity
    implements View.OnClickListener,
        ListAdapter.OnRowClickListener,
        ListAdapter.OnRowContextMenuListener
{
    /**
     * Ids of the two managed dialogs. onCreateDialog builds each one once, and onPrepareDialog
     * runs on every showDialog, filling dialog 2 or starting a fetch for dialog 3. removeDialog is
     * used instead of dismiss, so the next showDialog builds a fresh instance and a new cancel
     * listener with it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_FETCHING_TRACK_INFO = 3;
    /**
     * Request code of the write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Groups 1 to 3 double as permission request codes in setSoundWithPermission. All group ids
     * must stay distinct from each other and from 11 to 19, which onContextItemSelected also
     * handles.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    /**
     * The share group sends a plain-text description of the row, built by describeItem, rather
     * than the audio file itself.
     */
    private static final int MENU_GROUP_SHARE = 4;
    /**
     * The track-info group only records the item in pendingItem and opens the progress dialog. The
     * fetch itself starts in onPrepareDialog, so every showing of dialog 3 begins a new one.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY_PAUSE = 14;

    private static boolean cacheEnabled = true;
    /**
     * Static, so every instance of this activity shares one helper. Only isParentReachable uses
     * it, to test the current theme against the name "material".
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

    /**
     * The activity's data list
     */
    private Playlist playlist;

    private PendingRequest pendingRequest;

    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop. serviceBinding is
     * true from a bindService call until onStop clears it. onStart and playTrack bind again only
     * while both are false, and onStop unbinds while either is true, so one connection is never
     * bound twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Taken from the binder on connect and set to null only in onDestroy. After a disconnect it
     * still refers to the old service object while serviceBound reads false, and most methods test
     * this field rather than serviceBound.
     */
    private AudioService audioService;
    /**
     * Guards both the cache bind in onStart and the unbind in onStop. cacheConnection sets it when
     * the connection comes up and clears it when the connection drops.
     */
    private boolean cacheBound;

    /**
     * Holds the last real color from onToolbarSwatchReady, which also paints the controls
     * background with it. -1 is never stored, because that method skips the assignment for -1.
     */
    private int toolbarColor;
    /**
     * -1 means no track to auto-play.
     */
    private int autoPlayTrack = -1;

    /**
     * This flag and notificationAllowed, alarmAllowed and shareAllowed below are each checked
     * twice: when onCreateRowContextMenu decides which entries to add, and again when
     * onContextItemSelected handles a chosen entry. All start true.
     */
    private boolean ringtoneAllowed = true;
    /**
     * -1 in either field means no sound request is waiting for a permission answer.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Read in onCreateOptionsMenu: true pins the share item to the toolbar with its own icon,
     * false removes the item from the menu altogether.
     */
    private boolean shareActionShown = true;
    /**
     * Keeps the refresh item in the options menu. onCreate sets it for expandable playlists, and
     * it is saved in the bundle and restored, so a rotation keeps the item even though the
     * playlist load is not repeated.
     */
    private boolean needRefreshAction;
    /**
     * When true, the first point that has both a playlist and a service, either onServiceConnected
     * or refreshList, plays row 0 and clears the flag. onCreate starts every instance with it
     * false, and an auto-play row takes precedence over it.
     */
    private boolean refreshPending;
    /**
     * True when the refresh progress was asked for before the options menu existed.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist must go through the manager's expand step instead of being built
     * straight from the resource arrays. It decides the load path in onCreate, re-expansion or
     * reload in onRestart, and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * The refresh menu item, whose expanded action view is the refresh progress. It is null before
     * onCreateOptionsMenu runs and whenever needRefreshAction is false, and showRefreshAction then
     * only records the request.
     */
    private MenuItem refreshItem;

    /**
     * -1 until onCreate resolves it through AppInfoUtils. Both share paths pass it to
     * AppInfoUtils.getAppTitle when there is nothing else to describe.
     */
    int appTitleId = -1;
    private boolean pausedFlag;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * in the bundle and restored in onCreate. refreshPlaybackUi and the service receiver compare
     * it with the no_track string to decide whether a title on screen may be replaced or blanked.
     */
    private String statusText;

    /**
     * The control views are looked up with findViewById on first use and then cached. onStop
     * clears seekBar and trackTitleView, so the next start looks them up again, and a null
     * trackTitleView also lets refreshPlaybackUi take the service's title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Tint of the shuffle and repeat indicators while their mode is off. applyToolbarColors
     * overwrites this initial value during onCreate, since it always sets inactiveColor from
     * activeColor.
     */
    private int inactiveColor = -536870913;

    // Cache
    private AudioCacheService cacheService;
    /**
     * Each receiver field is non-null only while its receiver is registered with broadcastManager,
     * from onStart until onStop. A null field is what tells onStart to register again.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Broadcast manager
    private LocalBroadcastManager broadcastManager;

    // Toast
    private Toast toast = null;

    // Color indicator updates
    private int activeColor = -536870913;

    /**
     * Direction of the next blink step: false hides the current-time label on the next step, true
     * shows it again.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, read once in onCreate. It stays -1 when no display object
     * comes back.
     */
    private int displayRotation = -1;

    /**
     * Created in onCreate. saveListPosition reads the first fully visible row from it, while
     * restoreListPosition and the goto_current_track menu item scroll it.
     */
    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    // Start Section: Track info members
    // Used to get track meta data and/or Shoutcast stats
    // Plus track info dialog display and management.
    AudioItem pendingItem;
    /**
     * The info fetch in progress, if any. The progress dialog's cancel listener and onDestroy
     * cancel it. showTrackInfo, clearInfo and a failed asset open only clear the field.
     */
    InfoLoader pendingLoader;
    /**
     * A live item with this URI gets no stats fetch in onPrepareDialog, and its info opens from
     * the item's own fields. The value is saved in the bundle across recreation. volatile makes a
     * write from another thread visible to the main thread, where isNewHtml reads it.
     */
    volatile String lastBadHtml;
    /**
     * Content view of the info dialog, inflated in onCreateDialog. It is null until dialog 2 is
     * first built, and onPrepareDialog and onSaveInstanceState skip their work on the dialog while
     * it is null.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's text. It is read from the live view in
     * onSaveInstanceState, restored in onCreate and applied in onPrepareDialog. showTrackInfo and
     * infoLoaded reset it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * The texts of the info dialog's sections. onPrepareDialog hides a section whose text is null
     * or empty. Only the title has a fallback, the track_has_no_title string, so it is always
     * visible.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * True from the moment new info is ready until the user presses OK or cancels dialog 2.
     * onPrepareDialog fills dialog 2 only while it is set, and onCreate uses it to drop the
     * one-day age limit on the playlist load.
     */
    boolean showingTrackInfo;
    // End Section: Track info members

    private CacheSyncTask cacheSyncTask;

    /**
     * Background pass that brings each cache entry of the shown playlist in line with the network
     * settings, the files on disk and the service's playback state. It returns Boolean true when
     * it changed any entry, so onPostExecute knows to redraw the list. The activity field has to
     * be set before execute, since doInBackground reads playlist, cacheService and audioService
     * through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The task reaches playlist, cacheService, audioService and recyclerView only through this
         * reference: on the background thread in doInBackground and on the main thread in
         * onPostExecute.
         */
        Audio67297 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean wifiOnly;
            boolean useMobileData;

            // Set by every setPinned or setState call that changes how a row looks. It is returned
            // boxed as a Boolean, which onPostExecute casts back.
            boolean dataChanged = false;

            // With no playlist or no bound cache service there is nothing to reconcile; the result
            // is false and the list is left alone.
            if (activity.playlist == null ||
                activity.cacheService == null)
            {
                return dataChanged;
            }

            // Both settings are read once per pass, so a change made during a pass takes effect on
            // the next one.
            wifiOnly = NetworkState.isWifiOnly();
            useMobileData = NetworkState.isDownloadAllowed();

            // With a service bound, the pass also stops stale PLAYING or STREAMING marks and
            // copies the service's state into the current entry. The else branch further down only
            // reconciles keep flags and DOWNLOADED entries.
            if (activity.audioService != null)
            {
                // Computed once per pass. A playlist switch in the service during the pass is seen
                // only by the next pass.
                boolean playingThisPlaylist = activity.playlist.equalsPlaylist(
                    activity.audioService.getPlaylist());
                // When the service is playing some other playlist, an empty item stands in for the
                // current one. The playingThisPlaylist checks below keep that case from changing
                // any entry's playback state.
                AudioItem currentItem = playingThisPlaylist ?
                    activity.audioService.getCurrentItem() :
                    AudioItem.empty();

                // itemCount is read once before the loop, so the pass covers the list at the
                // length it had when the pass began.
                int i = 0;
                int itemCount = activity.playlist.size();

                // isCancelled is tested before every item, so cancel(true) from onStop ends the
                // pass between entries rather than after the whole list.
                for (; i < itemCount && !isCancelled(); ++i)
                {
                    AudioItem item = activity.playlist.getItem(i);

                    // A null slot has no URI to look up, so it is skipped without touching the
                    // cache or the state copy further down.
                    if (item == null)
                        continue;

                    String uri = item.uri;
                    // When another playlist plays, currentItem is AudioItem.empty(). Whatever this
                    // comparison gives then is overridden by the playingThisPlaylist checks, which
                    // come first in each condition below.
                    boolean isCurrentItem = item.isSameItem(currentItem);

                    // We don't call getItem until we know there's a cache entry
                    if (!activity.cacheService.contains(uri))
                        ;
                    else
                    {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);

                        // A kept entry stays kept only while the Wi-Fi-only setting is on and its
                        // file is still on disk. In every other case the pinned flag is dropped.
                        if (cacheItem.pinned)
                        {
                            // Example: a kept entry while Wi-Fi-only is on but its file is gone
                            // fails the inner test, so the keep flag is dropped and the pass
                            // reports a change. With Wi-Fi-only off, the flag is dropped whether
                            // or not the file exists.
                            if (!(wifiOnly && activity.cacheFileExists(cacheItem.path)))
                            {
                                activity.cacheService.setPinned(uri, false);
                                dataChanged = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.State.DOWNLOADED)
                        {
                            // A downloaded entry that is not yet kept becomes kept when its file
                            // exists under the Wi-Fi-only setting. Otherwise it goes back to NONE.
                            // Either way the entry counts as changed.
                            if (wifiOnly && activity.cacheFileExists(cacheItem.path))
                                activity.cacheService.setPinned(uri, true);
                            else activity.cacheService.setState(uri, CacheItem.State.NONE);

                            dataChanged = true;
                        }

                        // state comes from the entry fetched above, before this iteration's
                        // setPinned and setState calls ran.
                        CacheItem.State
                            state = cacheItem.state;

                        // Queued entries start downloading only when mobile data use is allowed,
                        // and never for live sources or items that can't be downloaded.
                        if (useMobileData &&
                            state == CacheItem.State.QUEUED)
                        {
                            // Example: a queued, downloadable file starts downloading here when
                            // mobile data is allowed. A queued live stream stays QUEUED on every
                            // pass, and so does any queued entry while mobile data is not allowed.
                            if (item.isDownloadable() && !item.source.isLiveStream())
                                activity.cacheService.download(item.uri);
                        }
                        else if (state == CacheItem.State.PLAYING ||
                            state == CacheItem.State.STREAMING)
                        {
                            // An entry still marked as playing or streaming is stopped unless it
                            // is the service's current track in this playlist.
                            if (!playingThisPlaylist ||
                                !isCurrentItem)
                            {
                                activity.cacheService.setState(uri, CacheItem.State.STOPPED);
                                dataChanged = true;
                            }
                        }
                    }

                    // Only the service's current track of this playlist gets its state copied from
                    // the service below.
                    if (!playingThisPlaylist ||
                        !isCurrentItem)
                        continue;

                    // Example: the service is streaming this playlist's current track but the
                    // entry still reads PAUSED. The entry becomes STREAMING and the list is
                    // redrawn. A current track that is paused in the service becomes PAUSED
                    // instead.
                    if (activity.audioService.isPlaying())
                    {
                        // Streaming and playing are marked differently. A current track that is
                        // neither playing nor paused keeps whatever state the steps above left.
                        activity.cacheService.setState(uri,
                            activity.audioService.isStreaming() ? CacheItem.State.STREAMING : CacheItem.State.PLAYING);
                        dataChanged = true;
                    }
                    else if (activity.audioService.isPaused())
                    {
                        activity.cacheService.setState(uri, CacheItem.State.PAUSED);
                        dataChanged = true;
                    }
                }
            }
            else
            {
                // Same as above, without the checks against the playing track.
                int i = 0;
                int itemCount = activity.playlist.size();

                // Cancellation is tested per item here as well, so onStop or a new syncCache ends
                // this loop between entries.
                for (; i < itemCount && !isCancelled(); ++i)
                {
                    AudioItem item = activity.playlist.getItem(i);

                    if (item == null)
                        continue;

                    String uri = item.uri;

                    // We don't call getItem until we know there's a cache entry
                    if (!activity.cacheService.contains(uri))
                        ;
                    else
                    {
                        CacheItem entry = activity.cacheService.getItem(uri);

                        // Without the service no entry can be the current track. Only the keep
                        // flag and the DOWNLOADED state are reconciled here, and PLAYING or
                        // STREAMING marks are left as they are.
                        if (entry.pinned)
                        {
                            // The pinned flag is still valid, so nothing changed and dataChanged is
                            // not set.
                            if (wifiOnly && activity.cacheFileExists(entry.path))
                                continue;

                            activity.cacheService.setPinned(uri, false);
                        }
                        else if (entry.state == CacheItem.State.DOWNLOADED)
                        {
                            // Example: an unkept DOWNLOADED entry while Wi-Fi-only is off goes
                            // back to NONE. With Wi-Fi-only on and its file present it becomes
                            // kept. Both count as a change at the end of the block.
                            if (wifiOnly && activity.cacheFileExists(entry.path))
                                activity.cacheService.setPinned(uri, true);
                            else activity.cacheService.setState(uri, CacheItem.State.NONE);
                        }
                        else
                            continue;

                        // Reached only when setPinned or setState ran above.
                        dataChanged = true;
                    }
                }
            }

            return dataChanged;
        }

        /**
         * Runs on the main thread after the pass. The argument is the Boolean from doInBackground.
         * Nothing is redrawn when the task was cancelled, when nothing changed, or when there is
         * no list.
         */
        @Override
        protected final void onPostExecute(Object dataChanged)
        {
            if (isCancelled())
                ;
            else if (!(Boolean)dataChanged)
                ;
            else if (activity.recyclerView == null)
                ;
            else
            {
                // Update list.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        /**
         * Nothing is rolled back on cancel. Entries the pass already changed stay changed, and the
         * rows are not redrawn until a later pass reports a change.
         */
        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Connection to AudioService. On connect it either adopts the service's playlist or gives the
     * service this one. It then carries out an auto-play or refresh request that was waiting for
     * the service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries the service in serviceReference. The null checks below allow for
            // this yielding null.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            // serviceBound turns true here, and serviceBinding stays true as well until onStop
            // clears both.
            serviceBound = true;

            // The controls are redrawn from the service before the handover below, while
            // isPlayingThisPlaylist still compares the service's list with the activity's current
            // one.
            refreshPlaybackUi();

            // A track left paused on this playlist makes the current-time label blink again.
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startBlink();

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist =
                        audioService.getPlaylist();

                // A service with no playlist, or an empty one, gets this activity's list. A
                // service holding an equal playlist lends its own instance, so the activity and
                // the service then share one Playlist object. A service holding a different
                // non-empty playlist is left alone.
                if (servicePlaylist != null &&
                        servicePlaylist.size() != 0)
                {
                    if (playlist.equalsPlaylist(servicePlaylist))
                    {
                        // Take over the service's playlist and show it.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        // No play intent is sent during the handover. Only playTrack below starts
                        // playback.
                        audioService.setPlayOnLoad(false);

                        // refreshList installs a ListAdapter, and this cast relies on that. Before
                        // refreshList has run, getAdapter returns null, and only the activity's
                        // playlist field is switched.
                        ListAdapter adapter = (ListAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                }

                // An auto-play track from the intent wins over a pending refresh, and both
                // requests are cleared once handled. When the playlist or the service is absent
                // they stay pending, and refreshList settles them later.
                if (autoPlayTrack >= 0)
                {
                    // Here an auto-play request plays whatever the service is doing. refreshList,
                    // by contrast, starts it only while the service is stopped, or paused on
                    // another playlist.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    // A pending refresh always starts from the first row, whatever row is
                    // selected.
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The indicators are redrawn last. While preferences are available they show the
            // stored modes, not the service's.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only serviceBound is cleared here. serviceBinding and audioService keep their
            // values.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. The index and cache file names are set as soon as it is
     * bound, before this activity uses it for anything else.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Unlike the playback connection, the result is used without a null check, so
            // serviceReference must still hold the service when the binder arrives.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;

            // The index file name carries no activity name, while the cache file name is prefixed
            // with Audio67297.
            cacheService.mergeAndDelete("audio_cache.dat");
            cacheService.setCurrent("Audio67297_cache.dat");
            // With the file names set, a reconciliation pass runs at once. It returns at once
            // while there is no playlist, and refreshList starts another one when a list is shown.
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // A cache request waiting on this connection can no longer be served, so it is
            // dropped.
            pendingRequest = null;
        }
    };

    // Blinker, to indicate a paused state
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each step flips the current-time label; does nothing until the label has been looked
            // up.
            if (currentTimeView == null)
                ;
            else
            {
                // Example: with blinkState false the label is hidden and the state becomes true,
                // so the next step shows it again. stopBlink does not reset blinkState, so a later
                // start may begin with either step.
                if (blinkState)
                    currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);

                blinkState = !blinkState;
            }
        }
    });

    /**
     * Example: with lastBadHtml set to u, isNewHtml(u) is false and isNewHtml(v) is true. While
     * lastBadHtml is null, every non-null URI counts as new.
     */
    private boolean isNewHtml(String html)
    {
        // True only for a non-null string that differs from lastBadHtml. null never counts as new.
        return html != null &&
            !html.equals(lastBadHtml);
    }

    /**
     * CacheSyncTask calls this from its background thread to decide whether a kept or downloaded
     * entry still has its file.
     */
    private boolean cacheFileExists(String path)
    {
        // False without a cache service or with a null or empty path. Otherwise the file under the
        // cache service's path is checked.
        return cacheService != null &&
            path != null &&
            path.length() > 0 &&
            new File(cacheService.getCachedFilePath(path)).exists();
    }

    /**
     * Fills the info fields for a track, adding stream stats when shoutcastInfo holds real data. Artist,
     * album and year are always cleared, so their sections stay hidden in the dialog.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo)
    {
        String shoutcastText;

        // The empty placeholder is compared by reference, not with equals.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
        {
            // The platform separator, a single newline on Android, joins both the heading lines
            // and the stats lines.
            String newLine = System.getProperty("line.separator");

            // With a stream title the heading shows both, separated by a blank line. Item title
            // "Radio" and stream title "Song" give "Radio", an empty line, then "Song".
            infoTitle = shoutcastInfo.getStreamTitle().length() > 0
                ? item.title + newLine + newLine + shoutcastInfo.getStreamTitle()
                : item.title;

            // Five lines: online or offline, current and unique listeners, peak, maximum and
            // bitrate, joined by the platform line separator.
            shoutcastText =
                getString((shoutcastInfo.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                newLine +
                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                newLine +
                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                newLine +
                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        }
        else
        {
            // Without real stats, whether null or the empty placeholder, the heading is the item's
            // title alone, and onPrepareDialog then hides the stats section.
            infoTitle = item.title;
            shoutcastText = "";
        }

        infoShoutcast = shoutcastText;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Called when stream info is ready. The pending fetch is cleared at once, and the swap from
     * the progress dialog to the info dialog is posted to the main thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {
        // Cleared before the post, so a cancel of the progress dialog that lands before the
        // runnable runs finds no loader and leaves the dialog for the runnable to remove.
        pendingLoader = null;
        pendingItem = null;

        if (handler == null)
            return;

        // Posting also defers the dialog swap until any showDialog call in progress has returned.
        // That matters when onPrepareDialog calls this directly for a URI equal to lastBadHtml,
        // while dialog 3 is still being shown.
        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                removeDialog(DIALOG_FETCHING_TRACK_INFO);
                fillTrackInfo(item, shoutcastInfo);
                // New info starts at the top instead of at an offset left over from an earlier
                // track.
                trackInfoScrollY = 0;
                // Set before showDialog, because onPrepareDialog fills dialog 2 only while this
                // flag is true. The dialog's OK button and cancel clear it again.
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewHtml(item.uri);
            }
        });
    }

    /**
     * The fetch is over: the loader and its item are dropped, as showTrackInfo does.
     */
    void clearInfo()
    {
        pendingLoader = null;
        pendingItem = null;
    }

    /**
     * New info starts at the top instead of at an offset left over from an earlier track.
     */
    void infoLoaded()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing to do ahead of showing: onPrepareDialog fills dialog 2 from the info fields.
     */
    void updateInfoDialog()
    {
    }

    /**
     * Update the shuffle mode (in preferences, Playlist, and service)
     *
     * @param newMode The new shuffle mode
     * @param message A toast message to optionally display
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message)
    {
        if (playlist != null)
        {
            // Example: choosing SHUFFLE reorders the activity's list and redraws the rows.
            // Choosing SEQUENTIAL afterwards changes only the field and leaves the shuffled order
            // on screen.
            playlist.shuffleMode = newMode;

            // Switching to SHUFFLE also calls shuffle() on the list, and the rows are redrawn in
            // the new order. Switching back only changes the mode field.
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
                // recyclerView is used without a check, so this depends on onCreate having run
                // first.
                if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

        Playlist servicePlaylist =
            audioService == null ? null : audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            // The service's list takes the mode even when it is a different playlist from the one
            // on screen.
            servicePlaylist.shuffleMode = newMode;

            // Shuffle the service's tracks unless they are the ones already shuffled above.
            if (newMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null || !servicePlaylist.containsItemsOf(playlist)))
                servicePlaylist.shuffle();
        }

        // Update icon
        updateShuffleIcon(newMode);

        // Save the change
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor prefsEditor;

        // A null preferences object or editor skips only the save. The lists and the icon have
        // already changed above, but getShuffleMode will not read the new mode back from
        // preferences.
        if (prefs == null)
            ;
        else if ((prefsEditor = prefs.edit()) == null)
            ;
        else
        {
            // commit writes synchronously, so the mode is stored before the toast below appears.
            prefsEditor.putString("PLAYLIST_MODE", newMode.name());
            prefsEditor.commit();
        }

        // The indicator button passes a message. The menu entries pass null and change the mode
        // without a toast.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Update the shuffle mode icon: active color in shuffle mode,
     * inactive color otherwise.
     *
     * @param newMode The shuffle mode in effect
     */
    private void updateShuffleIcon(Playlist.ShuffleMode newMode)
    {
        // SHUFFLE only changes the tint and keeps the current drawable. The other modes also reset
        // the drawable.
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIcon == null)
            ;
        else switch (newMode)
        {
            case SEQUENTIAL:
                shuffleIcon.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleIcon.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Update repeat state icon to show what the new repeat state is.
     *
     * @param newMode The new value of repeat across playlist tracks
     */
    private void updateRepeatIcon(Playlist.RepeatMode newMode)
    {
        // ONE_TRACK uses its own drawable. OFF and unknown modes take the inactive tint.
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIcon == null)
            ;
        else switch (newMode)
        {
            case OFF:
                repeatIcon.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatIcon.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                // The next setColorFilter replaces this filter, so the icon ends up tinted with
                // activeColor.
                repeatIcon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatIcon.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatIcon.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Reads the effective modes, preference first, and redraws both indicators. It runs after the
     * service connects and after each new playlist arrives.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String message)
    {
        // The service and the activity's playlist may be separate objects, so each gets the mode.
        if (audioService != null)
            audioService.setRepeatMode(newMode);

        if (playlist != null)
            playlist.repeatMode = newMode;

        updateRepeatIcon(newMode);

        // Save the change
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor prefsEditor;

        // Same save as in setShuffleMode, under REPEAT_MODE. loadRepeatMode reads it back, and
        // getRepeatMode returns it ahead of the playlist's value.
        if (prefs == null)
            ;
        else if ((prefsEditor = prefs.edit()) == null)
            ;
        else
        {
            prefsEditor.putString("REPEAT_MODE", newMode.name());
            prefsEditor.commit();
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler,
        DialogInterface.OnCancelListener cancelHandler)
    {
        // handler is passed twice. The callers' listeners tell the buttons apart by which,
        // covering BUTTON_POSITIVE and BUTTON_NEGATIVE. cancelHandler covers a dialog cancelled
        // without a choice.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, handler)
            .setNegativeButton(android.R.string.no, handler)
            .setOnCancelListener(cancelHandler)
            .create()
            .show();
    }

    /**
     * The stored preference wins. loadRepeatMode falls back to OFF whenever preferences exist, so
     * the playlist and service values are used only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeat = loadRepeatMode();

        if (repeat == null)
        {
            // Reached only without preferences. The playlist's own mode comes first, then the
            // service's, then OFF.
            if (playlist != null)
                repeat = playlist.repeatMode;
            else if (audioService != null)
                repeat = audioService.getRepeatMode();
            else repeat = Playlist.RepeatMode.OFF;
        }

        return repeat;
    }

    /**
     * Same rule as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffle = loadShuffleMode();

        if (shuffle == null)
        {
            if (playlist != null)
                shuffle = playlist.shuffleMode;
            else if (audioService != null)
                shuffle = audioService.getShuffleMode();
            else shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffle;
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing with the service on
     * this playlist. Buttons are looked up lazily and skipped when the layout lacks them.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Example: the service is playing another playlist, so playing is true but showPause is
        // false, and the play button stays visible.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton == null)
            ;
        else if (showPause)
            playButton.setVisibility(View.GONE);
        else playButton.setVisibility(View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton == null)
            ;
        else if (showPause) pauseButton.setVisibility(View.VISIBLE);
        else pauseButton.setVisibility(View.GONE);
    }

    /**
     * Shuffle and repeat modes live in this named file, apart from getPreferences, which holds the
     * list position.
     */
    private SharedPreferences getPrefs()
    {
        String prefsName = "com.mivorio.dev442089.app485010.AudioActivity";

        // MODE_PRIVATE limits the file to this app.
        return getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();

        if (prefs == null)
            ;
        else
        {
            // Example: with nothing stored, the default "OFF" comes back, so the method returns
            // OFF. It never returns null once preferences exist.
            String value = prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored string names no RepeatMode.
            repeat = Playlist.RepeatMode.valueOf(value);
        }

        return repeat;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getPrefs();

        if (prefs == null)
            ;
        else
        {
            // Likewise, with nothing stored the default "SEQUENTIAL" is returned, and null comes
            // back only when getPrefs returns null.
            String value = prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored string names no ShuffleMode.
            shuffle = Playlist.ShuffleMode.valueOf(value);
        }

        return shuffle;
    }

    private void restoreListPosition()
    {
        // getPreferences is this activity's own file, separate from getPrefs. saveListPosition
        // writes listIndex there.
        SharedPreferences savedState = getPreferences(MODE_PRIVATE);

        if (savedState == null)
            ;
        else
        {
            // Row 0 when no position was saved yet.
            int currentItem = savedState.getInt("listIndex", 0);

            // Without the layout manager, which onCreate creates, the saved row is read but not
            // applied.
            if (layoutManager == null)
                ;
            else layoutManager.scrollToPosition(currentItem);
        }
    }

    private void saveListPosition()
    {
        if (layoutManager == null) return;

        // -1 when no row is fully visible, for example with an empty list. It is stored as 0 then.
        int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (firstItem == -1)
            firstItem = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor;

        if (prefs == null)
            ;
        else if ((prefsEditor = prefs.edit()) == null)
            ;
        else
        {
            // playerState and currentTrack are written along with the row, but this class reads
            // back only listIndex.
            prefsEditor.putInt("listIndex", firstItem);

            if (playlist != null)
            {
                prefsEditor.putString("playerState", playlist.playbackState.name());
                prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
            }

            // commit writes synchronously, so the values are stored before onPause, or the refresh
            // handler that called this, moves on.
            prefsEditor.commit();
        }
    }

    /**
     * Most controls and the service receiver use this to decide whether the service's state
     * belongs to the list on screen.
     */
    private boolean isPlayingThisPlaylist()
    {
        // False without a bound service or without a playlist.
        return audioService != null &&
            playlist != null &&
            playlist.equalsPlaylist(audioService.getPlaylist());
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView == null)
            ;
        else currentTimeView.setText(text);
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        // Puts the bar back to 0 and the label to 0:00 after a stop.
        setCurrentTimeText("0:00");
    }

    /**
     * Called when this playlist's track is paused: from the service receiver, after the connection
     * comes up, and after a reload.
     */
    private void startBlink()
    {
        if (blinkHelper != null)
            blinkHelper.start();
    }

    private void stopBlink()
    {
        // Stops only when the label exists, and leaves it visible so a stop in mid-blink doesn't
        // leave it hidden.
        if (blinkHelper == null ||
            currentTimeView == null);
        else
        {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private static String getEventName()
    {
        // Gives "audio_event".
        return "Audio".toLowerCase()+ "_event";
    }

    /**
     * Gives the display name of a RingtoneManager type for the failure toasts in setAsSound.
     */
    private String getSoundTypeName(int type)
    {
        int nameId = 0;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
        }

        // Any type other than TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM throws
        // IllegalArgumentException.
        if (nameId == 0)
            throw new IllegalArgumentException("Invalid type: " + type);

        return getString(nameId);
    }

    /**
     * Builds the share text. Non-empty fields go in brackets after the title, in the order artist,
     * album, year: title "Song" with artist "A" and year "Y" gives "Song (A, Y)". A visible item
     * adds its URI after a space. Without a title only the URI is used, and a null item gives an
     * empty description. The result always goes through R.string.listening_to.
     */
    private String describeItem(AudioItem item)
    {
        String msg = "";

        // do/while(false) lets break jump to the formatting at the end.
        do {
            // A null item leaves msg empty, and the result is listening_to formatted with an empty
            // string.
            if (item == null) break;

            String title = item.title;
            if (title == null ||
                title.length() <= 0)
            {
                // An item without a title is described by its URI alone, with no bracketed fields
                // and no second URI.
                if (item.uri != null &&
                    item.uri.length() > 0)
                    msg = item.uri;
                break;
            }

            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasArtist || hasAlbum || hasYear)
            {
                title += " (";

                // Example: no artist, album "B" and year "Y" give "Song (B, Y)". A year alone
                // gives "Song (Y)".
                if (hasArtist)
                {
                    title += artist;

                    if (hasAlbum)
                        title += ", " + album;
                    if (hasYear)
                        title += ", " + year;
                }
                else if (hasAlbum)
                {
                    title += album;
                    if (hasYear)
                        title += ", " + year;
                }
                else if (hasYear)
                    title += year;

                title += ")";
            }

            // isStreamable decides whether the URI is shared at all. Items that are not streamable
            // get only the title and its fields.
            if (item.isStreamable())
            {
                if (title.length() > 0)
                    title += " ";

                title += item.uri;
            }

            msg = title;
        }
        while (false);

        return getString(R.string.listening_to, msg);
    }

    /**
     * Ask for the storage permission, explaining why first if needed, then set the sound.
     */
    private void setSoundWithPermission(int soundType, int trackIndex)
    {
        // The track and sound type are held until the permission answer arrives. They go back to
        // -1 once the request is done or declined.
        pendingRequestType = soundType;
        pendingTrackIndex = trackIndex;

        // The support-library check also works on releases before runtime permissions, where a
        // permission in the manifest counts as granted.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // Without a rationale to show, the system prompt appears directly. The request code is
            // the sound type, 1 to 3, which onRequestPermissionsResult maps back to a
            // RingtoneManager type.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            else
            {
                DialogInterface.OnClickListener onYesNo = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE: // Yes
                                // pendingRequestType holds the same value as soundType, set above
                                // before the dialog opened.
                                ActivityCompat.requestPermissions(Audio67297.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Back or a tap outside closes the dialog without a button, so the pending request
                // is cleared here too.
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), onYesNo, onCancel);
            }

            // The sound is set later by onRequestPermissionsResult, which takes the track from
            // pendingTrackIndex.
            return;
        }

        // The permission is already held, so the sound is set at once and the pending request
        // cleared.
        switch (soundType)
        {
            // Any other soundType sets nothing, but the pending request is still cleared below.
            case MENU_GROUP_RINGTONE:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case MENU_GROUP_NOTIFICATION_SOUND:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case MENU_GROUP_ALARM_SOUND:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Start the PlaylistManager intent to expand the playlist with resource files.
     */
    private void expandPlaylist()
    {
        Intent managerIntent = new Intent("com.mivorio.dev442089.app485010.Audio67297.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio67297_PlaylistManager.class);
        // The playlist is built here and handed to the manager through a static setter before
        // startService. The manager reads the track arrays by resource id.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.filePrefix = "Audio67297/playlist_1";
        expander.loadType = Playlist.LoadType.AUTOMATIC;
        // The current shuffle and repeat choices carry over into the new list.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The list has to be in the manager's static slot before startService, because the EXPAND
        // intent carries only resource ids, a file name and the save flag.
        Audio67297_PlaylistManager.setCurrentPlaylist(expander.getPlaylist());
        managerIntent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio67297_track_files);
        managerIntent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio67297_track_titles);
        managerIntent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio67297_track_descriptions);
        managerIntent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio67297_track_types);
        managerIntent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.FILENAME", "Audio67297_playlist.json");
        // The manager saves the expanded list itself, so the PLAYLIST_EXPANDED handler doesn't
        // call savePlaylist.
        managerIntent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);
        // The refresh progress lasts until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        showRefreshAction();
    }

    private void showRefreshAction()
    {
        // Before the options menu exists refreshItem is null. The request is remembered in
        // startProgressWhenReady and carried out by onCreateOptionsMenu.
        if (refreshItem == null)
        {
            startProgressWhenReady = true;
            return;
        }

        android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        startProgressWhenReady = false;
    }

    private void hideRefreshAction()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        // Also drops a request that onCreateOptionsMenu has not carried out yet.
        startProgressWhenReady = false;
    }

    /**
     * The manager confirms with PLAYLIST_SAVED, and the receiver takes no action on it, so nothing
     * here waits for the save to finish.
     */
    private void savePlaylist()
    {
        Intent managerIntent = new Intent("com.mivorio.dev442089.app485010.Audio67297.PlaylistManager.action.SAVE", null,
            this, Audio67297_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev442089.app485010.PlaylistManager.extra.FILENAME", "Audio67297_playlist.json");
        // The manager gets the list through its static slot and is asked to write the JSON file.
        Audio67297_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * maxAgeMillis goes to the manager with the load request. Callers pass one day (86,400,000 ms)
     * or 0.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent managerIntent = new Intent("com.mivorio.dev442089.app485010.Audio67297.PlaylistManager.action.LOAD", null,
            this, Audio67297_PlaylistManager.class);
        managerIntent.putExtra(
            "com.mivorio.dev442089.app485010.PlaylistManager.extra.FILENAME",
            "Audio67297_playlist.json");
        managerIntent.putExtra(
            "com.mivorio.dev442089.app485010.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        // The manager answers with PLAYLIST_LOADED, which installs the list, or with
        // PLAYLIST_NOT_LOADED, which starts an expansion instead.
        startService(managerIntent);
    }

    /**
     * Hand a loaded playlist to the service, keeping the service's current track selected in it.
     */
    private void syncServicePlaylist(Playlist loaded)
    {
        // Without a service nothing is handed over here. onServiceConnected later compares the
        // service's list with the activity's and hands it over if the service's list is empty.
        if (audioService == null || loaded == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            Playlist.checkConsistency();

            // When the service already holds this activity's Playlist object, its selection is
            // already in place and no search is needed.
            if (!servicePlaylist.equalsObject(playlist))
            {
                // A service playing an unrelated playlist keeps it. The loaded list is not handed
                // over in that case.
                if (!servicePlaylist.equalsPlaylist(loaded))
                    return;

                // The service list's index is reused when it still points at the service's current
                // item. Otherwise the item is searched for in the loaded list, first as an item,
                // then by URI. Example: the service index is 4 but row 4 now holds a different
                // track; the current track is found at row 6 of the loaded list, so 6 is selected.
                int newCurrentTrack = servicePlaylist.getCurrentIndex();

                if (newCurrentTrack == -1 ||
                    !AudioItem.isSameItem(servicePlaylist.getItem(newCurrentTrack), audioService.getCurrentItem()))
                {
                    AudioItem serviceCurrentItem = audioService.getCurrentItem();

                    if (serviceCurrentItem != null)
                    {
                        newCurrentTrack = loaded.indexOf(serviceCurrentItem);

                        if (newCurrentTrack == -1)
                            newCurrentTrack = loaded.indexOfUri(serviceCurrentItem.uri);
                    }
                    else newCurrentTrack = -1;
                }

                // Only an index that loaded.isValidIndex accepts is applied. Otherwise the loaded list
                // keeps its own selection.
                if (loaded.isValidIndex(newCurrentTrack))
                    loaded.setCurrentIndex(newCurrentTrack);
            }

            // The loaded list takes the service's playback state before it replaces the service's
            // list.
            loaded.playbackState = audioService.getPlaybackState();
        }

        // Also reached when the service has no playlist. The loaded list is then handed over
        // without any index or state copy.
        audioService.setPlaylist(loaded);
        // startIndex is reset as in the other handovers, while playOnLoad keeps whatever value it
        // had.
        audioService.startIndex = 0;
    }

    /**
     * Set the color scheme for activity components
     *
     * @param toolbarColor The toolbar background color, or -1
     * @param accentColor The color for controls like the play/pause buttons
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor)
    {
        LinearLayout controlsLayout;

        // -1 means no toolbar color, and the controls background is left unchanged.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            controlsLayout = (LinearLayout)findViewById(R.id.music_controls);

            if (controlsLayout == null)
                ;
            else controlsLayout.setBackgroundColor(this.toolbarColor);
        }

        // The accent is applied even when the toolbar color is -1. An accent of -1 makes
        // applyToolbarColors use the toolbar theme's color.
        applyToolbarColors(accentColor);
    }

    /**
     * color -1 asks for the toolbar theme's primary color. If no toolbar theme is set either,
     * activeColor keeps its previous value. inactiveColor is activeColor blended with the toolbar
     * theme, or activeColor itself without one.
     */
    private void applyToolbarColors(int color)
    {
        if (color != -1)
            activeColor = color;
        else
        {
            // Get Toolbar's foreground color
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme == 0)
                ;
            else
            {
                activeColor = ThemeUtils.getPrimaryColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }

        inactiveColor = activeColor;

        // Resolved a second time because the first lookup ran only when color was -1, and
        // inactiveColor needs the theme in either case.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme == 0)
            ;
        else
        {
            inactiveColor = ThemeUtils.getInactiveColor(
                ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Buttons and texts take activeColor. The two mode indicators start in inactiveColor until
        // updateModeIcons recolors the active one.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        // The local playButton and pauseButton shadow the cached fields of the same name, which
        // are neither read nor set here.
        if (playButton != null)
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeColor);

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(activeColor);

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleMode = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleMode != null)
            shuffleMode.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatMode = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatMode != null)
            repeatMode.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(activeColor);
    }

    /**
     * Set the song at the given position as a ringtone/notification/alarm sound.
     * @param position
     * @param type
     */
    private void setAsSound(int position, int type)
    {
        // Checks run in order: storage, playlist, item, live source, telephony. Each failure shows
        // a long toast and sends nothing.
        if (!isStorageMounted())
        {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // isValidIndex is tested first, so an out-of-range row ends at the could-not-get-item
        // toast instead of reaching getItem.
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live sources are refused for every sound type, with the type's name in the toast.
        if (item.source.isLiveStream())
        {
            String msg = getString(R.string.unable_to_set_live_stream,
                getSoundTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        // Only ringtones need telephony. Notification and alarm sounds can be set on any device.
        if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
        }
        else
        {
            // The item, the playlist's folder and the type go to SetRingtoneService, whose result
            // actions SetRingtoneReceiver listens for.
            Intent i = new Intent(this, SetRingtoneService.class);
            // The whole item travels as an extra, relying on AudioItem being Parcelable, as the
            // bundle code in onCreate also does.
            i.putExtra("com.mivorio.dev442089.app485010.SetRingtoneService.AUDIO_ITEM", item);
            i.putExtra("com.mivorio.dev442089.app485010.SetRingtoneService.AUDIO_FOLDER", playlist.filesDirectoryPath);
            i.putExtra("com.mivorio.dev442089.app485010.SetRingtoneService.RINGTONE_TYPE", type);
            startService(i);
        }
    }

    /**
     * Brings the controls in line with the service. Without a bound service playing this playlist,
     * everything resets to 0:00 and "no track", and the blink stops.
     */
    private void refreshPlaybackUi()
    {
        // Looked up again on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        // Without a seek bar in the layout nothing is refreshed at all, including the buttons and
        // the title.
        if (seekBar == null)
            ;
        else if (audioService == null || !isPlayingThisPlaylist())
        {
            // The bar is disabled, so a drag can't seek while the service isn't on this playlist.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            // Update list.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
        else
        {
            seekBar.setEnabled(true);

            int progress;

            // Before the service is prepared, only the bar is zeroed. Its max, both time labels
            // and the title keep their previous values.
            if (!audioService.isPrepared())
            {
                seekBar.setProgress(0);
            }
            else
            {
                // Max is set before progress, so the position is not clamped to an older, shorter
                // max.
                seekBar.setMax(audioService.getDuration());

                // A null trackTitleView, as after playTrack or onStop, or a "no track" title makes
                // the service's title take over. Otherwise a title from a broadcast is kept.
                if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // getCurrentPosition and getDuration return -1 when unknown; 0:00 is shown then.
                if ((progress = audioService.getCurrentPosition()) != -1)
                {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                if ((progress = audioService.getDuration()) != -1)
                {
                    setTotalTimeText(TimeFormat.format(progress));
                }
                else
                {
                    setTotalTimeText("0:00");
                }

                // If something is playing, then restart progress update
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }

            // The listener is replaced on every refresh. Only a user drag seeks, and only while
            // this playlist is playing. Otherwise the label follows the thumb without seeking.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (!fromUser || audioService == null)
                        return;

                    if (isPlayingThisPlaylist())
                        audioService.seekTo(progress);

                    Audio67297.this.setCurrentTimeText(
                        TimeFormat.format(progress));
                }
            });

            // The buttons follow isPlaying, so a paused track shows the play button here.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * statusText is stored even when the view is missing, so the bundle and the title checks
     * elsewhere still see the latest text.
     */
    private void setTrackTitle(String status)
    {
        statusText = status;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView == null)
            ;
        else trackTitleView.setText(status);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView == null)
            ;
        else totalTimeView.setText(text);
    }

    // Returns true if there are phone features on this device
    private boolean hasPhone()
    {
        // A device without a TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means
        // no phone.
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return telephony == null ||
            telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings()
    {
        // Below API 23 there is no runtime check, and Settings.System.canWrite exists only from
        // API 23, so the version test must come first.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
               Settings.System.canWrite(this);
    }

    private void requestWriteSettingsPermission(final int soundType, final int trackPosition)
    {
        // The pending sound type and row are kept for onActivityResult after the system screen
        // closes.
        pendingRequestType = soundType;
        pendingTrackIndex = trackPosition;

        DialogInterface.OnClickListener onYesNo = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int answer)
            {
                switch (answer)
                {
                    case DialogInterface.BUTTON_POSITIVE: // Yes
                    {
                        // ACTION_MANAGE_WRITE_SETTINGS opens the system page where the user grants
                        // this app write-settings access.
                        Intent managePermission = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package in this URI must be this app's, so the screen opens on the
                        // app's own entry.
                        managePermission.setData(Uri.parse("package:com.mivorio.dev442089.app485010"));
                        // The result arrives in onActivityResult under
                        // REQUEST_CODE_WRITE_SETTINGS, which checks access directly rather than
                        // reading the result code.
                        startActivityForResult(managePermission, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        // A cancel closes the dialog without a button, so it clears the pending request as No
        // does.
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), onYesNo, onCancel);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Start Section: Service and tracks section
    /////////////////////////////////////////////////////////////////////////////////////////////

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Reposts itself every 1000 ms while the service is playing. Once playback stops the
            // chain ends, and refreshPlaybackUi starts a new one.
            if (audioService == null ||
                seekBar == null)
                ;
            else
            {
                int progress = audioService.getCurrentPosition();

                if (progress != -1)
                {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                }
                else
                {
                    // progress is -1 here, and setProgress clamps it to the bar's minimum, so the
                    // bar rests at 0.
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * The row is selected first, even when the adapter or the service is absent. The playlist is
     * then handed to the service together with a play intent for that row.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // The item comes from the adapter, so nothing plays before refreshList has installed one.
        // The selection made above is kept either way.
        ListAdapter adapter = (ListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter == null ? null : adapter.getItem(position);

        if (item == null || audioService == null)
            return;

        // The list is handed over on every play, so a row tapped here always plays from this
        // screen's list, whatever the service held before.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setPlayOnLoad(false);

        Intent intent = new Intent(
            audioService.getPlayAction(), null,
            Audio67297.this, audioService.getClass());
        // TRACK_INDEX is the row position in this playlist, the same index that was made current
        // above.
        intent.putExtra("com.mivorio.dev442089.app485010.extra.TRACK_INDEX", position);
        startService(intent);

        // Clearing the cached view makes refreshPlaybackUi take the new track's title from the
        // service.
        trackTitleView = null;

        // An unbound service is bound with the same intent, and onServiceConnected refreshes the
        // UI.
        if (!serviceBound)
        {
            // serviceBinding is set before bindService, so onStart won't start a second bind while
            // this one is pending.
            serviceBinding = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            refreshPlaybackUi();
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // End Section: Service and tracks section
    /////////////////////////////////////////////////////////////////////////////////////////////

    private void refreshList()
    {
        // Before onCreate finds the recycler, the call does nothing at all, not even a cache pass.
        if (recyclerView == null)
            return;

        // The adapter is created once; later calls only swap its playlist. The scroll position is
        // then restored and a waiting auto-play or refresh is settled.
        if (recyclerView.getAdapter() == null)
        {
            // The activity fills the first three arguments, as context and as the row-click and
            // row-context-menu listener.
            recyclerView.setAdapter(new ListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio67297));
        }
        else
        {
            // Update list.
            ListAdapter adapter = (ListAdapter)recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // After every list swap, the scroll position goes back to the last saved row.
        restoreListPosition();
        // Each new list also gets a cache pass, which replaces one still running for the previous
        // list.
        syncCache();

        if (playlist == null)
            ;
        else if (audioService == null)
            ;
        else if (autoPlayTrack >= 0)
        {
            // Example: the service is paused on another playlist and autoPlayTrack is 3, so row 3
            // plays and the request is cleared. Were the service playing, the request would be
            // cleared without playing.
            boolean playingThisPlaylist =
                playlist.equalsPlaylist(audioService.getPlaylist());

            // The request starts playback only while the service is stopped, or paused on
            // another playlist, so a playing track is never interrupted. It is cleared in every case.
            if ((audioService.isStopped()) ||
                (audioService.isPaused() && !playingThisPlaylist))
            {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
            refreshPending = false;
        }
        else if (!refreshPending)
            ;
        else
        {
            boolean playingThisPlaylist =
                playlist.equalsPlaylist(audioService.getPlaylist());

            if ((audioService.isStopped()) ||
                (audioService.isPaused() && !playingThisPlaylist))
            {
                playTrack(0);
            }

            refreshPending = false;
        }
    }

    /**
     * Brings the cache entries of the shown playlist in line, once both the cache service and the
     * playlist are there. A pass still running is replaced.
     */
    private void syncCache()
    {
        if (cacheService == null || playlist == null)
            return;

        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);

        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        // execute uses AsyncTask's default serial executor, so the new pass starts only after a
        // cancelled one has returned.
        cacheSyncTask.execute();
    }

    private static boolean isStorageMounted()
    {
        // Only MEDIA_MOUNTED counts. Read-only media is reported as a different state and is
        // refused.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showToast(String message)
    {
        // Empty messages are ignored. One Toast is reused, so a new message replaces the one shown
        // instead of queuing behind it.
        if (message == null || message.length() <= 0) return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast == null)
            ;
        else
        {
            toast.setText(message);
            toast.show();
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio67297_activity_title);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Repeat choices need a playlist, otherwise they fall through to super. Shuffle choices
        // are applied but leave processed false, so super still sees them.
        boolean processed = false;

        switch (item.getItemId())
        {
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }

                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }

                break;
            }

            case R.id.goto_current_track:
            {
                processed = true;

                // layoutManager exists from onCreate on, before any menu can be shown.
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved before the list is rebuilt.
                saveListPosition();
                // The expansion replaces the list when PLAYLIST_EXPANDED arrives, and the refresh
                // progress shows until then.
                expandPlaylist();
                processed = true;

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            case R.id.share:
            {
                String listeningTo = "";

                // Without a service track, the selected row is described. With one, the service's
                // title is used and, for visible items, its URI.
                if (audioService == null ||
                        !audioService.isPrepared())
                {
                    if (playlist == null ||
                            playlist.getCurrentIndex() == -1)
                        listeningTo = "";
                    else listeningTo = describeItem(playlist.getCurrentItem());
                }
                else
                {
                    String audioTitle = audioService.getNowPlayingText();

                    // The no_track placeholder never becomes shared text. With it, the share falls
                    // back to the URI or the app title.
                    if (audioTitle != null && audioTitle.length() > 0 &&
                            !audioTitle.equals(getString(R.string.no_track)))
                        listeningTo = getString(R.string.listening_to,
                                audioTitle);

                    AudioItem audioItem = audioService.getCurrentItem();

                    // For a streamable item the URI follows the title after a space, or stands
                    // alone when there is no usable title.
                    if (audioItem != null && audioItem.isStreamable())
                    {
                        if (listeningTo.length() > 0)
                            listeningTo += " ";

                        listeningTo += audioItem.uri;
                    }
                }

                String shareMessage;

                // With nothing to describe, the text from AppInfoUtils.getAppTitle goes into
                // listening_to instead.
                if (listeningTo.length() == 0)
                {
                    shareMessage =
                            getString(R.string.listening_to, AppInfoUtils.getAppTitle(this, appTitleId));
                }
                else shareMessage = listeningTo;

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(i);
                processed = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop:
            {
                // Without a service the stop entry does nothing but still counts as handled.
                if (audioService != null)
                {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null,
                            Audio67297.this, audioService.getClass());
                    startService(intent);
                }

                processed = true;
                break;
            }
        }

        return processed ||
                super.onOptionsItemSelected(item);
    }

    /**
     * Handle the playback control buttons.
     *
     * @param view the view that was clicked
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        switch (view.getId())
        {
            case R.id.play:
            {
                // Play needs a bound service. The list is handed over first, so the index below
                // refers to this playlist.
                if (audioService == null) break;

                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(
                        audioService.getPlayAction(), null,
                        Audio67297.this, audioService.getClass());

                // Without a playlist the play intent asks for track 0.
                int currentIndex = playlist == null ? 0 : playlist.getCurrentIndex();

                // With a playlist but no selection, getCurrentIndex gives -1, and that -1 is sent
                // as is.
                intent.putExtra("com.mivorio.dev442089.app485010.extra.TRACK_INDEX", currentIndex);
                // PLAYER_TYPE 0 is the same value onStart binds with and the context menu's play
                // intent carries.
                intent.putExtra("com.mivorio.dev442089.app485010.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            case R.id.pause:
            {
                // Pause and stop are sent whenever a service is bound, even when it plays another
                // playlist.
                if (audioService == null) break;

                Intent intent = new Intent(
                        audioService.getPauseAction(), null,
                        Audio67297.this, audioService.getClass());
                startService(intent);
                break;
            }

            case R.id.stop:
            {
                if (audioService == null) break;

                Intent intent = new Intent(
                        audioService.getStopAction(), null,
                        Audio67297.this, audioService.getClass());
                startService(intent);
                break;
            }

            case R.id.prev:
            {
                // When another playlist plays, or none does, only the selection moves and the rows
                // redraw; nothing is played.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(), null,
                            Audio67297.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist == null)
                {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                else
                {
                    playlist.moveToPrevious();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

                break;
            }

            case R.id.next:
            {
                // The same three-way split as prev: next goes to the service, a missing list gets
                // a toast, and otherwise advance with MANUAL moves the selection locally.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null,
                            Audio67297.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist == null)
                {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                else
                {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

                break;
            }

            case R.id.indicator_shuffle:
            {
                // SEQUENTIAL becomes SHUFFLE; any other mode becomes SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }

                break;
            }

            case R.id.indicator_repeat:
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, with a toast for each step.
                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }

                break;
            }
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Builds the controls and the list, restores saved state, then either builds, loads or shows
     * the playlist depending on what the manager already has.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        // Obtained first, since onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio67297_activity_title);

        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);

        if (musicControlsStub == null)
            ;
        else
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout. When inflation yields
            // nothing the stub is hidden.
            musicControlsStub.setInflatedId(View.NO_ID);

            if (musicControlsStub.inflate() == null)
                musicControlsStub.setVisibility(View.GONE);
        }

        // Each control present in the inflated controls gets this activity as its click listener,
        // and absent ones are skipped.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton == null)
            ;
        else playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton == null)
            ;
        else pauseButton.setOnClickListener(this);

        ImageButton previousButton = (ImageButton)findViewById(R.id.prev);

        if (previousButton == null)
            ;
        else previousButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton == null)
            ;
        else nextButton.setOnClickListener(this);

        ImageButton shuffleModeButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleModeButton == null)
            ;
        else shuffleModeButton.setOnClickListener(this);

        ImageButton repeatModeButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatModeButton == null)
            ;
        else repeatModeButton.setOnClickListener(this);

        // The layout must contain R.id.recycler. This line and later code use recyclerView without
        // a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance and kept for the share fallback.
        if (appTitleId == -1)
            appTitleId = AppInfoUtils.getAppTitleId(this);

        // True while track info is shown or still being fetched
        boolean restoringTrackInfo;

        // Restores the track-info state. A fetch that was still running counts as shown, so the
        // playlist load below does not use the one-day limit.
        if (bundle == null)
            restoringTrackInfo = false;
        else
        {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = bundle.getString("LastBad7Html");
            // onPrepareDialog for dialog 3 reads pendingItem, so a progress dialog shown again
            // after recreation fetches the same item.
            pendingItem = bundle.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
                restoringTrackInfo = true;

            infoTitle = bundle.getString("TrackInfoTitle");
            infoAlbum = bundle.getString("TrackInfoAlbum");
            infoArtist = bundle.getString("TrackInfoArtist");
            infoYear = bundle.getString("TrackInfoYear");
            infoShoutcast = bundle.getString("TrackInfoShoutcast");
            infoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");

            if (statusText != null)
            {
                // Puts the saved title back on screen before any service update arrives.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent == null)
            ;
        else
        {
            // -1 means no track to auto-play. Otherwise the track is played once both the service
            // and the list are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // If the playlist has been loaded then load the playlist UI
        if (!Audio67297_PlaylistManager.isLoadingOrExpanding(this))
        {
            // isExpandable looks at the track type and file arrays to decide whether the list
            // needs the manager's expand step.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio67297_track_types, R.array.Audio67297_track_files);

            // A list that can't be expanded is built at once from the resource arrays and shown.
            // An expandable one is loaded from its JSON file, and the refresh action is offered.
            if (!playlistExpandable)
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.filePrefix = "Audio67297/playlist_1";
                // withResources returns the expander to use from here on, so its result replaces
                // the local variable.
                expander = expander.withResources(this,
                    R.array.Audio67297_track_files,
                    R.array.Audio67297_track_titles,
                    R.array.Audio67297_track_descriptions,
                    R.array.Audio67297_track_types
                );
                expander.loadType = Playlist.LoadType.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.getPlaylist();
                // The list exists at once, so refreshList runs now without waiting for a manager
                // broadcast.
                refreshList();
            }
            else
            {
                long loadIfOlderThanMillis;

                // One day; 0 is passed while track info is shown or being fetched.
                if (!showingTrackInfo && !restoringTrackInfo)
                    loadIfOlderThanMillis = DateUtils.DAY_IN_MILLIS;
                else loadIfOlderThanMillis = 0L;

                needRefreshAction = true;
                // The list arrives later through PLAYLIST_LOADED, or through an expansion when the
                // manager answers PLAYLIST_NOT_LOADED.
                loadPlaylist(loadIfOlderThanMillis);
            }
        }
        else
        {
            // After recreation these flags came from the bundle; only a fresh start recomputes
            // them.
            if (bundle == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio67297_track_types, R.array.Audio67297_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion gets its progress back. It ends on PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status.
            if (Audio67297_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdHolder =
                (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, contentAdHolder);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // -1 starts from the toolbar theme's colors. onToolbarSwatchReady may recolor later.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareActionShown set, the share entry is pinned to the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (shareActionShown)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem == null) ;
                else
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem(R.id.share);

        // Without a refresh action, refreshItem stays null and showing or hiding it does nothing.
        // Otherwise a progress request made before the menu existed is carried out now that the
        // item is there.
        if (needRefreshAction)
        {
            // refreshItem is null if the menu has no R.id.refresh item, and showRefreshAction then
            // only records the request.
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                showRefreshAction();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu opens, so the checked entries follow changes made through the
        // indicator buttons.
        MenuItem shuffleSubmenu = menu.findItem(R.id.shuffle_mode);
        MenuItem repeatSubmenu = menu.findItem(R.id.repeat_mode);

        if (shuffleSubmenu != null)
        {
            SubMenu submenu = shuffleSubmenu.getSubMenu();

            if (submenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int checkedItemId = R.id.shuffle_mode_on;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    checkedItemId = R.id.shuffle_mode_off;

                MenuItem checkItem = submenu.findItem(checkedItemId);

                if (checkItem != null)
                    checkItem.setChecked(true);
            }
        }

        if (repeatSubmenu != null)
        {
            SubMenu submenu = repeatSubmenu.getSubMenu();

            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and unknown modes check the "off" entry.
                int checkedItemId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem checkItem = submenu.findItem(checkedItemId);

                if (checkItem != null)
                    checkItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onRowClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position)
    {
        // Each entry's item id is the row position and its group id the action;
        // onContextItemSelected depends on both. Rows outside the playlist get no entries.
        if (playlist == null)
            return;
        if (!playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);

        if (item != null)
        {
            // Track info is offered only for a real item. A null slot gets a generic header and
            // only the sound and share entries.
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Ringtone is offered only on a device with phone features.
        if (ringtoneAllowed && hasPhone())
        {
            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed)
        {
            menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed)
        {
            menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed)
        {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);

                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // Both listeners clear showingTrackInfo, so a closed dialog is not
                            // reopened from saved state.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

                return dialog;
            }

            case DIALOG_FETCHING_TRACK_INFO:
            {
                // Built again after each removeDialog, so a new dialog and cancel listener are
                // made for the next fetch.
                ProgressDialog dialog = new ProgressDialog(this);
                String fetchInfo = getString(R.string.getting_track_info);

                dialog.setMessage(fetchInfo);
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Only a running fetch is cancelled, and its pending item dropped.
                        if (pendingLoader == null)
                            ;
                        else
                        {
                            pendingLoader.cancel(true);
                            pendingLoader = null;
                            pendingItem = null;
                            removeDialog(DIALOG_FETCHING_TRACK_INFO);
                        }
                    }
                });

                // Until removeDialog(3) runs, later showDialog calls reuse this instance, and only
                // onPrepareDialog runs again.
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // showDialog calls this every time. Opening DIALOG_FETCHING_TRACK_INFO therefore starts a
        // new fetch for pendingItem each time.
        super.onPrepareDialog(id, dialog);

        String infoTemp;
        View infoLabel;
        View infoLine;
        TextView infoText;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // The heading, divider and text of each optional section are shown or hidden
                // together, depending on whether its value is empty.
                if (!showingTrackInfo || trackInfoView == null)
                    return;

                // An empty title shows the track_has_no_title text instead.
                if ((infoTemp = infoTitle) == null ||
                    infoTemp.length() <= 0)
                    infoTemp = getString(R.string.track_has_no_title);

                // The title is never hidden; only its text falls back.
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleText != null)
                    titleText.setText(infoTemp);

                infoLabel = trackInfoView.findViewById(R.id.artist_heading);
                infoLine = trackInfoView.findViewById(R.id.artist_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Example: after fillTrackInfo, infoArtist is "", so the artist heading, line and
                // text are all GONE.
                if ((infoTemp = infoArtist) == null ||
                    infoTemp.length() <= 0)
                {
                    if (infoLabel == null)
                        ;
                    else infoLabel.setVisibility(View.GONE);

                    if (infoLine == null)
                        ;
                    else infoLine.setVisibility(View.GONE);

                    if (infoText == null)
                        ;
                    else infoText.setVisibility(View.GONE);
                }
                else
                {
                    if (infoLabel == null)
                        ;
                    else infoLabel.setVisibility(View.VISIBLE);

                    if (infoLine == null)
                        ;
                    else infoLine.setVisibility(View.VISIBLE);

                    if (infoText == null)
                        ;
                    else
                    {
                        infoText.setText(infoTemp);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }

                infoLabel = trackInfoView.findViewById(R.id.album_heading);
                infoLine = trackInfoView.findViewById(R.id.album_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.album_text);

                if ((infoTemp = infoAlbum) == null ||
                    infoTemp.length() <= 0)
                {
                    if (infoLabel == null)
                        ;
                    else infoLabel.setVisibility(View.GONE);

                    if (infoLine == null)
                        ;
                    else infoLine.setVisibility(View.GONE);

                    if (infoText == null)
                        ;
                    else infoText.setVisibility(View.GONE);
                }
                else
                {
                    if (infoLabel == null)
                        ;
                    else infoLabel.setVisibility(View.VISIBLE);

                    if (infoLine == null)
                        ;
                    else infoLine.setVisibility(View.VISIBLE);

                    if (infoText == null)
                        ;
                    else
                    {
                        infoText.setText(infoTemp);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }

                infoLabel = trackInfoView.findViewById(R.id.year_heading);
                infoLine = trackInfoView.findViewById(R.id.year_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((infoTemp = infoYear) == null ||
                    infoYear.length() <= 0)
                {
                    if (infoLabel == null)
                        ;
                    else infoLabel.setVisibility(View.GONE);

                    if (infoLine == null)
                        ;
                    else infoLine.setVisibility(View.GONE);

                    if (infoText == null)
                        ;
                    else infoText.setVisibility(View.GONE);
                }
                else
                {
                    if (infoLabel == null)
                        ;
                    else infoLabel.setVisibility(View.VISIBLE);

                    if (infoLine == null)
                        ;
                    else infoLine.setVisibility(View.VISIBLE);

                    if (infoText == null)
                        ;
                    else
                    {
                        infoText.setText(infoTemp);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }

                infoLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                infoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                // fillTrackInfo leaves this empty unless real stream stats arrived, so on that
                // path the section shows only for live items with stats.
                if ((infoTemp = infoShoutcast) == null ||
                    infoTemp.length() <= 0)
                {
                    if (infoLabel == null)
                        ;
                    else infoLabel.setVisibility(View.GONE);

                    if (infoLine == null)
                        ;
                    else infoLine.setVisibility(View.GONE);

                    if (infoText == null)
                        ;
                    else infoText.setVisibility(View.GONE);
                }
                else
                {
                    if (infoLabel == null)
                        ;
                    else infoLabel.setVisibility(View.VISIBLE);

                    if (infoLine == null)
                        ;
                    else infoLine.setVisibility(View.VISIBLE);

                    if (infoText == null)
                        ;
                    else
                    {
                        infoText.setText(infoTemp);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }

                infoLabel = trackInfoView.findViewById(R.id.description_heading);
                infoLine = trackInfoView.findViewById(R.id.description_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.description_text);

                if ((infoTemp = infoDescription) == null ||
                    infoTemp.length() <= 0)
                {
                    if (infoLabel == null)
                        ;
                    else infoLabel.setVisibility(View.GONE);

                    if (infoLine == null)
                        ;
                    else infoLine.setVisibility(View.GONE);

                    if (infoText == null)
                        ;
                    else infoText.setVisibility(View.GONE);
                }
                else
                {
                    if (infoLabel == null)
                        ;
                    else infoLabel.setVisibility(View.VISIBLE);

                    if (infoLine == null)
                        ;
                    else infoLine.setVisibility(View.VISIBLE);

                    if (infoText == null)
                        ;
                    else
                    {
                        // The saved scroll offset is restored only in this branch, that is, only
                        // when the track has a description.
                        infoText.setText(infoTemp);
                        infoText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once laid out
                        final ScrollView wrapperInfo = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (wrapperInfo == null) ;
                        else wrapperInfo.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                wrapperInfo.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }

                break;
            }

            case DIALOG_FETCHING_TRACK_INFO:
            {
                final AudioItem item = pendingItem;

                // With no item to fetch, the progress dialog is removed by a post, which runs
                // after showDialog has finished, and the user is told.
                if (item == null)
                {
                    if (handler != null)
                        handler.post(new Audio67297TrackInfoErrorRunnable(this));
                }
                else if (item.source.isLiveStream())
                {
                    // For live sources, stream stats are fetched only for a URI different from
                    // lastBadHtml. Otherwise the dialog opens with the track's own fields.
                    if (!isNewHtml(item.uri))
                        showTrackInfo(item, ShoutcastInfo.empty());
                    else
                    {
                        pendingItem = item;

                        // Kept in pendingLoader so cancelling the progress dialog, or onDestroy,
                        // can stop it.
                        ShoutcastInfoLoader shoutcastLoader = new ShoutcastInfoLoader(new Audio67297TrackInfoCallback(this, item));
                        pendingLoader = shoutcastLoader;
                        shoutcastLoader.execute(new String[]{item.uri});
                    }
                }
                else
                {
                    pendingItem = item;

                    // The tags read by the loader fill dialog 2; without tags it shows the item's
                    // title and description.
                    TrackDetailsListener callback = new Audio67297TrackDetailsHandler(this, item);

                    // Asset items are opened as file descriptors from the app's packaged assets,
                    // and any other URI goes to TrackInfoLoader as a string.
                    if (item.isAsset())
                    {
                        AssetInfoLoader assetLoader = new AssetInfoLoader(callback);
                        pendingLoader = assetLoader;

                        try
                        {
                            String itemUri = item.uri;
                            // Asset paths are relative to the playlist's folder when it has one:
                            // folder "f" and URI "t.mp3" give "f/t.mp3". A playlist still loading
                            // after a rotation gives no folder, and a failed open shows the item.
                            String assetFolder = playlist != null ? playlist.filesDirectoryPath : null;

                            if (assetFolder == null ||
                                "".equals(assetFolder));
                            else itemUri = assetFolder + "/" + itemUri;

                            // openFd throws an IOException for an asset that doesn't exist and
                            // also for one stored compressed.
                            AssetFileDescriptor file = getAssets().openFd(itemUri);
                            assetLoader.execute(new AssetFileDescriptor[]{file});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            pendingLoader = null;
                            pendingItem = null;

                            // Show what is known about the track without its metadata
                            if (handler == null)
                                ;
                            else handler.post(new Audio67297NoDetailsHandler(this, item));
                        }
                    }
                    else
                    {
                        TrackInfoLoader trackLoader = new TrackInfoLoader(callback);
                        pendingLoader = trackLoader;
                        trackLoader.execute(new String[]{item.uri});
                    }
                }

                break;
            }

            default:
                ;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Read on every start, so a changed preference takes effect on return to this screen.
        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // serviceBinding keeps a second bindService from starting while the first connection is
        // still pending.
        if (serviceBound || serviceBinding) ;
        else
        {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.mivorio.dev442089.app485010.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev442089.app485010.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not already running.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register the broadcast receivers.
        if (audioReceiver == null)
        {
            // Each receiver is registered only while its field is null, and onStop unregisters and
            // clears it, so each is registered once per start.
            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.mivorio.dev442089.app485010.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev442089.app485010.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev442089.app485010.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev442089.app485010.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev442089.app485010.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver == null) ;
            else broadcastManager.registerReceiver(
                    audioReceiver, audioServiceFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.mivorio.dev442089.app485010.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev442089.app485010.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver == null) ;
            else broadcastManager.registerReceiver(
                    ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev442089.app485010.Audio67297.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev442089.app485010.Audio67297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev442089.app485010.Audio67297.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev442089.app485010.Audio67297.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev442089.app485010.Audio67297.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver == null)
                ;
            else broadcastManager.registerReceiver(
                    playlistReceiver, playlistFilter);
        }

        // Initialize any of the UI that is dependent on the service being
        // available.
        refreshPlaybackUi();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The list position is saved on every pause, so it survives the process being killed
        // afterwards.
        saveListPosition();
        pausedFlag = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists: re-expand when the manager's last step was an expansion, and
        // reload with the one-day limit when it was a save.
        if (!playlistExpandable)
            ;
        else
        {
            AdManager.onActivityRestart();
            ExpandStatus status =
                    Audio67297_PlaylistManager.readStatus(this);

            if (status == ExpandStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == ExpandStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist not yet saved by the manager is written out before the activity
        // stops.
        if (!playlistExpandable ||
                Audio67297_PlaylistManager.isSavingOrExpanding(this));
        else savePlaylist();

        if (cacheSyncTask == null) ;
        else
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            // Unbinding also covers a bind that is still pending. Both flags are reset, so the
            // next onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver == null)
            ;
        else
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver == null)
            ;
        else
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver == null)
            ;
        else
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again. On the next start
        // refreshPlaybackUi also takes the service's title.
        trackTitleView = null;
        seekBar = null;

        // The refresh progress stops with the screen, and onRestart expands again when the
        // manager's last step was an expansion.
        hideRefreshAction();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        pausedFlag = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // An unfinished fetch is saved, so after recreation it counts as showing track info.
        if (pendingItem == null)
            ;
        else bundle.putParcelable("GettingTrackInfo", pendingItem);

        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is shown. Otherwise
        // none is saved and onCreate falls back to 0.
        if (!showingTrackInfo || trackInfoView == null)
            ;
        else
        {
            final View wrapperInfo = trackInfoView.findViewById(R.id.scrollview);

            if (wrapperInfo == null)
                ;
            else
            {
                trackInfoScrollY = wrapperInfo.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", infoTitle);
        bundle.putString("TrackInfoAlbum", infoAlbum);
        bundle.putString("TrackInfoArtist", infoArtist);
        bundle.putString("TrackInfoYear", infoYear);
        bundle.putString("TrackInfoShoutcast", infoShoutcast);
        bundle.putString("TrackInfoDescription", infoDescription);
        // Saving startProgressWhenReady lets the recreated menu resume the refresh progress in
        // onCreateOptionsMenu.
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // onCreate puts this text back into the title before any service update.
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onDestroy()
    {
        // A running info fetch is cancelled before the activity goes away.
        if (pendingLoader == null)
            ;
        else
        {
            pendingLoader.cancel(true);
            pendingLoader = null;
        }

        // pendingItem is dropped even when no loader was running, so nothing refers to the item
        // afterwards.
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdHolder =
                (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, contentAdHolder);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Row context entries use the row position as their item id. -1 marks an entry that isn't
        // one of them.
        int position = item.getItemId();

        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId)
        {
            // Showing dialog 3 is what starts the fetch, through onPrepareDialog. Here the item is
            // only recorded.
            case MENU_GROUP_TRACK_INFO:
            {
                if (playlist == null)
                    break;

                AudioItem audioItem = playlist.getItem(position);

                if (audioItem == null)
                    break;

                pendingItem = audioItem;
                showDialog(DIALOG_FETCHING_TRACK_INFO);
                break;
            }

            // Asks the cache to download the row's track and then fire desiredAction, a PLAY
            // intent for AudioService with this row and playlist. With the cache service bound the
            // request goes straight to it; otherwise it is sent as a DOWNLOAD intent with autoplay
            // on.
            case 11:
            {
                if (playlist == null)
                    ;
                else
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem == null)
                        ;
                    else if (!audioItem.isDownloadable())
                        ;
                    else if (audioItem.source.isLiveStream())
                        ;
                    else
                    {
                        // Each PendingIntent gets its own request code from IdGenerator. Intents
                        // that differ only in their extras would otherwise count as the same
                        // PendingIntent, and with flags 0 the existing one would come back with
                        // its old extras, for example another row's index.
                        int requestCode = IdGenerator.nextId();
                        String desiredItemTitle = audioItem.title;
                        Intent desiredIntent = new Intent("com.mivorio.dev442089.app485010.audio.action.PLAY",
                            null, this, AudioService.class);
                        desiredIntent.putExtra("com.mivorio.dev442089.app485010.extra.TRACK_INDEX", position);
                        desiredIntent.putExtra("com.mivorio.dev442089.app485010.extra.PLAYER_TYPE", 0);

                        if (playlist == null)
                            ;
                        else desiredIntent.putExtra("com.mivorio.dev442089.app485010.extra.PLAYLIST_ID", playlist.playlistId);

                        desiredIntent.putExtra("com.mivorio.dev442089.app485010.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio67297_PlaylistManager.getActionPrefix());

                        if (desiredItemTitle == null ||
                            desiredItemTitle.isEmpty());
                        else desiredIntent.putExtra("com.mivorio.dev442089.app485010.extra.TITLE", desiredItemTitle);

                        // A PendingIntent for loading this screen's playlist file travels in the
                        // play intent's extras, along with the manager's action prefix.
                        Intent loadIntent = Audio67297_PlaylistManager.createLoadIntent(this, "Audio67297_playlist.json");
                        desiredIntent.putExtra("com.mivorio.dev442089.app485010.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent desiredAction = PendingIntent.getService(this, requestCode, desiredIntent, 0);

                        // PendingIntent.getService can return null; the user is told the service
                        // could not be started.
                        if (desiredAction == null)
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        else
                        {
                            if (cacheService != null)
                                cacheService.enqueueDownload(audioItem.uri, false, true, desiredAction);
                            else
                            {
                                // Let the cache service download the track and play it when done.
                                Intent serviceIntent = new Intent(
                                    "com.mivorio.dev442089.app485010.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev442089.app485010.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev442089.app485010.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev442089.app485010.extra.AUTOPLAY_INTENT", desiredAction);
                                startService(serviceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }

                break;
            }

            // Download without autoplay. Like the case above, it uses the bound cache service when
            // there is one and a DOWNLOAD intent otherwise.
            case 12:
            {
                if (playlist == null)
                    ;
                else
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem == null)
                        ;
                    else if (!audioItem.isDownloadable())
                        ;
                    else if (audioItem.source.isLiveStream())
                        ;
                    else if (cacheService != null)
                        cacheService.download(
                            audioItem.uri);
                    else
                    {
                        Intent serviceIntent = new Intent(
                            "com.mivorio.dev442089.app485010.AudioCache.action.DOWNLOAD",
                            null, this.getApplicationContext(),
                            AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev442089.app485010.extra.FROM_URI", audioItem.uri);
                        serviceIntent.putExtra("com.mivorio.dev442089.app485010.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                    }
                }

                break;
            }

            // Needs a bound cache service, because there is no intent route for stopping.
            case 13:
            {
                if (playlist == null || cacheService == null)
                    ;
                else
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem == null)
                        ;
                    else cacheService.cancel(audioItem.uri);
                }

                break;
            }

            // MENU_GROUP_PLAY_PAUSE and 15 both start the row.
            case MENU_GROUP_PLAY_PAUSE:  // Fall through
            case 15:
            {
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Acts only when this playlist is the service's and the row is the current one. It then sends
            // the service's pause action.
            case 16:
            {
                if (audioService == null || playlist == null)
                    ;
                else if (!playlist.equalsPlaylist(audioService.getPlaylist()))
                    ;
                else if (!playlist.isCurrentIndex(position))
                    ;
                else
                {
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            // Same conditions as above, but it sends the stop action.
            case 17:
            {
                if (audioService == null || playlist == null)
                    ;
                else if (!playlist.equalsPlaylist(audioService.getPlaylist()))
                    ;
                else if (!playlist.isCurrentIndex(position))
                    ;
                else
                {
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            // Seeks to 0 only for the current row of the playlist being played. The row's cached
            // resume position is set to 0 whenever the cache service is bound.
            case 18:
            {
                if (audioService == null || playlist == null)
                    ;
                else if (playlist.equalsPlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                    audioService.seekTo(0);

                    if (cacheService != null)
                        cacheService.setResumePosition(playlist.getUri(position), 0);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if (cacheService != null)
                {
                    // Example: for row 2 of a list the service isn't playing, only its saved
                    // resume position goes to 0, and the rows redraw.
                    cacheService.setResumePosition(playlist.getUri(position), 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

                break;
            }

            // Deletes the row's cached file, through the bound cache service or else through a
            // DELETE intent.
            case 19:
            {
                if (playlist == null)
                    ;
                else
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem == null)
                        ;
                    else if (cacheService != null)
                        cacheService.delete(audioItem.uri);
                    else
                    {
                        Intent serviceIntent = new Intent(
                            "com.mivorio.dev442089.app485010.AudioCache.action.DELETE",
                            null, this.getApplicationContext(),
                            AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev442089.app485010.extra.FROM_URI", audioItem.uri);
                        startService(serviceIntent);
                    }
                }

                break;
            }

            // Write-settings access is checked first, then the storage permission. Both steps keep
            // the row and the type in the pending fields.
            case MENU_GROUP_RINGTONE:
            {
                if (!ringtoneAllowed)
                    ;
                else if (!canWriteSettings())
                    requestWriteSettingsPermission(MENU_GROUP_RINGTONE, position);
                else setSoundWithPermission(MENU_GROUP_RINGTONE, position);

                break;
            }

            case MENU_GROUP_NOTIFICATION_SOUND:
            {
                if (!notificationAllowed)
                    ;
                else if (!canWriteSettings())
                    requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, position);
                else setSoundWithPermission(MENU_GROUP_NOTIFICATION_SOUND, position);

                break;
            }

            case MENU_GROUP_ALARM_SOUND:
            {
                if (!alarmAllowed)
                    ;
                else if (!canWriteSettings())
                    requestWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, position);
                else setSoundWithPermission(MENU_GROUP_ALARM_SOUND, position);

                break;
            }

            case MENU_GROUP_SHARE:
            {
                if (!shareAllowed)
                    ;
                else
                {
                    AudioItem audioItem;
                    Intent intent = null;

                    if (playlist == null)
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    else if ((audioItem = playlist.getItem(position)) == null)
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    else
                    {
                        String audioTitle = describeItem(audioItem);

                        // The same fallback as the toolbar share: the app title goes into
                        // listening_to when the description came out empty.
                        if (audioTitle.length() == 0)
                        {
                            audioTitle =
                                getString(R.string.listening_to, AppInfoUtils.getAppTitle(this, appTitleId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, audioTitle);
                    }

                    if (intent == null) ;
                    else startActivity(intent);
                }

                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        // Every handled group returns true, even when a check above made it do nothing.
        return  true;
    }

    /**
     * The request codes are the MENU_GROUP values used in setSoundWithPermission. An empty
     * grantResults, as for an interrupted request, counts as denied. The pending request is
     * cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case MENU_GROUP_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case MENU_GROUP_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * resultCode is not used. Access is checked again directly once the settings screen closes,
     * and a request still pending then goes on to the storage permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    // Both pending fields must still be set. -1 in either means the request was
                    // already settled or declined.
                    if (pendingRequestType == -1 ||
                        pendingTrackIndex == -1);
                    else
                    {
                        setSoundWithPermission(pendingRequestType, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }

                break;
        }

        // super runs for every request code, including the one handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Broadcast receiver for cache service state management
     */
    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent data)
        {
        }
    }

    /**
     * Broadcast receiver that checks for playback events, so the UI can be synced with the
     * currently playing item.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent data)
        {
            String action = data.getAction();

            // Broadcasts are ignored while the service is unbound or playing another playlist.
            if (!isPlayingThisPlaylist()) return;

            // The playback state (currently playing or not) changed.
            if ("com.mivorio.dev442089.app485010.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = data.getStringExtra("com.mivorio.dev442089.app485010.extra.STATE");
                data.getIntExtra("com.mivorio.dev442089.app485010.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is absent or names no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        // Preparing already counts as playing for the play and pause buttons, and
                        // the bar restarts at 0:00.
                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;

                    // Playing redraws everything from the service, which also restarts the
                    // progress updater.
                    case Playing:
                    {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }

                    // Paused leaves the bar and the times where they are, and blinks the current
                    // time instead.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlink();

                        break;
                    }

                    case Stopped:
                    {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // A stop clears the title unless it already reads "no track".
                        if (statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                        {
                        }
                        else
                        {
                            setTrackTitle("");
                        }

                        break;
                    }

                    default:
                        break;
                }

                // After any state change the rows are redrawn, so their indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev442089.app485010.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar == null)
                    ;
                else
                {
                    // A broadcast without a position moves the bar to 0.
                    int pos = data.getIntExtra("com.mivorio.dev442089.app485010.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
            }
            else if ("com.mivorio.dev442089.app485010.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String newTitle =
                        data.getStringExtra("com.mivorio.dev442089.app485010.extra.NOW_PLAYING_TEXT");

                // Empty text becomes "no track". While the service is stopped, a real title on
                // screen is blanked instead of replaced. In every other case the new text is
                // shown.
                if (newTitle == null ||
                    newTitle.length() == 0)
                    newTitle = getString(R.string.no_track);
                else if (audioService == null ||
                    audioService.getPlaybackState() !=
                    AudioService.PlaybackState.Stopped)
                    ;
                else if (statusText == null ||
                    statusText.equals(getString(R.string.no_track)))
                    ;
                else newTitle = "";

                // Example: the service is stopped, the screen shows "Song", and the new text is
                // "Next", so the title becomes empty instead of "Next".
                setTrackTitle(newTitle);
            }
            else if ("com.mivorio.dev442089.app485010.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev442089.app485010.broadcast.ERROR".equals(action))
            {
                // A broadcast without a message leaves the title as it is.
                String errorMessage = data.getStringExtra("com.mivorio.dev442089.app485010.extra.ERROR_MESSAGE");

                if (errorMessage == null)
                    ;
                else setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent data)
        {
            String action = data.getAction();

            if ("com.mivorio.dev442089.app485010.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.mivorio.dev442089.app485010.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * Manage playlist loading / saving events.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent data)
        {
            String action = data.getAction();

            if ("com.mivorio.dev442089.app485010.Audio67297.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist field is replaced, so it compares the service's
                // list with the old one. No service gives false. A service without a playlist
                // gives true.
                boolean playingThisPlaylist = audioService == null ?
                    false :
                    audioService.getPlaylist() == null ?
                        true :
                        audioService.getPlaylist().equalsPlaylist(
                            playlist);
                // The current shuffle and repeat choices are read first and override the ones
                // stored with the loaded list.
                Playlist.RepeatMode currentRepeatMode =
                    getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode =
                    getShuffleMode();
                // Get the loaded playlist and update the UI accordingly.
                Playlist savedList = Audio67297_PlaylistManager.getCurrentPlaylist();

                if (savedList != null)
                {
                    playlist = savedList;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // syncServicePlaylist runs before refreshList, so the selection copied from
                    // the service is in place when the rows are drawn.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIcons();
                    // The list is written back with the modes just applied.
                    savePlaylist();

                    if (!playingThisPlaylist)
                        ;
                    else
                    {
                        // audioService is non-null here, because playingThisPlaylist is false
                        // whenever it is null.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The controls are redrawn after the service may have received the new list.
                    refreshPlaybackUi();

                    // A paused track of this playlist starts blinking again after the refresh.
                    if (audioService == null || !isPlayingThisPlaylist() ||
                        audioService.getPlaybackState() !=
                        AudioService.PlaybackState.Paused)
                        ;
                    else startBlink();
                }
            }
            else if ("com.mivorio.dev442089.app485010.Audio67297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The playlist couldn't be loaded, so expand it.
                expandPlaylist();
            }
            else if ("com.mivorio.dev442089.app485010.Audio67297.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same rule as for PLAYLIST_LOADED: no service gives false, and a service without
                // a playlist gives true.
                boolean playingThisPlaylist = audioService == null ?
                    false :
                    audioService.getPlaylist() == null ?
                        true :
                        audioService.getPlaylist().equalsPlaylist(
                            playlist);
                Playlist.RepeatMode currentRepeatMode =
                    getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode =
                    getShuffleMode();
                // Get the expanded playlist and update the UI accordingly.
                Playlist savedList = Audio67297_PlaylistManager.getCurrentPlaylist();

                if (savedList != null)
                {
                    playlist = savedList;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // Same order as for a loaded list: service sync first, then the rows, then the
                    // mode icons.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIcons();

                    // No savePlaylist here. The expand request asked the manager to save after
                    // expanding.
                    if (!playingThisPlaylist)
                        ;
                    else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh action stops in every case, including when no expanded list came
                // back.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev442089.app485010.Audio67297.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.mivorio.dev442089.app485010.Audio67297.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusId = data.getStringExtra(
                    "com.mivorio.dev442089.app485010.PlaylistManager.extra.STATUS");

                if (statusId == null)
                    ;
                else
                {
                    // valueOf throws for a status string that isn't an ExpandStatus name. Only
                    // ERROR_EXPANDING stops the refresh action; other statuses are ignored.
                    ExpandStatus status = ExpandStatus.valueOf(statusId);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Whether the parent screen can be reached depends only on the current theme matching
        // "material".
        return themeHelper.matchesTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent screens come from a shared string array of class names.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
