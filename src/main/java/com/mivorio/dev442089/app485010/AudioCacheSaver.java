/*
 * Each intent is handled on the IntentService worker thread, one at a time. The map is looked up
 * by file name, written with AudioCacheMap.save, and the outcome is reported by local broadcast.
 */
package com.mivorio.dev442089.app485010;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under extra FILENAME (AudioCacheService.registerMap) to that file in
 * app storage, and broadcasts SAVED, CANCELLED or ERROR with FILENAME. It is started with
 * startForegroundService, so it goes to the foreground at once, on AudioCacheService's
 * "audio_cache" channel.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Set by onDestroy on the main thread and read by the worker, hence volatile. A save that
     * finishes after destruction still wrote the file but reports CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Shared with AudioCacheUpdater so both services show the same notification.
     */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Going to the foreground in onCreate, before any intent is handled, meets the deadline
        // that startForegroundService imposes.
        startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev442089.app485010.extra.FILENAME");
        AudioCacheMap aMap = AudioCacheService.getMap(filename);
        // Stays ERROR when no map is registered under the name or save throws.
        String result = "ERROR";
        if (aMap != null) {
            try {
                aMap.save(this, filename);
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The result is the action's suffix, e.g. the SAVED action for a clean save; receivers
        // filter on the action and CATEGORY_DEFAULT.
        Intent reply = new Intent("com.mivorio.dev442089.app485010.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev442089.app485010.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
