/*
 * Runs SetRingtoneService on the test thread and judges it by the local broadcast it sends and the
 * rows it inserts into the media store. setUp registers LegacyMediaStore under the MediaStore
 * authority, maps mp3 to audio/mpeg, and records every RINGTONE_SET or ERROR broadcast. setAsSound
 * builds the service's intent, handles it, and idles the main looper so the broadcast arrives,
 * then returns the latest broadcast. One test sets the same file as ringtone, notification and
 * alarm in turn; the other points at a file that does not exist.
 */
package com.mivorio.dev706301.app778554;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by every action and extra key: the tests append RINGTONE_SET, ERROR,
     * AUDIO_ITEM, AUDIO_FOLDER, RINGTONE_TYPE and ERROR_MESSAGE to it.
     */
    private static final String P = "com.mivorio.dev706301.app778554.SetRingtoneService.";

    /**
     * The media store of a targetSdk 28 app (legacy storage), which takes a row with its _data path.
     * Robolectric's FakeMediaProvider models scoped storage instead, where _data is refused.
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Every inserted ContentValues in insertion order; the ringtone test reads row i for its
         * i-th call.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id equals the row count after adding. The first insert gets id 1, the second id
            // 2, and so on, which is why the test expects EXTERNAL_CONTENT_URI with id i + 1 as
            // the default sound.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        /**
         * delete, update, query and getType do nothing and answer 0 or null; the tests look only
         * at inserted rows.
         */
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
    }

    private final List<Intent> broadcasts = new ArrayList<>();
    private final LegacyMediaStore mediaStore = new LegacyMediaStore();
    private Context context;

    @Before
    public void setUp() {
        // Screens of earlier tests left their receivers in the shared LocalBroadcastManager.
        org.robolectric.util.ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        context = RuntimeEnvironment.getApplication();
        // JUnit makes a new test instance per test, so each test registers a new LegacyMediaStore
        // whose rows start empty.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        // The row's MIME_TYPE is compared with audio/mpeg, so the mp3 extension is mapped to that
        // type here.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // IntentFilter matching fails when an intent carries a category the filter lacks, so this
        // filter also admits broadcasts sent with CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Sends the intent the screens' setAsSound builds. */
    private Intent setAsSound(String path, int type) {
        // The track is a FILE AudioItem titled Song with an empty second field, the folder is
        // null, and type is the RingtoneManager sound type.
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", new AudioItem(path, "Song", "", StreamType.FILE))
                .putExtra(P + "AUDIO_FOLDER", (String) null)
                .putExtra(P + "RINGTONE_TYPE", type);
        // onHandleIntent runs on the test thread, so the copy and the insert have finished when it
        // returns. The idle then delivers the local broadcast, which LocalBroadcastManager posts
        // to the main looper.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the last recorded broadcast; if none arrived, get(-1) throws and the test fails.
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void setsTheTrackAsEachKindOfSound() throws Exception {
        File track = new File(context.getCacheDir(), "song.mp3");
        byte[] bytes = {1, 2, 3, 4};
        Files.write(track.toPath(), bytes);
        // The three arrays line up by index: the sound type, the public folder the copy lands in,
        // and the MediaStore flag that must be true in that type's row.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            Intent result = setAsSound(track.getPath(), types[i]);
            assertEquals(P + "RINGTONE_SET", result.getAction());
            assertEquals(types[i], result.getIntExtra(P + "RINGTONE_TYPE", 0));

            File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "song.mp3");
            assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
            // The rows list grows across the loop, so row i is the one inserted by the i-th call.
            ContentValues row = mediaStore.rows.get(i);
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("Song", row.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals("audio/mpeg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            for (int j = 0; j < flags.length; j++)
                assertEquals(flags[j], i == j, row.getAsBoolean(flags[j]));
            // The default sound for the type must be the inserted row's uri, for example id 2 for
            // the notification on the second pass.
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(context, types[i]));
        }
    }

    @Test
    public void reportsATrackThatCannotBeRead() {
        // The file is never created, so copying it fails.
        Intent result = setAsSound(new File(context.getCacheDir(), "missing.mp3").getPath(), RingtoneManager.TYPE_ALARM);
        assertEquals(P + "ERROR", result.getAction());
        assertEquals(RingtoneManager.TYPE_ALARM, result.getIntExtra(P + "RINGTONE_TYPE", 0));
        assertTrue(result.getStringExtra(P + "ERROR_MESSAGE").startsWith("could not copy the track"));
        // A failed copy leaves no row and no default alarm sound.
        assertTrue(mediaStore.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
