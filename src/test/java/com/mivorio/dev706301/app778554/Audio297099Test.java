/*
 * Tests Audio297099 on its own rather than through AudioScreenJobs. It checks that the first start
 * expands and saves the playlist and that a later start loads it, and it looks up track info for
 * an asset, a feed episode and a live stream. open() represents one app start and replaces host,
 * controller and screen together, so a test that calls it again goes on with the new screen. Track
 * info is read through AudioScreenJobs.trackInfo with this test's screen and host, so the results
 * have the same title|field form.
 */
package com.mivorio.dev706301.app778554;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio297099Test {
    private ServiceHost host;
    private ActivityController<Audio297099> controller;
    private Audio297099 screen;

    @Before
    public void start() throws Exception {
        // Files outlive a test here: each starts without a saved playlist.
        RuntimeEnvironment.getApplication().deleteFile("Audio297099_playlist.json");
        open();
    }

    /** A start of the app: a new host, then the screen. */
    private void open() throws Exception {
        host = new ServiceHost();
        // setup() takes the screen through create, start and resume; the host is run only after
        // the screen is up, as in AudioScreenJobs.start.
        controller = Robolectric.buildActivity(Audio297099.class).setup();
        screen = controller.get();
        host.run();
    }

    private int rows() {
        // Reads the adapter's item count, which needs no measure or layout, unlike reading rows
        // from the view.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    @Test
    public void firstRunExpandsAndSavesNextRunLoads() throws Exception {
        // Two tunes, an episode and the radio: the feed can't be reached here.
        assertEquals(4, rows());
        // SAVED after the first start: the expanded list was written to the playlist file.
        assertEquals(PlaylistStatus.SAVED, Audio297099_PlaylistManager.getStatus(screen));
        // Leaving the screen saves the list again.
        screen.deleteFile("Audio297099_playlist.json");
        // The file was just deleted, so its presence afterwards proves that leaving the screen
        // wrote it again.
        controller.pause().stop().destroy();
        host.run();
        assertTrue(screen.getFileStreamPath("Audio297099_playlist.json").exists());

        open();
        // FRESH on the second start: the list comes from the saved file and still has four rows.
        assertEquals(PlaylistStatus.FRESH, Audio297099_PlaylistManager.getStatus(screen));
        assertEquals(4, rows());
    }

    private String trackInfo(int position) throws Exception {
        return AudioScreenJobs.trackInfo(screen, host, position);
    }

    @Test
    public void trackInfoForAnAssetAFileAndALiveStream() throws Exception {
        // Assets are told apart by where they start in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // Through the transform above, the asset's start offset becomes the key under which its
        // metadata is stored.
        AssetFileDescriptor afd = screen.getAssets().openFd("Audio297099/playlist_2/track1.wav");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset at " + afd.getStartOffset()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Harbour Band");
        afd.close();
        // The episode is read by its URL, so its album is keyed on that URL.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8000/audio297099/episode1.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Episodes");

        // Each result is the title followed by the visible fields, joined by '|'.
        assertEquals("Harbour theme|Harbour Band", trackInfo(0));
        assertEquals("Episode 1|Episodes", trackInfo(2));

        int[] asked = {0};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The first answer holds no status line.
            byte[] body = (asked[0]++ == 0 ? "<html><body>starting</body></html>" : "<html><body>5,1,9,50,7,128,Harbour show</body></html>").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String stream = "http://127.0.0.1:" + server.getAddress().getPort();
            Playlist playlist = Audio297099_PlaylistManager.getCurrentPlaylist();
            // Row 3 is the radio.
            playlist.getItem(3).url = stream + "/live";
            assertEquals("Mivorio radio", trackInfo(3));
            // A stream whose status could not be read is not asked again; another one is.
            assertEquals("Mivorio radio", trackInfo(3));
            // Only one request reached the page: the second lookup of /live used the remembered
            // failure.
            assertEquals(1, asked[0]);
            playlist.getItem(3).url = stream + "/other";
            // /other is a different stream, so it asks the page again and gets the second answer,
            // the one with a status line.
            String live = trackInfo(3);
            // From 5,1,9,50,7,128,Harbour show the title shows as Harbour show, and the first and
            // fifth fields, 5 and 7, show as the listener counts.
            assertTrue(live, live.startsWith("Mivorio radio\n\nHarbour show|The stream is online"));
            assertTrue(live, live.contains("Listeners: 5 now, 7 in all"));
        } finally {
            server.stop(0);
        }

        // With no track to look up, the screen says so.
        screen.showDialog(3);
        // showDialog(3) starts the track-info fetch with no track set; idling the main looper lets
        // it finish before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }
}
