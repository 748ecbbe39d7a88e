/*
 * IntentService worker that loads one cache file per queued intent on its background thread and
 * reports the outcome as a local broadcast whose action ends in the result name.
 */
package com.mivorio.dev442089.app485010;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file (extra FILENAME) from app storage into an AudioCacheMap and registers it with
 * AudioCacheService.registerMap before broadcasting LOADED, since the service then looks it up by
 * name. FILE_NOT_FOUND, ERROR and CANCELLED report the other outcomes. Every reply echoes the
 * request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set on the main thread in onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev442089.app485010.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheMap aMap = AudioCacheMap.load(this, filename);
            // Checked only after load returns, so a destroyed service drops the finished map
            // instead of registering it.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerMap(filename, aMap);
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }

        // For example, a missing file gives an action ending in ".broadcast.FILE_NOT_FOUND".
        Intent reply = new Intent("com.mivorio.dev442089.app485010.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all request extras so receivers can match the reply to its filename.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
