/*
 * Checks that SetRingtoneService copies a bundled asset track into the MediaStore and makes it the
 * default sound of the given type, and that a track that can't be read yields an error broadcast
 * instead. setAsSound starts the service with the extras a screen sends. It then drains the
 * service's worker looper and afterwards the main looper, so the local broadcast is delivered, and
 * returns the last broadcast caught. assertSet captures what is written to the expected MediaStore
 * Uri. It then compares those bytes with the asset, the system setting with that Uri, and the
 * inserted row's relative path with the expected directory.
 */
package com.mivorio.dev442089.app485010;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by the receiver in setAsSound; it stays null if the service sends neither RINGTONE_SET
     * nor ERROR.
     */
    private Intent broadcast;

    /** Starts the service as a screen does, for an asset track, and returns what it broadcast. */
    private Intent setAsSound(String folder, String file, int type) {
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast = intent;
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class)
            .putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem(file, "Tone", "", AudioItem.Source.ASSET))
            .putExtra(SetRingtoneService.AUDIO_FOLDER, folder)
            .putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // create and startCommand hand the intent to the IntentService, which only queues it on
        // its own worker looper; no work is done until that looper is idled.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1).get();
        // mServiceLooper is IntentService's private worker looper, reachable only by reflection.
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(worker).idle();
        // LocalBroadcastManager delivers on the main looper, so the receiver sees the result only
        // after this drain, which has to come after the worker's.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcast;
    }

    /** Sets the folder's tone as the type's sound and checks the copy, its MediaStore entry and the default. */
    private ContentValues assertSet(String folder, int type, String setting, String directory) throws Exception {
        // The Uri the service's MediaStore insert is expected to return; registering it lets the
        // copy's bytes be captured.
        Uri sound = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(sound, written);

        // Runs every check only after the service has reported success.
        assertEquals(SetRingtoneService.RINGTONE_SET, setAsSound(folder, "tone.wav", type).getAction());
        // Settings.System keeps the value as a string, so the default is compared with the Uri's
        // text.
        assertEquals(sound.toString(), Settings.System.getString(app.getContentResolver(), setting));
        InputStream in = app.getAssets().open(folder + "/tone.wav");
        ByteArrayOutputStream asset = new ByteArrayOutputStream();
        // Reads the asset one byte at a time until -1, giving the bytes the service must have
        // copied unchanged.
        for (int b; (b = in.read()) != -1; ) {
            asset.write(b);
        }
        assertArrayEquals(asset.toByteArray(), written.toByteArray());
        // The copy's row is expected to be the service's first insert.
        ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        // Ringtones go under "Ringtones" and alarms under "Alarms", as the two tests below
        // require.
        assertEquals(directory, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        return values;
    }

    @Test
    public void assetBecomesDefaultRingtone() throws Exception {
        ContentValues values = assertSet("Audio67296", RingtoneManager.TYPE_RINGTONE, Settings.System.RINGTONE, "Ringtones");
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
    }

    @Test
    public void anotherAssetBecomesDefaultAlarm() throws Exception {
        ContentValues values = assertSet("Audio67300", RingtoneManager.TYPE_ALARM, Settings.System.ALARM_ALERT, "Alarms");
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
    }

    @Test
    public void unreadableTrackBroadcastsError() {
        // missing.wav is not in the asset folder, so opening the track fails inside the service.
        Intent result = setAsSound("Audio67296", "missing.wav", RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(SetRingtoneService.ERROR, result.getAction());
        // The error text must name the track by the "Tone" title that setAsSound gives every
        // AudioItem.
        assertTrue(result.getStringExtra(SetRingtoneService.MESSAGE).contains("Tone"));
    }
}
