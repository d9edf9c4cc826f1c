/*
 * Checks the status Downloader and the two track-info tasks. A loopback HttpServer on a free port
 * serves /7.html with the status and body the test sets. run() executes a task, waits for it, then
 * idles the main looper so the listener calls land in a Recorder. Downloader is given streamUrl,
 * yet its results come from /7.html. The metadata tasks read entries registered per data source in
 * ShadowMediaMetadataRetriever.
 */
package com.mivorio.dev706301.app778554;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String streamUrl;
    /**
     * Both fields are volatile because the server's handler thread reads them while the test
     * thread changes them between runs.
     */
    private volatile int status = 200;
    private volatile String page;

    /** Records every listener call in order: "url code" for an error, else the result. */
    private static final class Recorder implements Downloader.DownloadListener, TrackInfoListener {
        /**
         * One list serves both listener interfaces, so a test sees errors and results in the order
         * they came.
         */
        final List<Object> calls = new ArrayList<>();
        @Override public void onDownloadComplete(DownloadResult result) { calls.add(result); }
        @Override public void onDownloadError(String url, int code) { calls.add(url + " " + code); }
        @Override public void onTrackInfo(TrackInfo info) { calls.add(info); }
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress(); a backlog of 0
        // takes the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            // page must be set before a request reaches the handler, or getBytes throws a
            // NullPointerException there.
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The server answers only /7.html, so the Downloader has to derive the status page's
        // address from this stream address.
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @SafeVarargs
    private static <P> List<Object> run(AsyncTask<P, ?, ?> task, Recorder recorder, P... params) throws Exception {
        task.execute(params);
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return recorder.calls;
    }

    private List<Object> status() throws Exception {
        Recorder recorder = new Recorder();
        // A fresh Recorder per call, so each list holds only that run's calls.
        return run(new Downloader(recorder), recorder, streamUrl);
    }

    @Test
    public void downloaderReadsTheStatusLine() throws Exception {
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>3,1,10,100,2,128,Song, Live</body></html>";
        // The first six values fill current listeners, online, peak, max, total and bitrate in
        // that order. Everything after the sixth comma is the description, commas included, so
        // "Song, Live" stays whole; the surrounding HTML is skipped.
        DownloadResult result = (DownloadResult) status().get(0);
        assertEquals(Arrays.asList(3, 1, 10, 100, 2, 128, "Song, Live"), Arrays.asList(result.currentListeners,
                result.online, result.peakListeners, result.maxListeners, result.totalListeners, result.bitrate,
                result.getDescription()));

        // A server with no source is offline and has no song title.
        page = "<html><body>0,0,0,32,0,0,</body></html>";
        List<Object> calls = status();
        result = (DownloadResult) calls.get(0);
        // Exactly one call, the parsed result: max 32, and an empty title after the trailing
        // comma.
        assertEquals(Arrays.asList(1, 0, 32, ""),
                Arrays.asList(calls.size(), result.online, result.maxListeners, result.getDescription()));
    }

    @Test
    public void downloaderReportsErrorsThenTheEmptyResult() throws Exception {
        status = 404;
        page = "no such page";
        // An HTTP error is reported as the url and the status code, followed by
        // DownloadResult.empty() as the completed result.
        assertEquals(Arrays.asList(streamUrl + " 404", DownloadResult.empty()), status());

        status = 200;
        // With status 200 but a body that is not a status line, the error code is -3.
        assertEquals(Arrays.asList(streamUrl + " -3", DownloadResult.empty()), status());

        server.stop(0);
        // With the server stopped, the connection fails, and that is reported as -1.
        assertEquals(Arrays.asList(streamUrl + " -1", DownloadResult.empty()), status());
    }

    @Test
    public void fileTaskReadsTagsOrAnswersNull() throws Exception {
        String remote = "http://127.0.0.1/a.mp3";
        // Metadata is keyed by data source, so the remote url here and the local paths below are
        // looked up exactly as given.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Recorder recorder = new Recorder();
        TrackInfo info = (TrackInfo) run(new FileMetadataTask(recorder), recorder, remote).get(0);
        // The album was never registered and comes back null; only the artist and year were added.
        assertEquals(Arrays.asList("Artist", null, "1999"), Arrays.asList(info.artist, info.album, info.year));

        // A file without tags, and one the retriever cannot open.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp3"),
                new IllegalArgumentException());
        for (String path : new String[]{"/sdcard/plain.mp3", "/sdcard/broken.mp3"}) {
            recorder = new Recorder();
            // A file with no registered tags and one whose data source throws both give a single
            // null TrackInfo to the listener.
            assertEquals(Arrays.asList((Object) null), run(new FileMetadataTask(recorder), recorder, path));
        }
    }

    @Test
    public void assetTaskReadsTagsAndClosesTheDescriptor() throws Exception {
        File file = folder.newFile("a.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[16]);
        }
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        // The descriptor covers bytes 4 to 11 of the 16-byte file (offset 4, length 8). The
        // retriever entry is keyed by the same descriptor, offset and length, so AssetInfoTask
        // finds it.
        AssetFileDescriptor afd = new AssetFileDescriptor(pfd, 4, 8);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 4, 8);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        Recorder recorder = new Recorder();
        TrackInfo info = (TrackInfo) run(new AssetInfoTask(recorder), recorder, afd).get(0);
        assertEquals(Arrays.asList(null, "Album", null), Arrays.asList(info.artist, info.album, info.year));
        // valid() turns false once the descriptor is closed, so this checks that the task closed
        // the asset descriptor after reading.
        assertSame(false, pfd.getFileDescriptor().valid());
    }
}
