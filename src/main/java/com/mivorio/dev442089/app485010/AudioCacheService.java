/*
 * Keeps an in-memory cache of audio items tied to a named cache file, and downloads, saves, loads
 * and deletes entries for clients that bind to or start the service. File and network work runs in
 * other services (AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater, FileDownloader). Their
 * results come back as local broadcasts, which the four inner receivers turn into cache state
 * changes and the service's own AudioCache broadcasts. activeCount and pendingDownloads track
 * downloads in flight so that the foreground notification comes down and a save runs when the last
 * one ends. A static registry, shared by all instances in the process, maps each cache file name
 * to its AudioCacheMap.
 */
package com.mivorio.dev442089.app485010;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PendingRequest {
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the cache file the working map belongs to. An empty value means no file has been
     * chosen yet, which setCurrent treats as a cue to merge the working entries into the first
     * file chosen. enqueueDownload also stamps this name on each download request.
     */
    private String currentFilename = "";
    /**
     * Name of the save in progress, or empty. startSaver uses it to skip a repeat request for the
     * same name, and the saver receiver ignores results for any other name.
     */
    private String savingName;
    /**
     * Name of the load in progress, or empty. loadFile uses it to skip a repeat request, and the
     * loader receiver matches CANCELLED and error results against it.
     */
    private String loadingName;
    /**
     * File to load once the running save reports back; each saver result clears it after starting
     * the load.
     */
    private String pendingFilename = "";
    /**
     * Working map that every item getter and setter in this class delegates to. It is replaced by
     * switchCurrent and by a merge-and-delete load, and is null after onDestroy, where each
     * accessor falls back to an empty value.
     */
    private AudioCacheMap cache;
    /**
     * Set on every status change and after each load; hasChanged compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set when a save reports SAVED for the name in savingName.
     */
    private long lastSaveTime;
    private NotificationManager nm;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URLs of downloads this service counts in activeCount. It is null rather than empty when
     * nothing is pending, so each removal site sets it back to null after removing the last URL.
     */
    private Set<String> pendingDownloads;
    private PendingRequest.StatusListener statusListener;
    /**
     * Number of download jobs holding the foreground notification. It goes up once per started or
     * adopted download and down once per finish, cancel or error, and is clamped at zero before
     * the save and stopForeground run.
     */
    private int activeCount;

    /**
     * Field initializers run before the constructor body, so fileDeleteListener is already set
     * here; the status listener is attached later, in onCreate.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap(1024, fileDeleteListener);
    }

    /**
     * Same capacity as the literal passed to every AudioCacheMap this class creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Built once and reused, so each progress update only changes the text and progress bar. The
     * "audio_cache" channel it names is created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Each call adds one unit to activeCount. Because the notification id is fixed, a repeat call
     * replaces the shown notification rather than adding a second one.
     */
    private void showForegroundNotification(Notification n) {
        activeCount++;
        startForeground(R.id.audio_download_notification, n);
    }

    /**
     * Shared by every instance in the process and created on first registration; ConcurrentHashMap
     * allows access from more than one thread.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * A null or empty name is ignored. A null map removes the entry for that name, and any other
     * map replaces it.
     */
    public static void registerMap(String filename, AudioCacheMap aMap) {
        if (filename != null && filename.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (audioCacheMaps != null) {
                if (aMap != null) {
                    audioCacheMaps.put(filename, aMap);
                } else {
                    audioCacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unregistered name, or when nothing has been
     * registered yet.
     */
    public static AudioCacheMap getMap(String filename) {
        AudioCacheMap aMap = null;

        if (filename!= null && filename.length() > 0 && audioCacheMaps != null) {
            aMap = audioCacheMaps.get(filename);
        }

        return aMap;
    }

    /**
     * Stores a persistent "notfound_" + filename flag in the service's private preferences. apply
     * writes it asynchronously, and nothing in this class ever clears it, so mergeAndDelete skips
     * that name from then on.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + filename, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound. It is false for a null or empty name or when the
     * flag is absent.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;

        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                notFound = sharedPrefs.getBoolean("notfound_" + filename, false);
            }
        }

        return notFound;
    }

    /**
     * Makes filename the current file. If a map is already registered under that name, it is
     * reused and the listeners are moved onto it; otherwise a fresh map is registered and a load
     * is started.
     */
    private void switchCurrent(String filename, boolean mergeCache) {
        AudioCacheMap aMap = getMap(filename);
        // In this branch the previous working map is replaced without being merged, even when
        // mergeCache is true. The load started here reports back through the LOADED broadcast,
        // which calls switchCurrent again with merging.
        if (aMap == null) {
            cache = new AudioCacheMap(1024, fileDeleteListener);
            cache.statusListener = internalStatusListener;
            registerMap(filename, cache);
            loadFile(filename);
        } else {
            aMap.fileDeleteListener = fileDeleteListener;
            aMap.statusListener = internalStatusListener;

            // The identity check keeps a map from being merged into itself when the registered map
            // is already the working one.
            if (mergeCache && cache != null && aMap != cache) {
                aMap.merge(cache);
            }

            cache = aMap;
        }

        currentFilename = filename;
    }

    /**
     * Starts a save only if a status change or load happened after the last completed save.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Registers the working map under its name, then always saves, whether or not anything
     * changed.
     */
    private void saveCurrent() {
        registerMap(currentFilename, cache);
        save(currentFilename);
    }

    /**
     * Example: a change at 1000 ms and a save at 1500 ms give false; a later change at 1600 ms
     * makes it true again.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned first, because every receiver registration below goes through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        CachePreferences.init(this);

        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // On Android O and later a notification must name an existing channel, so startForeground
        // would fail without it. The channel is low importance, hidden on the lock screen, and has
        // no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            nm.createNotificationChannel(channel);
        }

        // Keeps the map built by the constructor unless it is missing or the shared EMPTY
        // instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(1024, fileDeleteListener);
        }
        // From here on, every status change on the working map updates lastChangeTime and is
        // rebroadcast.
        cache.statusListener = internalStatusListener;

        // Each receiver is guarded by a null check, so it is registered at most once per instance;
        // onDestroy unregisters each one and sets it back to null.
        if (downloaderReceiver == null) {
            IntentFilter filters = new IntentFilter("com.mivorio.dev442089.app485010.FileDownloader.broadcast.DOWNLOADED");
            filters.addAction("com.mivorio.dev442089.app485010.FileDownloader.broadcast.DOWNLOADING");
            filters.addAction("com.mivorio.dev442089.app485010.FileDownloader.broadcast.PROGRESS");
            filters.addAction("com.mivorio.dev442089.app485010.FileDownloader.broadcast.CANCELLED");
            filters.addAction("com.mivorio.dev442089.app485010.FileDownloader.broadcast.ERROR");
            // An incoming intent matches only if every category it carries is listed in the
            // filter. Listing CATEGORY_DEFAULT lets senders that add it, as this class's own
            // broadcasts do, still match.
            filters.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filters);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filters = new IntentFilter("com.mivorio.dev442089.app485010.AudioCacheSaver.broadcast.SAVED");
            filters.addAction("com.mivorio.dev442089.app485010.AudioCacheSaver.broadcast.CANCELLED");
            filters.addAction("com.mivorio.dev442089.app485010.AudioCacheSaver.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filters);
                // Starts from an empty name, so the first save request and its result check
                // compare against a known value.
                savingName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filters = new IntentFilter("com.mivorio.dev442089.app485010.AudioCacheLoader.broadcast.LOADED");
            filters.addAction("com.mivorio.dev442089.app485010.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filters.addAction("com.mivorio.dev442089.app485010.AudioCacheLoader.broadcast.CANCELLED");
            filters.addAction("com.mivorio.dev442089.app485010.AudioCacheLoader.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filters);
                // Same reset for loads, so loadFile's first comparison is against an empty name.
                loadingName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filters = new IntentFilter("com.mivorio.dev442089.app485010.AudioCacheUpdater.broadcast.SAVED");
            filters.addAction("com.mivorio.dev442089.app485010.AudioCacheUpdater.broadcast.CANCELLED");
            filters.addAction("com.mivorio.dev442089.app485010.AudioCacheUpdater.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filters);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients receive the service instance through ServiceBinder and call its public methods
        // directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when a client binds again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // START only brings the service up; all real work arrives as later calls or actions.
        if (action.equals("com.mivorio.dev442089.app485010.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        // An empty or missing FILENAME falls back to the current file. If both are empty,
        // startSaver ignores the request.
        if (action.equals("com.mivorio.dev442089.app485010.AudioCache.action.SAVE_CACHE")) {
            String fileNameToSave = intent.getStringExtra("com.mivorio.dev442089.app485010.extra.FILENAME");
            if ((fileNameToSave == null || fileNameToSave.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                fileNameToSave = currentFilename;
            }
            // With ONLY_IF_CHANGED true, the save runs only when hasChanged reports a change since
            // the last save; without it, the save always runs.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev442089.app485010.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged()) {
                save(fileNameToSave);
            }

            return START_NOT_STICKY;
        }
        // Same fallback to the current file as for saves. loadFile skips an empty name or one
        // already loading.
        if (action.equals("com.mivorio.dev442089.app485010.AudioCache.action.LOAD_CACHE")) {
            String fileNameToLoad = intent.getStringExtra("com.mivorio.dev442089.app485010.extra.FILENAME");
            if ((fileNameToLoad == null || fileNameToLoad.length() == 0) &&
                currentFilename != null && currentFilename.length() > 0) {
                fileNameToLoad = currentFilename;
            }
            loadFile(fileNameToLoad);

            return START_NOT_STICKY;
        }
        // Accepted but does nothing.
        if (action.equals("com.mivorio.dev442089.app485010.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        }
        // OVERWRITE, AUTOPLAY and AUTOPLAY_INTENT are passed through to enqueueDownload unchanged.
        if (action.equals("com.mivorio.dev442089.app485010.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.mivorio.dev442089.app485010.extra.FROM_URI");

            enqueueDownload(url, intent.getBooleanExtra("com.mivorio.dev442089.app485010.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.mivorio.dev442089.app485010.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.mivorio.dev442089.app485010.extra.AUTOPLAY_INTENT"));

            return START_NOT_STICKY;
        }
        // The boolean result of delete is not used here.
        if (action.equals("com.mivorio.dev442089.app485010.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.mivorio.dev442089.app485010.extra.FROM_URI");

            delete(url);

            return START_NOT_STICKY;
        }

        // Every action, known or not, returns START_NOT_STICKY, so Android does not recreate the
        // service with these intents after it is killed.
        return START_NOT_STICKY;
    }

    /**
     * Asks the loader to read another cache file, flagged MERGE_AND_DELETE. The loader receiver
     * then merges the working entries into it, adopts the result and deletes the file. Names
     * already marked not found and the current file are skipped.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0 && !isNotFound(this, filename)) {
            if (!filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev442089.app485010.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev442089.app485010.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Example: with current "" and a new name "a", switchCurrent("a", true) carries the unnamed
     * entries over. With current "b" and a new name "a", "b" is saved first and the code falls
     * through to switchCurrent("a", false). With current "a" and name "a", nothing happens.
     */
    public final void setCurrent(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(currentFilename)) {
                    if (currentFilename != null && currentFilename.length() > 0) {
                        // After the save is started, control falls out of the if blocks to the
                        // switchCurrent call below.
                        saveCurrent();
                    } else {
                        switchCurrent(filename, true);
                        return;
                    }
                } else {
                    return;
                }
            }

            // Also reached when cache is null, where there is nothing to merge.
            switchCurrent(filename, false);
        }
    }

    /**
     * These setters and the ones that follow only forward to the working map and do nothing after
     * onDestroy has cleared it.
     */
    public final void setState(String url, CacheItem.State aState) {
        if (cache != null) {
            cache.setState(url, aState);
        }
    }

    public final void setSize(String url, int aSize) {
        if (cache != null) {
            cache.setSize(url, aSize);
        }
    }

    public final void setSizeAndState(String url, int aSize, CacheItem.State aState) {
        if (cache != null) {
            cache.setSizeAndState(url, aSize, aState);
        }
    }

    public final void setAvailable(String url, boolean available) {
        if (cache != null) {
            cache.setAvailable(url, available);
        }
    }

    /**
     * Starts AudioCacheLoader for a non-empty name unless that same name is already loading. It
     * records the name in loadingName and clears pendingFilename if it was waiting for this load.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev442089.app485010.extra.FILENAME", filename);

                loadingName = filename;
                startService(intent);
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Always saves the working map, under whatever name is given.
     */
    private void save(String fileNameToSave) {
        startSaver(fileNameToSave, cache);
    }

    /**
     * Registers the map under the target name before starting the saver, so getMap returns it by
     * that name.
     */
    private void startSaver(String fileNameToSave, AudioCacheMap aMap) {
        if (fileNameToSave != null && fileNameToSave.length() > 0 && aMap != null) {
            // A request for the name already being saved is dropped. A request for a different
            // name replaces savingName, so only the newer save's result is acted on.
            if (!fileNameToSave.equals(savingName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerMap(fileNameToSave, aMap);
                intent.putExtra("com.mivorio.dev442089.app485010.extra.FILENAME", fileNameToSave);

                savingName = fileNameToSave;
                // On Android O and later a service started this way must call startForeground soon
                // after it starts.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Empty when the service has been destroyed.
     */
    public final String getDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    /**
     * Turns FileDownloader broadcasts into cache state changes, AudioCache broadcasts and
     * notification updates, and releases activeCount and the pending entry when a download ends.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // For requests built by enqueueDownload, this is the currentFilename stamped at
            // enqueue time, so switching files afterwards makes isCurrentFile false for the
            // earlier downloads.
            String filename = intent.getStringExtra("com.mivorio.dev442089.app485010.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = filename != null && filename.equals(currentFilename);

            if ("com.mivorio.dev442089.app485010.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev442089.app485010.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // Each branch acts only on downloads for the current file, or on URLs that the
                    // working map already holds.
                    if (isCurrentFile || cache.contains(url)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev442089.app485010.extra.TO_PATH");

                        cache.setState(url, CacheItem.State.DOWNLOADING);
                        // A download started elsewhere becomes pending here and is counted, so its
                        // completion takes back only its own share of activeCount.
                        if (!isPending(url)) activeCount++;
                        addPending(url);

                        broadcastDownloading(url, toPath);
                    }
                }
            }
            // Marks the item available and DOWNLOADED, fires the optional autoplay PendingIntent,
            // and releases the pending entry and its activeCount share. For another file it also
            // forwards the result to AudioCacheUpdater.
            if ("com.mivorio.dev442089.app485010.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev442089.app485010.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentFile || cache.contains(url)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev442089.app485010.extra.TO_PATH");

                        cache.setAvailable(url, true);
                        cache.setState(url, CacheItem.State.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev442089.app485010.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            // A cancelled PendingIntent is ignored; the download is still
                            // recorded.
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev442089.app485010.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the URL is removed from pendingDownloads below, otherwise
                        // isPending would always be false here.
                        boolean pending = isCurrentFile || isPending(url);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(url, toPath);
                        // When the last counted download ends, the cache is saved if changed and
                        // the notification is removed.
                        if (pending) {
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Example: a download enqueued while "a" was current finishes after the switch
                    // to "b". AudioCacheUpdater records the file in "a"'s cache, and its SAVED
                    // result releases the pending entry if this branch's cache check did not
                    // already do so.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra("com.mivorio.dev442089.app485010.extra.TO_PATH");

                        if (filename != null && !filename.isEmpty() &&
                                url != null && !url.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            // Copies every original extra, then sets the cache file name, KEY and
                            // PATH the updater reads.
                            Intent i = new Intent("com.mivorio.dev442089.app485010.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("com.mivorio.dev442089.app485010.extra.AUDIO_CACHE_FILENAME", filename);
                            i.putExtra("com.mivorio.dev442089.app485010.extra.KEY", url);
                            i.putExtra("com.mivorio.dev442089.app485010.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            } else if ("com.mivorio.dev442089.app485010.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev442089.app485010.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentFile || cache.contains(url)) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev442089.app485010.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev442089.app485010.extra.TOTAL_BYTES", 0);
                        String displayName = "";
                        String toPath = intent.getStringExtra("com.mivorio.dev442089.app485010.extra.TO_PATH");
                        if (toPath != null) {
                            displayName = toPath;
                            // Takes the text after the last '/' or, failing that, the last '\'.
                            // Example: "/data/cache/song.mp3" shows as "song.mp3"; a path with
                            // neither separator is shown whole.
                            int pathSep = toPath.lastIndexOf('/');
                            if (pathSep < 0) {
                                pathSep = toPath.lastIndexOf('\\');
                            }
                            if (pathSep >= 0) {
                                displayName = toPath.substring(pathSep + 1);
                            }
                        }

                        // Posted under the same id as the foreground notification, so it updates
                        // that notification rather than adding another.
                        Notification n = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) totalBytes, (int) progressBytes, false).build();

                        nm.notify(R.id.audio_download_notification, n);
                    }
                }
            } else if ("com.mivorio.dev442089.app485010.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev442089.app485010.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentFile || cache.contains(url)) {
                        // Releases the pending entry and the activeCount share in the same way as
                        // a finished download, but without any broadcast.
                        cache.setState(url, CacheItem.State.CANCELLED);

                        boolean pending = isCurrentFile || isPending(url);

                        if (pending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev442089.app485010.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev442089.app485010.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentFile || cache.contains(url)) {
                        cache.setState(url, CacheItem.State.ERROR);

                        // A message from the downloader travels in the FILE extra of the
                        // AudioCache ERROR broadcast; without one, the generic broadcastError is
                        // sent.
                        String extraErrorMessage = intent.getStringExtra("com.mivorio.dev442089.app485010.extra.ERROR_MESSAGE");
                        if (extraErrorMessage != null && extraErrorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev442089.app485010.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            errorIntent.putExtra("com.mivorio.dev442089.app485010.extra.FILE", extraErrorMessage);

                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        boolean pending = isCurrentFile || isPending(url);

                        if (pending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver. Only the save named in savingName is acted on. Every
     * outcome clears savingName and starts any load waiting in pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev442089.app485010.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev442089.app485010.extra.FILENAME");

                if (filename != null && filename.equals(savingName)) {
                    // Makes hasChanged false until the next status change or load.
                    lastSaveTime = System.currentTimeMillis();

                    broadcastSaved(filename);

                    savingName = "";

                    // The load deferred until this save ended starts now.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev442089.app485010.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev442089.app485010.extra.FILENAME");

                if (filename != null && filename.equals(savingName)) {
                    broadcastCancelled(filename);

                    savingName = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev442089.app485010.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev442089.app485010.extra.FILENAME");

                if (filename != null && filename.equals(savingName)) {
                    broadcastError();

                    savingName = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded into a file other than the current
     * one. A URL still pending here releases its share of activeCount; the DOWNLOADED broadcast is
     * sent on SAVED either way.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev442089.app485010.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev442089.app485010.extra.KEY");
                if (url != null && url.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev442089.app485010.extra.PATH");

                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev442089.app485010.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev442089.app485010.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Pending here means the downloader receiver did not release it, because the
                    // working map did not hold that URL.
                    if (isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(url, toPath);
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(url, toPath);
                    }
                }
            } else if ("com.mivorio.dev442089.app485010.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev442089.app485010.extra.KEY");
                if (url != null && url.length() > 0) {
                    if (isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev442089.app485010.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev442089.app485010.extra.KEY");
                if (url != null && url.length() > 0) {
                    if (isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheLoader results. Plain loads count only for the current file;
     * merge-and-delete loads fold the working map into the loaded one and delete the file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev442089.app485010.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev442089.app485010.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev442089.app485010.extra.MERGE_AND_DELETE", false);
                    // Reached for loads started by mergeAndDelete, and only while the loaded name
                    // is still not the current file.
                    if (mergeAndDelete) {
                        if (filename != null && filename.length() > 0) {
                            if (!filename.equals(currentFilename)) {
                                AudioCacheMap fileCacheMap = getMap(filename);
                                // If the loader left no map registered under this name, the branch
                                // does nothing and the file is kept.
                                if (fileCacheMap != null) {
                                    if (fileCacheMap != null) {
                                        fileCacheMap.fileDeleteListener = fileDeleteListener;
                                        fileCacheMap.statusListener = internalStatusListener;
                                        // The current entries are merged into the loaded map, and
                                        // that map then becomes the working map for the current
                                        // file.
                                        if (fileCacheMap != cache && cache != null) {
                                            fileCacheMap.merge(cache);
                                        }
                                        cache = fileCacheMap;
                                        // Re-registers the merged map under the current file name,
                                        // replacing the old map there.
                                        registerMap(currentFilename, cache);
                                    }

                                    // The file sits in the app's private files directory. The
                                    // delete runs on FileDeleteTask with an empty callback, so its
                                    // outcome is not reported.
                                    File f = getFileStreamPath(filename);
                                    String tempFileName = f.getAbsolutePath();
                                    if (f.exists()) {
                                        FileDeleteTask fdt = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                            @Override
                                            public void onResult(boolean success) {
                                            }
                                        });
                                        fdt.execute(tempFileName);
                                    }

                                    // Marks the name so that later mergeAndDelete calls skip it,
                                    // and drops its registry entry so getMap no longer returns the
                                    // merged map under the old name.
                                    markNotFound(AudioCacheService.this, filename);

                                    if (filename != null && filename.length() > 0 && audioCacheMaps != null) {
                                        audioCacheMaps.remove(filename);
                                    }

                                    // Counts as a change, so the merged entries are written at the
                                    // next saveIfChanged.
                                    lastChangeTime = System.currentTimeMillis();
                                    broadcastLoaded(filename);
                                }
                            }
                        }
                    } else {
                        // A load for a file that is no longer current is ignored, and loadingName
                        // stays set.
                        if (filename.equals(currentFilename)) {
                            // Picks up the map registered for this file and merges the working
                            // entries into it when the two differ.
                            switchCurrent(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            loadingName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev442089.app485010.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev442089.app485010.extra.FILENAME");

                if (filename != null && filename.equals(loadingName)) {
                    broadcastCancelled(filename);

                    loadingName = "";
                }
            } else if ("com.mivorio.dev442089.app485010.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev442089.app485010.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev442089.app485010.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingName)) {
                        broadcastError();

                        loadingName = "";
                    }
                }
            } else if ("com.mivorio.dev442089.app485010.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors during merge-and-delete are dropped without any broadcast or marking, so
                // a later mergeAndDelete call retries that file.
                String filename = intent.getStringExtra("com.mivorio.dev442089.app485010.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev442089.app485010.extra.MERGE_AND_DELETE", false);

                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingName)) {
                        broadcastError();

                        loadingName = "";
                    }
                }
            }
        }

    }

    /**
     * Returns true once the map reports a file for the URL, before the background delete finishes
     * and whatever its outcome. It returns false when there is no cache, the URL is empty, the
     * device is offline, or no file is recorded.
     */
    public final boolean delete(final String url) {
        boolean ok = false;
        if (cache != null && url != null && url.length() > 0 && NetworkState.isOnline()) {
            if (cache.hasFile(url)) {
                final String filename = cache.getPath(url);
                if (filename != null && filename.length() > 0) {
                    File f = new File(filename);
                    if (f.exists()) {
                        // On success the item goes back to not available and READY, and DELETED is
                        // broadcast; on failure an error with a message naming the path is
                        // broadcast.
                        FileDeleteTask fdt = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    cache.setAvailable(url, false);
                                    cache.setState(url, CacheItem.State.READY);
                                    broadcastDeleted(url, filename);
                                } else {
                                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filename));
                                }
                            }
                        });
                        fdt.execute(filename);
                    } else {
                        // The file is already gone from disk, so only the state is reset and no
                        // broadcast is sent.
                        cache.setAvailable(url, false);
                        cache.setState(url, CacheItem.State.READY);
                    }
                }
                ok = true;
            }
        }

        return ok;
    }

    /**
     * Plain download, with no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean download(String url) {
        return enqueueDownload(url, false, false, null);
    }

    /**
     * ArraySet ignores duplicates, so adding a URL twice still leaves a single entry.
     */
    private void addPending(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(url);
    }

    /**
     * A URL already pending returns true at once, without a second notification or activeCount
     * increment. The foreground notification goes up only when a download is started, since only
     * its completion takes it down. Returns true when the file is already on disk or a download was
     * started. Returns false when cache is null, the URL is empty, or the device is offline.
     */
    public final boolean enqueueDownload(String url, boolean overwrite, boolean autoPlay, PendingIntent pendingIntent) {
        if (isPending(url)) {
            return true;
        }

        if (cache != null && url != null && url.length() > 0) {
            if (!overwrite && cache.hasFile(url)) {
                String toPath = cache.getPath(url);
                File f = new File(toPath);
                if (f != null && f.exists()) {
                    // Only if the file also exists on the device
                    cache.setState(url, CacheItem.State.READY);
                    broadcastAlreadyInCache(url, toPath);
                    return true;
                }
            }

            // Offline, a missing or forced download is not queued, and the method returns false.
            if (NetworkState.isOnline()) {
                Notification n = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // The notification goes up, and activeCount rises, before the download service is
                // started.
                showForegroundNotification(n);

                cache.setState(url, CacheItem.State.QUEUED);
                File directory = new File(cache.getDirectory());
                // The cache directory is created if missing; an existing directory is left as is.
                directory.mkdirs();

                // The temporary path is recorded on the item before the request is sent.
                String tempFile = cache.makeTempPath(url);
                cache.setTempPath(url, tempFile);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev442089.app485010.extra.FROM_URI", url);
                // TO_PATH is the item's final path, which the downloader's broadcasts echo back.
                intent.putExtra("com.mivorio.dev442089.app485010.extra.TO_PATH", cache.getPath(url));
                intent.putExtra("com.mivorio.dev442089.app485010.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev442089.app485010.extra.AUTOPLAY", autoPlay);
                // Ties the download to the file current now; the receiver compares it with the
                // file current when each broadcast arrives.
                intent.putExtra("com.mivorio.dev442089.app485010.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.mivorio.dev442089.app485010.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.mivorio.dev442089.app485010.extra.AUTOPLAY_INTENT", pendingIntent);
                }

                intent.putExtra("com.mivorio.dev442089.app485010.extra.OVERWRITE", overwrite);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                // Responses of type text/html are refused by the downloader.
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev442089.app485010.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(intent);

                // LocalBroadcastManager delivers on the main thread, so when this runs on the main
                // thread the URL is pending before any DOWNLOADING broadcast for it is handled and
                // is not counted a second time.
                addPending(url);

                return true;
            }
        }

        return false;
    }

    /**
     * Sends a cancel only for QUEUED or DOWNLOADING items. The CANCELLED broadcast that follows
     * releases the pending entry and activeCount.
     */
    public final void cancel(String url) {
        if (cache != null && url != null && url.length() > 0) {
            CacheItem.State aState = cache.getState(url);

            if (aState == CacheItem.State.QUEUED || aState == CacheItem.State.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev442089.app485010.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.mivorio.dev442089.app485010.extra.FROM_URI", url);
                intent.putExtra("com.mivorio.dev442089.app485010.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev442089.app485010.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(intent);
            }
        }
    }

    /**
     * These lookups fall back to false, CacheItem.empty() or an empty string after onDestroy has
     * cleared the working map.
     */
    public final boolean isCached(String url) {
        return cache != null ? cache.hasFile(url) : false;
    }

    public final CacheItem getItem(String url) {
        return cache != null ? cache.getItem(url) : CacheItem.empty();
    }

    public final String getPath(String url) {
        return cache != null ? cache.getPath(url) : "";
    }

    public final String getFileName(String url) {
        return cache != null ? cache.getFileName(url) : "";
    }

    public final boolean contains(String url) {
        return cache != null ? cache.contains(url) : false;
    }

    /**
     * Pinning and resume position go straight to the working map and are ignored without one.
     */
    public final void setPinned(String url, boolean pinned) {
        if (cache != null) {
            cache.setPinned(url, pinned);
        }
    }

    public final void setResumePosition(String url, int position) {
        if (cache != null) {
            cache.setResumePosition(url, position);
        }
    }

    /**
     * The absolute path of a cached file, from a CacheItem's path.
     */
    public final String getCachedFilePath(String path) {
        // Example: directory "/files/audio" and path "a.mp3" give "/files/audio/a.mp3". With an
        // empty directory, java.io.File resolves the path against the platform default directory.
        return new File(getDirectory(), path).getPath();
    }

    /**
     * Hooked onto every map that becomes the working map. Each change stamps lastChangeTime, which
     * makes the next saveIfChanged write, and is sent as STATUS_CHANGE before being passed on to
     * statusListener when one is set.
     */
    private PendingRequest.StatusListener internalStatusListener = new PendingRequest.StatusListener() {
        @Override
        public void onStatusChange(String url, CacheItem.State newState) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(url, newState);
            if (statusListener != null) {
                statusListener.onStatusChange(url, newState);
            }
        }
    };

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results of work started earlier, including the save
        // below, no longer reach this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a final save of the working map when it changed since the last completed save.
        saveIfChanged();
        // The map can stay in the static registry after the service ends, so its listeners are
        // cleared to stop it calling back into this instance.
        if (cache != null) {
            cache.statusListener = null;
            cache.fileDeleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Set in onCreate; every receiver and broadcast in this class goes through it, which keeps
     * them inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * False for a null URL or when nothing is pending.
     */
    final boolean isPending(String url) {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /**
     * The AudioCache broadcast helpers that follow each send one local intent with
     * CATEGORY_DEFAULT. URLs go in FROM_URI and paths in TO_PATH.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev442089.app485010.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev442089.app485010.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev442089.app485010.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev442089.app485010.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev442089.app485010.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev442089.app485010.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev442089.app485010.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev442089.app485010.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev442089.app485010.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev442089.app485010.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev442089.app485010.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev442089.app485010.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev442089.app485010.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev442089.app485010.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev442089.app485010.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev442089.app485010.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev442089.app485010.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev442089.app485010.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The state goes in STATUS as its enum name, and the URL goes in FILE.
     */
    private void broadcastStatusChange(String url, CacheItem.State newState) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev442089.app485010.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev442089.app485010.extra.STATUS", newState.name());
        intent.putExtra("com.mivorio.dev442089.app485010.extra.FILE", url);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same action as broadcastErrorMessage, but FILE is empty and there is no ERROR_MESSAGE, so
     * receivers can tell a generic failure from an item failure.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev442089.app485010.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev442089.app485010.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String url, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev442089.app485010.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev442089.app485010.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev442089.app485010.extra.FILE", url);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports file deletions done by AudioCacheMap: DELETED on success, otherwise an error naming
     * the path.
     */
    private AudioCacheMap.FileDeleteListener fileDeleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onDelete(String aKey, String aFilePath, boolean success) {
            if (success) {
                broadcastDeleted(aKey, aFilePath);
            } else {
                broadcastErrorMessage(aKey, getString(R.string.unable_to_delete_file, aFilePath));
            }
        }
    };
}
