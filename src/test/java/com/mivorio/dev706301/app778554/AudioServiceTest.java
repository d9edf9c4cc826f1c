/*
 * Drives AudioService through its start-command intents under Robolectric and checks the playback
 * states it broadcasts. ShadowMediaPlayer gives each file a fixed length, so advancing the main
 * looper's clock plays tracks to their end. setUp registers a receiver for the service's local
 * broadcasts, builds the service and hands it a two-track playlist. `send` delivers one command
 * and drains the main looper. `play` moves the clock forward. The static `tracks` helper builds
 * the playlists that PlaylistManagerTest also uses.
 */
package com.mivorio.dev706301.app778554;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every action and extra name the service uses; it must match the app's package for
     * the filter and extras to line up.
     */
    private static final String P = "com.mivorio.dev706301.app778554.";

    /**
     * Filled on the main looper by the receiver in setUp. A broadcast that carries a state extra
     * is recorded as that state, such as "Playing". Any other broadcast is recorded by its action
     * suffix, such as "POSITION_CHANGED".
     */
    private final List<String> events = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Screens of earlier tests left their receivers in the shared LocalBroadcastManager.
        org.robolectric.util.ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Each file is given a 3000 ms duration and no preparation delay, so preparing finishes as
        // soon as the looper idles and a track ends after play(3000).
        for (String file : new String[]{"/music/one.mp3", "/music/two.mp3"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(3000, 0));
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        // An IntentFilter rejects intents that carry a category it lacks, so the default category
        // is added for broadcasts sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix and "broadcast.", so an action ending in "broadcast.ERROR" is
                // recorded as "ERROR".
                String action = intent.getAction().substring((P + "broadcast.").length());
                String state = intent.getStringExtra(P + "extra.STATE");
                events.add(state != null ? state : action);
            }
        }, filter);
        // Only onCreate runs here; commands reach the service through `send`, not through
        // startService.
        service = Robolectric.buildService(AudioService.class).create().get();
        // Kept in a field so a test can read the index the service moves through.
        playlist = tracks("/music/one.mp3", "/music/two.mp3");
        service.setPlaylist(playlist);
    }

    /**
     * Track i gets the title "Track i", and the titles array doubles as descriptions; every track
     * has type "file". For example, tracks("/a") gives one track titled "Track 0".
     */
    static Playlist tracks(String... files) {
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
            types[i] = "file";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list", "List");
        return builder.addTracks(files, titles, titles, types).build();
    }

    private void send(String action, int index) {
        // Tests pass -1 for commands that pick no track. Idling afterwards runs the work the
        // command posted, such as prepare callbacks and broadcasts.
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(long millis) {
        // idleFor advances the scheduler clock as well as running due tasks; 3000 ms carries one
        // shadow player through a whole track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsThePlaylistToItsEnd() {
        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Track 0", service.getTitle());
        play(3000);
        assertEquals("Track 1", service.getTitle());
        play(3000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // How many position updates arrive depends on timing, so they are only required to exist
        // and are then removed before the exact sequence is compared.
        assertTrue(events.contains("POSITION_CHANGED"));
        events.removeIf("POSITION_CHANGED"::equals);
        // Each track reports Preparing then Playing, and the end of the last track with repeat off
        // reports Stopped.
        assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing", "Stopped"), events);
    }

    @Test
    public void pauseResumesWherePlaybackStopped() {
        send(service.getPlayAction(), 1);
        play(1000);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        int position = service.getPosition();
        play(1000);
        assertEquals(position, service.getPosition());
        // A play command for the paused track resumes it at the saved position instead of
        // restarting it.
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals("Track 1", service.getTitle());
        assertEquals(position, service.getPosition());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals("Track 1", service.getTitle());
        send(service.getPreviousAction(), -1);
        assertEquals("Track 0", service.getTitle());
        // Navigation moves the index of the playlist object the service was given, not a copy.
        assertEquals(0, playlist.currentIndex());
    }

    @Test
    public void repeatModesAtTheLastTrack() {
        // With ONE_TRACK set, the end of track 1 replays track 1 instead of stopping.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        play(3000);
        assertEquals("Track 1", service.getTitle());
        assertTrue(service.isPlaying());

        // ALL_TRACKS wraps from the last track back to track 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(3000);
        assertEquals("Track 0", service.getTitle());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off, next moves to the last track, and the end of that track leaves the
        // service idle with no track.
        send(service.getNextAction(), -1);
        play(3000);
        assertTrue(service.isIdle());
        assertTrue(!service.hasTrack());
    }

    @Test
    public void shuffleKeepsEveryTrackOnce() {
        Playlist list = tracks("/a", "/b", "/c", "/d", "/e");
        // Shuffle mode is set on the field before shuffle() so that the shuffled order is the one
        // next() follows.
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        List<String> played = new ArrayList<>();
        // next(AUTOMATIC) returns false once the order is used up, which ends the loop.
        while (list.next(Playlist.AdvanceType.AUTOMATIC))
            played.add(list.getCurrentItem().url);
        // Sorting drops the shuffled order, so the comparison only checks that each url occurs
        // exactly once.
        played.sort(null);
        assertEquals(List.of("/a", "/b", "/c", "/d", "/e"), played);
    }

    @Test
    public void aTrackThatCannotBeOpenedBroadcastsError() {
        Playlist list = new Playlist.PlaylistBuilder("list", "List")
                .addTracks(new String[]{"missing.mp3"}, new String[]{"Gone"}, new String[]{""}, new String[]{"asset"}).build();
        service.setPlaylist(list);
        send(service.getPlayAction(), 0);
        // Opening fails before any Preparing state, so only Stopped and then ERROR are broadcast.
        assertEquals(List.of("Stopped", "ERROR"), events);
        assertTrue(service.isIdle());
    }
}
