/*
 * Runs the shared screen tests against Audio297082 and adds two tests for setting a track as a
 * system sound from a row's context menu, where groups 1, 2 and 3 ask for a ringtone, a
 * notification sound and an alarm sound. allowSounds grants what setting a sound needs and must
 * run before a sound can be set. The first test serves the episode from a loopback HTTP server so
 * its bytes can be compared with the saved file. The second checks each refusal in turn: no
 * settings grant, a live stream, and a device without a phone.
 */
package com.mivorio.dev706301.app778554;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio297082Test extends AudioScreenJobs<Audio297082> {
    public Audio297082Test() {
        super(Audio297082.class, "Audio297082", "Audio297082/playlist_1", "Sunrise theme", "Sunset theme");
    }

    @Override
    Playlist managerPlaylist() {
        return Audio297082_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    PlaylistStatus managerStatus() {
        return Audio297082_PlaylistManager.readStatus(screen);
    }

    /** Storage mounted and writable, settings writable, the media store of a targetSdk 28 app. */
    private void allowSounds() {
        // Allowing the write-settings op lets the screen change default sounds without asking;
        // soundsThatCannotBeSet sets the same op to errored to get the request dialog instead.
        shadowOf((android.app.AppOpsManager) screen.getSystemService(android.content.Context.APP_OPS_SERVICE)).setMode(
                android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_SETTINGS);
        // The MediaStore authority is served by SetRingtoneServiceTest.LegacyMediaStore for the
        // rest of the test.
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(android.provider.MediaStore.AUTHORITY, new SetRingtoneServiceTest.LegacyMediaStore());
    }

    @Test
    public void setsEachKindOfSoundFromTheContextMenu() throws Exception {
        allowSounds();
        // The feed episode is read from its web server.
        byte[] episode = {7, 8, 9};
        // Port 0 lets the system pick a free port, which is read back below to build the episode
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/episode1.mp3", exchange -> {
            exchange.sendResponseHeaders(200, episode.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(episode);
            }
        });
        server.start();
        // Row 2, the episode, is pointed at this server, so the sound set from it downloads these
        // three bytes.
        managerPlaylist().getItem(2).url = "http://127.0.0.1:" + server.getAddress().getPort() + "/episode1.mp3";
        int[] types = {android.media.RingtoneManager.TYPE_RINGTONE, android.media.RingtoneManager.TYPE_NOTIFICATION, android.media.RingtoneManager.TYPE_ALARM};
        String[] names = {"ringtone", "notification sound", "alarm sound"};
        try {
            for (int group = 1; group <= 3; group++) {
                // Ringtone and alarm are set from row 1, a bundled tune; the notification sound is
                // set from row 2, the episode, whose saved file is checked after the loop.
                contextMenu(group, group == 2 ? 2 : 1);
                ServiceHost.settle(() -> ShadowToast.getTextOfLatestToast() != null);
                assertEquals("The track is now your " + names[group - 1], ShadowToast.getTextOfLatestToast());
                // types and names are indexed by group - 1, so group 2 checks TYPE_NOTIFICATION
                // and the toast ending in notification sound.
                assertNotNull(android.media.RingtoneManager.getActualDefaultRingtoneUri(screen, types[group - 1]));
            }
        } finally {
            // Stopped in finally so the port is released even when an assert fails.
            server.stop(0);
        }
        // The episode keeps its URL's file name, episode1.mp3, in the public notifications folder,
        // and its bytes must match the three served.
        assertArrayEquals(episode, Files.readAllBytes(new File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_NOTIFICATIONS), "episode1.mp3").toPath()));
    }

    @Test
    public void soundsThatCannotBeSet() throws Exception {
        // Without the write-settings grant, the screen asks for it first.
        shadowOf((android.app.AppOpsManager) screen.getSystemService(android.content.Context.APP_OPS_SERVICE)).setMode(
                android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), android.app.AppOpsManager.MODE_ERRORED);
        // Group 2 asks for a notification sound from row 0; with the op errored the screen shows
        // the request dialog, found here by its message text.
        contextMenu(2, 0);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog.isShowing() && dialog.findViewById(android.R.id.message) != null
                && "To set the sound, the app needs to change system settings.".equals(((TextView) dialog.findViewById(android.R.id.message)).getText().toString())));

        allowSounds();
        // Row 3 is the radio, a live stream, so the notification sound is refused with a toast.
        contextMenu(2, 3);
        assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());
        // PHONE_TYPE_NONE makes the device phoneless, so a ringtone from row 0 is refused and no
        // default ringtone is set.
        shadowOf((android.telephony.TelephonyManager) screen.getSystemService(android.content.Context.TELEPHONY_SERVICE)).setPhoneType(android.telephony.TelephonyManager.PHONE_TYPE_NONE);
        contextMenu(1, 0);
        assertEquals("A ringtone can't be set on a device without a phone", ShadowToast.getTextOfLatestToast());
        assertNull(android.media.RingtoneManager.getActualDefaultRingtoneUri(screen, android.media.RingtoneManager.TYPE_RINGTONE));
    }
}
