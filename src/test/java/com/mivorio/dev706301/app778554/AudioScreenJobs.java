/*
 * Shared tests for the audio list screens, run once for each subclass. A subclass supplies the
 * screen class, its name, asset folder and first two titles, plus managerPlaylist and
 * managerStatus for its playlist manager. Every test begins in start(): the saved playlist is
 * removed, a new ServiceHost is made and AudioService is taken from it, then the screen is built
 * and the host is run. click, menu and contextMenu act on the screen and then run the host, so
 * asserts see the result. trackInfo is also static, so screens tested outside this class can use
 * it.
 */
package com.mivorio.dev706301.app778554;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs every audio list screen does, each through the screen as the app runs it: the
 * list, playing, the controls, the modes, refresh, share, stop, track info and rotation.
 */
abstract class AudioScreenJobs<T extends MivorioActivity> {
    private final Class<T> type;
    private final String name;
    private final String assetFolder;
    private final String first;
    private final String second;
    /**
     * Package-visible so subclasses act on the same screen and host; start() sets them all before
     * each test.
     */
    ServiceHost host;
    ActivityController<T> controller;
    T screen;
    /**
     * The player taken from the host; tests read its state after acting on the screen.
     */
    AudioService player;

    /** The screen, its name (as in its arrays and files), its asset folder and its first two titles. */
    AudioScreenJobs(Class<T> type, String name, String assetFolder, String first, String second) {
        this.type = type;
        this.name = name;
        this.assetFolder = assetFolder;
        this.first = first;
        this.second = second;
    }

    /** The playlist the screen's manager holds. */
    abstract Playlist managerPlaylist();

    /**
     * Status of the saved playlist as the screen's manager reports it.
     */
    abstract PlaylistStatus managerStatus();

    @Before
    public void start() throws Exception {
        // Files outlive a test here: each starts without a saved playlist.
        RuntimeEnvironment.getApplication().deleteFile(name + "_playlist.json");
        host = new ServiceHost();
        // Taken from the host before the screen is built.
        player = host.service(AudioService.class);
        controller = Robolectric.buildActivity(type).setup();
        screen = controller.get();
        host.run();
    }

    RecyclerView list() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // RecyclerView creates its rows only on layout, so it is measured and laid out at 480 by
        // 800 before getChildAt is used.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * click, menu and contextMenu each act and then run the host, so work the action started is
     * done before the caller asserts.
     */
    void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    void contextMenu(int group, int position) throws Exception {
        // The item's id is the row position and its group is the action; groups used here are 4 to
        // share and 6 for track info.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.run();
    }

    @Test
    public void listShowsTheExpandedPlaylist() {
        RecyclerView list = list();
        // Two tunes, an episode and the radio: the feed can't be reached here.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(first, ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        // The expanded list was already saved during start.
        assertTrue(screen.getFileStreamPath(name + "_playlist.json").exists());
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        // Row 1 holds the second title.
        list().getChildAt(1).performClick();
        host.run();
        assertTrue(player.isPlaying());
        assertEquals(second, player.getTitle());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void controlButtonsAndSeekBarDriveThePlayer() throws Exception {
        click(R.id.play);
        assertEquals(first, player.getTitle());
        click(R.id.pause);
        assertTrue(player.isPaused());
        click(R.id.play);
        assertTrue(player.isPlaying());
        click(R.id.next);
        assertEquals(second, player.getTitle());
        click(R.id.prev);
        assertEquals(first, player.getTitle());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // fromUser true stands for a drag by the user; 2000 ms shows as 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, player.getPosition());
        assertEquals("0:02", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossRestarts() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        // The modes must survive destroying the screen: a new screen is built and played below.
        controller.pause().stop().destroy();

        controller = Robolectric.buildActivity(type).setup();
        screen = controller.get();
        host.run();
        click(R.id.play);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        // One tap takes repeat from ALL_TRACKS straight to OFF.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
    }

    @Test
    public void refreshReExpandsWithTheSpinner() throws Exception {
        android.view.MenuItem refresh = ((android.support.v7.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // No host.run yet, so the spinner's action view can be seen while the manager works.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The spinner turns while the manager expands, and stops with its answer.
        assertNotNull(refresh.getActionView());
        host.run();
        assertNull(refresh.getActionView());
        // SAVED: the refresh expanded the list again and wrote it out.
        assertEquals(PlaylistStatus.SAVED, managerStatus());
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void shareFromTheMenuAndFromARow() throws Exception {
        click(R.id.play);
        menu(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to " + first, shared.getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 shares row 2, the episode; the text ends with its URL, which is built from the
        // lowercased screen name.
        contextMenu(4, 2);
        shared = shadowOf(screen).getNextStartedActivity();
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://localhost:8000/" + name.toLowerCase() + "/episode1.mp3"));
    }

    @Test
    public void stopFromTheMenu() throws Exception {
        click(R.id.play);
        menu(R.id.stop);
        assertTrue(player.isIdle());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    /** The last dialog shown that holds the view. */
    static Dialog dialogWith(int viewId) {
        // Searches from the newest dialog back and returns null when no dialog holds the view.
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).findViewById(viewId) != null)
                return shown.get(i);
        return null;
    }

    /** Opens track info from the row's context menu: a progress dialog, then the info. */
    String trackInfo(int position) throws Exception {
        return trackInfo(screen, host, position);
    }

    static String trackInfo(MivorioActivity screen, ServiceHost host, int position) throws Exception {
        // Dialogs shown before the call are skipped and the info dialog already open is kept
        // aside, so only a new one counts.
        int before = ShadowDialog.getShownDialogs().size();
        Dialog previous = dialogWith(R.id.title_text);
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        host.run();
        // Waits until the newest info dialog differs from the earlier one.
        ServiceHost.settle(() -> dialogWith(R.id.title_text) != previous);
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs().subList(before, ShadowDialog.getShownDialogs().size());
        // A progress dialog must have been shown since the call.
        assertTrue(shown.stream().anyMatch(dialog -> dialog instanceof android.app.ProgressDialog));
        Dialog info = dialogWith(R.id.title_text);
        StringBuilder text = new StringBuilder(((TextView) info.findViewById(R.id.title_text)).getText());
        // Visible fields are appended after '|', so a track with only an artist gives
        // title|artist.
        for (int id : new int[]{R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text})
            if (info.findViewById(id).getVisibility() == View.VISIBLE)
                text.append('|').append(((TextView) info.findViewById(id)).getText());
        screen.removeDialog(2);
        return text.toString();
    }

    @Test
    public void trackInfoForAnAssetAFileAndALiveStream() throws Exception {
        // Assets are told apart by where they start in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        android.content.res.AssetFileDescriptor afd = screen.getAssets().openFd(assetFolder + "/track1.wav");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset at " + afd.getStartOffset()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dawn Band");
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8000/" + name.toLowerCase() + "/episode1.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Episodes");

        assertEquals(first + "|Dawn Band", trackInfo(0));
        assertEquals("Episode 1|Episodes", trackInfo(2));
        // An asset that can't be opened shows the title alone.
        managerPlaylist().getItem(1).url = "missing.wav";
        assertEquals(second, trackInfo(1));

        int[] requests = {0};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The first request is answered with a status line, later ones with an empty page.
            byte[] body = (requests[0]++ == 0 ? "<html><body>5,1,9,50,7,128,Morning show</body></html>" : "<html></html>").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            managerPlaylist().getItem(3).url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            // From 5,1,9,50,7,128,Morning show the show title appears, and the first and fifth
            // fields, 5 and 7, appear as listener counts.
            String live = trackInfo(3);
            assertTrue(live, live.startsWith("Mivorio radio"));
            assertTrue(live, live.contains("Morning show") && live.contains("Listeners: 5 now, 7 in all"));
            // A status page without a status line is remembered: that stream isn't asked again.
            assertEquals("Mivorio radio", trackInfo(3));
            assertEquals("Mivorio radio", trackInfo(3));
            // Two requests: the first with a status line, the second empty; the third lookup asked
            // nothing.
            assertEquals(2, requests[0]);
        } finally {
            server.stop(0);
        }

        // With no track to look up, the screen says so.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stateIsKeptAcrossRotation() throws Exception {
        click(R.id.play);
        // Opens track info for row 1, the second title, while the first is playing.
        contextMenu(6, 1);
        ServiceHost.settle(() -> dialogWith(R.id.title_text) != null);
        // recreate() acts as a rotation: the screen is destroyed and rebuilt from its saved state.
        controller.recreate();
        screen = controller.get();
        host.run();
        Dialog info = dialogWith(R.id.title_text);
        assertTrue(info.isShowing());
        // The info dialog returns with its title, and the screen still shows the first title as
        // playing.
        assertEquals(second, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(first, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void rotatingWhileTrackInfoIsFetchedShowsItAfterwards() throws Exception {
        // The lookups wait until the screen has turned; then the new screen's runs.
        java.util.List<Runnable> lookups = new java.util.ArrayList<>();
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        // Lookups queued after this mark belong to the new screen; the first screen's lookups are
        // never run.
        int started = lookups.size();
        android.os.Bundle state = new android.os.Bundle();
        // The state is saved before destroy so that the new screen can be set up from it, as after
        // a real rotation.
        controller.pause().stop().saveInstanceState(state).destroy();
        controller = Robolectric.buildActivity(type).setup(state);
        screen = controller.get();
        // The system restores the fetch's dialog with the screen; Robolectric keeps no managed dialogs.
        screen.showDialog(3);
        host.run();
        // Only the new screen's lookups run.
        lookups.subList(started, lookups.size()).forEach(Runnable::run);
        ServiceHost.settle(() -> dialogWith(R.id.title_text) != null);
        assertEquals(first, ((TextView) dialogWith(R.id.title_text).findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void aPlayerThatDisconnectedIsUnboundAtStopAndBoundAgainAtStart() throws Exception {
        org.robolectric.shadows.ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The player is the first service a screen binds.
        android.content.ServiceConnection connection = app.getBoundServiceConnections().get(0);
        // Reports the player as disconnected, as when its process goes away.
        connection.onServiceDisconnected(null);
        controller.pause().stop();
        // Stopping still unbinds that same connection.
        assertTrue(app.getUnboundServiceConnections().contains(connection));
        controller.start();
        host.run();
        // Starting binds it again, with the same connection object.
        assertTrue(app.getBoundServiceConnections().contains(connection));
    }

    @Test
    public void cacheRecordsAreCheckedWhenTheCacheConnects() throws Exception {
        // The cache service from the same host the screen binds.
        AudioCacheService cache = host.service(AudioCacheService.class);
        String episode = managerPlaylist().urlAt(2);
        // A download kept in the cache whose file is gone is no longer counted as downloaded.
        cache.setKeepFlag(episode, true);
        // A stop and start makes the screen connect to the cache again, and that connection checks
        // its records.
        controller.pause().stop();
        controller.start().resume();
        host.run();
        ServiceHost.settle(() -> !cache.isDownloaded(episode));
        assertFalse(cache.isDownloaded(episode));
    }
}
