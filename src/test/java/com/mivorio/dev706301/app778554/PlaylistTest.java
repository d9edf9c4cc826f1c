/*
 * Checks two round trips. A Playlist written to a JSON file and read back must keep its items,
 * folder, repeat mode, current index and one item's artist. An AudioItem written to a Parcel and
 * read back must keep its track identity, title, year and live stream type. The two-track playlist
 * comes from the AudioServiceTest.tracks helper.
 */
package com.mivorio.dev706301.app778554;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void playlistSurvivesTheJsonRoundTrip() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = AudioServiceTest.tracks("/music/one.mp3", "/music/two.mp3");
        playlist.folder = "Audio297082/playlist_1";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        playlist.getItem(1).artist = "Artist";
        new Playlist.PlaylistFile(playlist).write(context, "list.json");

        // A fresh PlaylistFile, so everything asserted below comes from what read() parsed out of
        // list.json and not from the instance that wrote it.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(context, "list.json");
        Playlist loaded = file.toPlaylist(context);
        assertTrue(loaded.matches(playlist));
        assertTrue(loaded.hasSameItems(playlist));
        assertEquals("Audio297082/playlist_1", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.currentIndex());
        assertEquals("Artist", loaded.getItem(1).artist);
        // The timestamp of the file as read must lie within 60000 ms, one minute, of the clock
        // when the assertion runs.
        assertTrue(Math.abs(System.currentTimeMillis() - file.timestamp) < 60000);
    }

    @Test
    public void audioItemSurvivesTheParcelRoundTrip() {
        AudioItem item = new AudioItem("http://127.0.0.1/live", "Radio", "Live radio", StreamType.LIVE);
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Rewinds the parcel to its start; without this, readParcelable would begin reading after
        // the data just written.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(AudioItem.isSameTrack(item, copy));
        assertEquals("Radio", copy.title);
        assertEquals("1999", copy.year);
        assertTrue(copy.streamType.isLive());
    }
}
