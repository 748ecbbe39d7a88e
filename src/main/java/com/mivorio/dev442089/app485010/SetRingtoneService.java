/*
 * Works on a background worker thread, one intent at a time. It opens the source stream, writes
 * its bytes into a new MediaStore audio entry, then makes that entry the system default for the
 * requested type. On Android Q and later the bytes reach shared storage only through the entry's
 * content URI. On older releases the service writes a file in the public directory itself and then
 * registers its path. Any IO or runtime failure turns into an ERROR broadcast naming the track, so
 * the outcome is always announced through one local broadcast.
 */
package com.mivorio.dev442089.app485010;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (an asset under the playlist's folder, a local file or a remote file) to shared
 * storage, adds it to the MediaStore as a ringtone, notification or alarm sound, makes it the
 * default sound of that type and broadcasts RINGTONE_SET, or ERROR with its message.
 */
public class SetRingtoneService extends IntentService {
    static final String AUDIO_ITEM = "com.mivorio.dev442089.app485010.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.mivorio.dev442089.app485010.SetRingtoneService.AUDIO_FOLDER";
    /**
     * RINGTONE_TYPE carries a RingtoneManager TYPE_ constant. The request intent supplies it, and
     * the RINGTONE_SET broadcast sends it back so the receiver knows which sound changed.
     */
    static final String RINGTONE_TYPE = "com.mivorio.dev442089.app485010.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.mivorio.dev442089.app485010.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.mivorio.dev442089.app485010.SetRingtoneService.ERROR";
    static final String MESSAGE = "com.mivorio.dev442089.app485010.SetRingtoneService.MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // When the request gives no type, the sound is set as the phone ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // The entry has to exist in the MediaStore before its URI can become the default, so
            // addSound runs first. A failure in it never reaches setActualDefaultRingtoneUri.
            Uri sound = addSound(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result = new Intent(RINGTONE_SET).putExtra(RINGTONE_TYPE, type);
        } catch (IOException | RuntimeException e) {
            result = new Intent(ERROR).putExtra(MESSAGE,
                getString(R.string.set_sound_failed, item.title, String.valueOf(e.getMessage())));
        }
        // Only receivers registered with this process's LocalBroadcastManager see the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are relative to the playlist's folder. For example, folder "tones" and
            // uri "beep.ogg" open "tones/beep.ogg". A null or empty folder opens the uri as it
            // stands.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // A uri with a scheme separator is fetched as a URL. Anything else is treated as a local
        // file path.
        return item.uri.contains("://") ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
    }

    private Uri addSound(AudioItem item, String folder, int type) throws IOException {
        String name = Uri.parse(item.uri).getLastPathSegment();
        // Alarm and notification types get their own public directories. Every other type,
        // including unknown ones, goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
            : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
            : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // Exactly one category flag matches the type, and the entry is kept out of music lists.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // The source is opened before the try, so a failed open leaves nothing to close.
        InputStream in = open(item, folder);
        try {
            // On Q and later the entry is inserted first with a relative path. The bytes are then
            // written through the content URI that the insert returns.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Shared storage is reached through the MediaStore only.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(in, resolver.openOutputStream(sound));
                return sound;
            }
            // Before Q the file is written directly under the public directory, creating the
            // directory if needed. The MediaStore row is added afterwards, pointing at the file
            // through its DATA path.
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            file.getParentFile().mkdirs();
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        } finally {
            in.close();
        }
    }

    /**
     * Copies in 8 KiB chunks until end of stream. This method always closes the output stream, but
     * the caller owns and closes the input.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
