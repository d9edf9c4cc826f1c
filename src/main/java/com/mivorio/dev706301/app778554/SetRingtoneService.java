/*
 * Handles each request on the IntentService worker thread, one intent at a time. It picks a shared
 * folder by type and copies the track there from an asset, a URL or a local path. It then replaces
 * any media-store row for that path and makes the new row the default for the type. Every outcome
 * is a local broadcast, so callers register a receiver for the PREFIX action names instead of
 * waiting for a result.
 */
package com.mivorio.dev706301.app778554;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone (type 1), notification sound (2) or alarm sound (4): copies it to
 * the shared Ringtones, Notifications or Alarms folder, adds the copy to the media store as that
 * kind of sound and makes it the default. Reports RINGTONE_SET (with RINGTONE_TYPE) or ERROR (with
 * RINGTONE_TYPE and ERROR_MESSAGE) by local broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and action name starts with this, so senders and receivers must use the same
     * full strings.
     */
    private static final String PREFIX = "com.mivorio.dev706301.app778554.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to the ringtone, and any value other than notification or alarm
        // uses the Ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The copy keeps the track's file name, so a url ending in song.mp3 becomes
        // Ringtones/song.mp3 and overwrites an earlier copy of that name.
        File sound = new File(dir, new File(item.url).getName());
        try {
            dir.mkdirs();
            // Assets are opened relative to folder when one is given (folder tones and url a.mp3
            // open tones/a.mp3); downloadable items stream from the URL; anything else is read as
            // a file path.
            copy(item.isAsset() ? getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.url : item.url)
                    : item.isDownloadable() ? new URL(item.url).openStream() : new FileInputStream(item.url), sound);
        } catch (IOException e) {
            // Any failure to copy ends the request with an ERROR broadcast, and a partly written
            // file stays where it is.
            broadcastError(type, getString(R.string.unable_to_copy_track, e.getMessage()));
            return;
        }
        String name = sound.getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, sound.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The extension after the last dot, lower-cased, picks the MIME type; a name with no dot
        // is looked up whole.
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // The media store may list the path already (the track set before, or the copy scanned on its own).
        getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
                new String[]{sound.getAbsolutePath()});
        // insert returns null when the provider does not add the row.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            broadcastError(type, getString(R.string.unable_to_add_sound_to_media_store));
            return;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        broadcast(new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_TYPE", type));
    }

    private static void copy(InputStream source, File target) throws IOException {
        // try-with-resources also closes the source stream, so the caller hands over ownership of
        // it.
        try (InputStream in = source; OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
        }
    }

    private void broadcastError(int type, String message) {
        broadcast(new Intent(PREFIX + "ERROR").putExtra(PREFIX + "RINGTONE_TYPE", type).putExtra(PREFIX + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // A receiver's IntentFilter must list CATEGORY_DEFAULT too, because a filter matches only
        // if it contains every category of the intent.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
