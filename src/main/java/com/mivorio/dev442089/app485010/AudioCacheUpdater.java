/*
 * On the worker thread it takes the registered map, else the saved file, else a new empty map. It
 * then marks the URL downloaded, saves, and broadcasts the result with the request's own extras,
 * so the receiver can carry on with what the request asked for.
 */
package com.mivorio.dev442089.app485010;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: a download finished for a cache file (extra AUDIO_CACHE_FILENAME) that is no
 * longer AudioCacheService's current one. Marks the URL (KEY) as downloaded in that file's map,
 * the registered one or else the one on disk, and saves the file. Broadcasts SAVED, CANCELLED or
 * ERROR with all the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT, ...).
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Written on the main thread by onDestroy and read on the worker, so volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Same notification as the saver under its own id.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev442089.app485010.extra.AUDIO_CACHE_FILENAME");
        String url = intent.getStringExtra("com.mivorio.dev442089.app485010.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap aMap = AudioCacheService.getMap(filename);
            if (aMap == null) {
                try {
                    aMap = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // No file yet for this name, so a fresh map at default capacity is started;
                    // the save below creates the file.
                    aMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // The file flag is set before the state, so hasFile is already true when DOWNLOADED is
            // announced to a registered map's status listener.
            aMap.setAvailable(url, true);
            aMap.setState(url, CacheItem.State.DOWNLOADED);
            aMap.save(this, filename);
            result = cancelled ? "CANCELLED" : "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent reply = new Intent("com.mivorio.dev442089.app485010.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers get KEY, PATH and the autoplay data back
        // along with the result.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
