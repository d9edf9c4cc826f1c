/*
 * Tests the download cache end to end on loopback. AudioCacheService keeps a record per URL and
 * starts FileDownloader and the saver, loader and updater services, and every broadcast they send
 * through LocalBroadcastManager is collected so tests can compare the order of action names.
 * AsyncTasks run inline, and services the code starts are only queued. Each test therefore takes
 * the next started intent with nextStarted() and runs it with run(), then idles the main looper so
 * the broadcasts arrive. Static state is cleared before and after each test so no test sees
 * another's records.
 */
package com.mivorio.dev706301.app778554;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The download cache: AudioCacheService with FileDownloader and the loader, saver and updater,
 * against an HTTP server on loopback. Services the code starts are run here, as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name these services use; actions() strips it together with
     * the sender's name.
     */
    private static final String P = "com.mivorio.dev706301.app778554.";
    /**
     * Sixteen bytes, served as audio/mpeg at /song.mp3; its length is also the expected progress
     * and total in the progress broadcast.
     */
    private static final byte[] SONG = "ID3 a short song".getBytes();

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Accept header of each request to a path set up by serve(), so its size counts how many
     * downloads actually reached the server.
     */
    private final List<String> accepts = new ArrayList<>();
    /**
     * Every broadcast received, in order of delivery.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // LocalBroadcastManager keeps a static instance tied to the context it was first made
        // with; clearing it gives this test's application a new one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The cache maps are static too; clearing them makes the service start with no records.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Every AsyncTask runs at once on the calling thread, so work the services hand to tasks
        // is done before the next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        serve("/song.mp3", "audio/mpeg", SONG);
        // An HTML page under an .mp3 name, used to test the refusal of text/html.
        serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes());
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Listens for every action of both senders, each built from P, the sender and the action
        // word.
        for (String who : new String[]{"AudioCache", "FileDownloader"}) {
            for (String what : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR",
                    "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED"}) {
                filter.addAction(P + who + ".broadcast." + what);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Frees the port and drops the static maps, so nothing recorded here is seen by a later
        // test.
        server.stop(0);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    }

    private void serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            // Recorded before answering, so accepts counts every request even if the client hangs
            // up.
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            // The type must be set before sendResponseHeaders, which writes the headers out.
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /** The broadcasts one sender made, by their last word. */
    private List<String> actions(String who) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            // Keeps only this sender's actions and strips the prefix, so AudioCache's DOWNLOADED
            // action becomes DOWNLOADED and FileDownloader's actions are left out.
            if (intent.getAction().startsWith(P + who + ".broadcast.")) {
                actions.add(intent.getAction().substring((P + who + ".broadcast.").length()));
            }
        }
        return actions;
    }

    private static void idle() {
        // Delivers what LocalBroadcastManager and the services posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the intent service the intent names, on this thread. */
    private void run(Intent intent) throws Exception {
        // The started intent only names the service class; it is loaded and built here the way a
        // system start would build it.
        Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        IntentService service = Robolectric.buildIntentService(type, intent).create().get();
        // onHandleIntent is protected in IntentService, so it is called through reflection; the
        // call still goes to the subclass's override.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        // Idling afterwards delivers the broadcasts the service sent.
        idle();
    }

    private Intent nextStarted() {
        // Takes the oldest started service intent, or null when none is left, which tests use to
        // prove that nothing was started.
        return shadowOf(app).getNextStartedService();
    }

    private static AudioCacheService newCache() {
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    private static Intent downloadRequest(String url) {
        return new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, url);
    }

    private void fetch(String url, String toPath, boolean overwrite) {
        Intent intent = new Intent(app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.TO_PATH", toPath)
                .putExtra(P + "extra.ACCEPT_HEADER", "audio/*")
                .putExtra(P + "extra.OVERWRITE", overwrite)
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        // Called directly on this thread; the extras give the target path, the Accept header,
        // whether to overwrite, and text/html as a refused type.
        Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    @Test
    public void downloadSavesTheTrackPlaysItAndASecondRequestFindsItCached() throws Exception {
        AudioCacheService cache = newCache();
        String url = base + "/song.mp3";
        // An immutable broadcast with action PLAY, which the cache must send once the download is
        // done because autoplay is set.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE);
        cache.onStartCommand(downloadRequest(url).putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, play), 0, 1);
        // The only started service is the download; running it saves the file and updates the
        // record.
        run(nextStarted());

        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), actions("AudioCache"));
        assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));
        assertTrue(cache.isDownloaded(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "PLAY".equals(i.getAction())));

        cache.onStartCommand(downloadRequest(url), 0, 2);
        idle();
        // Index 2, after DOWNLOADING and DOWNLOADED: the second request is answered from the
        // record.
        assertEquals("ALREADY_IN_CACHE", actions("AudioCache").get(2));
        assertNull(nextStarted());
        // One request reached the server, so nothing was fetched twice, and no service was started
        // for the second request.
        assertEquals(1, accepts.size());
        // With nothing left to download, the service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndSaysDeleted() throws Exception {
        AudioCacheService cache = newCache();
        String url = base + "/song.mp3";
        cache.onStartCommand(downloadRequest(url), 0, 1);
        run(nextStarted());
        File file = new File(cache.getFilePath(url));
        assertTrue(file.exists());

        // Deleting starts no service; idling is enough to see the file gone and DELETED at index
        // 2.
        cache.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, url), 0, 2);
        idle();
        assertFalse(file.exists());
        assertEquals("DELETED", actions("AudioCache").get(2));
        assertFalse(cache.isDownloaded(url));
    }

    @Test
    public void pastItsCapacityTheCacheDropsTheOldestTrackAndItsFile() throws Exception {
        AudioCacheService cache = newCache();
        String url = base + "/song.mp3";
        cache.onStartCommand(downloadRequest(url), 0, 1);
        run(nextStarted());
        File file = new File(cache.getFilePath(url));
        // The song plus getDefaultCacheSize() new records is one record more than that size, so
        // the oldest record, the song, is dropped and its file deleted.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            cache.setKeepFlag("track" + i, false);
        }
        idle();
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        assertEquals("DELETED", actions("AudioCache").get(2));
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
        // 3 MiB in all: 2 MiB are sent, then the server waits, then the last 1 MiB follows, so the
        // download is mid-transfer when it is cancelled.
        byte[] big = new byte[3 << 20];
        CountDownLatch firstChunkSent = new CountDownLatch(1);
        CountDownLatch resume = new CountDownLatch(1);
        server.createContext("/big.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, big.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(big, 0, 2 << 20);
                out.flush();
                firstChunkSent.countDown();
                // Holds the rest back until the test has cancelled, for at most ten seconds.
                resume.await(10, TimeUnit.SECONDS);
                out.write(big, 2 << 20, 1 << 20);
            } catch (Exception stoppedByTheClient) {
                // the client may hang up after the first chunk
            }
        });
        AudioCacheService cache = newCache();
        String url = base + "/big.mp3";
        cache.onStartCommand(downloadRequest(url), 0, 1);
        Intent request = nextStarted();
        // Built here and run on a worker thread, so this thread stays free to cancel while the
        // transfer is open.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Waits until the first 2 MiB are out, so the cancel hits a download that is running.
        assertTrue(firstChunkSent.await(10, TimeUnit.SECONDS));

        cache.cancelDownload(url);
        // cancelDownload starts a cancel intent for FileDownloader; it is handed to the same
        // downloader's onStartCommand while onHandleIntent still runs on the worker.
        downloader.onStartCommand(nextStarted(), 0, 2);
        // Lets the server finish its side so that its handler and the worker can both end.
        resume.countDown();
        // The join is bounded, so a downloader that never stops shows up as failing asserts rather
        // than a hang.
        worker.join(10000);
        idle();

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url).state);
        assertFalse(new File(cache.getFilePath(url)).exists());
        // A cancelled download ends with neither DOWNLOADED nor ERROR.
        assertFalse(actions("FileDownloader").contains("DOWNLOADED"));
        assertFalse(actions("FileDownloader").contains("ERROR"));

        // A cancel with no extras at all cancels whatever runs.
        received.clear();
        Robolectric.buildIntentService(FileDownloader.class).create().get().onStartCommand(new Intent(P + "FileDownloader.action.CANCEL"), 0, 1);
        idle();
        // Nothing is running here, yet the bare cancel is still answered with exactly one
        // CANCELLED.
        assertEquals(Arrays.asList("CANCELLED"), actions("FileDownloader"));
    }

    @Test
    public void aSavedCacheLoadsBackInANewService() throws Exception {
        AudioCacheService first = newCache();
        // keep, progress 42 and PAUSED are three fields the save must carry over.
        first.setKeepFlag("track", true);
        first.setProgress("track", 42);
        first.setStatus("track", CacheItem.CacheState.PAUSED);
        first.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "saved.dat"), 0, 1);
        // The save request starts a service; running it writes saved.dat and sends SAVED.
        run(nextStarted());
        assertEquals(Arrays.asList("SAVED"), actions("AudioCache"));

        // Clearing the static maps acts as a new process, so the values checked below can only
        // come from the file.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        AudioCacheService second = newCache();
        second.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "saved.dat"), 0, 1);
        run(nextStarted());
        // saved.dat is already loaded, so selecting it starts no further service.
        second.selectCache("saved.dat");
        assertNull(nextStarted());
        CacheItem item = second.getItem("track");
        assertTrue(item.keep);
        assertEquals(42, item.progress);
        assertEquals(CacheItem.CacheState.PAUSED, item.state);
    }

    @Test
    public void selectCacheThenMergeAndDeleteJoinsTheScreensFileIntoTheShared() throws Exception {
        // Two map files are written straight to app storage, with one kept record each.
        AudioCacheMap shared = new AudioCacheMap(16, null);
        shared.setKeep("a", true);
        shared.write(app, "shared.dat");
        AudioCacheMap screen = new AudioCacheMap(16, null);
        screen.setKeep("b", true);
        screen.write(app, "screen.dat");

        AudioCacheService cache = newCache();
        // Selecting a file starts a loader; running it makes record a visible.
        cache.selectCache("shared.dat");
        run(nextStarted());
        assertTrue(cache.isDownloaded("a"));
        // Merging starts another loader: its records join the selected map and its file is
        // deleted.
        cache.mergeAndDelete("screen.dat");
        run(nextStarted());

        // One LOADED for each loader run.
        assertEquals(Arrays.asList("LOADED", "LOADED"), actions("AudioCache"));
        assertTrue(cache.isDownloaded("a"));
        assertTrue(cache.isDownloaded("b"));
        assertFalse(app.getFileStreamPath("screen.dat").exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService cache = newCache();
        String url = base + "/song.mp3";
        cache.selectCache("one.dat");
        run(nextStarted());
        cache.onStartCommand(downloadRequest(url), 0, 1);
        // The download is held back and run only after the cache has moved to two.dat.
        Intent download = nextStarted();
        cache.selectCache("two.dat");
        run(nextStarted()); // saves one.dat
        run(nextStarted()); // loads two.dat
        run(download);
        // The updater writes the result into one.dat, so the selected two.dat still lacks the
        // track even though DOWNLOADED is sent.
        run(nextStarted()); // AudioCacheUpdater
        assertFalse(cache.isDownloaded(url));
        assertEquals("DOWNLOADED", actions("AudioCache").get(actions("AudioCache").size() - 1));

        shadowOf(app).clearStartedServices();
        // Fresh static maps and a new service: one.dat is read back from its file, which now holds
        // the download.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        AudioCacheService other = newCache();
        other.selectCache("one.dat");
        run(nextStarted());
        assertTrue(other.isDownloaded(url));
        assertArrayEquals(SONG, Files.readAllBytes(new File(other.getFilePath(url)).toPath()));
    }

    @Test
    public void aFailedDownloadOfACacheSwitchedAwayFromEndsTheForeground() throws Exception {
        AudioCacheService cache = newCache();
        String url = base + "/page.mp3";
        cache.selectCache("one.dat");
        run(nextStarted());
        cache.onStartCommand(downloadRequest(url), 0, 1);
        Intent download = nextStarted();
        cache.selectCache("two.dat");
        run(nextStarted()); // saves one.dat
        run(nextStarted()); // loads two.dat
        // page.mp3 is served as text/html, so the download held back fails after the switch.
        run(download);
        // Index 1, after FileDownloader's DOWNLOADING.
        assertEquals("ERROR", actions("FileDownloader").get(1));
        assertFalse(cache.isPendingDownload(url));
        // With no download pending after the failure, the service leaves the foreground even
        // though the cache had switched.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aDeleteEndingAfterTheCacheSwitchedResetsItsOwnRecord() throws Exception {
        AudioCacheService cache = newCache();
        String url = base + "/song.mp3";
        cache.selectCache("one.dat");
        run(nextStarted());
        cache.onStartCommand(downloadRequest(url), 0, 1);
        // Running the download makes one.dat hold the file.
        run(nextStarted());
        // The file is deleted at once; its result comes after the switch.
        cache.deleteCache(url);
        cache.selectCache("two.dat");
        // Idling delivers the delete's result after the switch: it must clear the record in
        // one.dat, read back through getCacheMap, and leave two.dat with no record either.
        idle();
        assertFalse(AudioCacheService.getCacheMap("one.dat").isDownloaded(url));
        assertFalse(cache.isCached(url));
    }

    @Test
    public void fileDownloaderSavesToAFileOrIntoAFolderAndKeepsAnExistingFile() throws Exception {
        String url = base + "/song.mp3";
        File target = new File(app.getFilesDir(), "a.mp3");
        // Overwrite on and a plain file path: the bytes go to a.mp3.
        fetch(url, target.getPath(), true);
        assertArrayEquals(SONG, Files.readAllBytes(target.toPath()));
        assertEquals("audio/*", accepts.get(0));
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions("FileDownloader"));
        // received.get(1) is the PROGRESS broadcast; for the 16-byte song, progress and total are
        // both 16.
        assertEquals(SONG.length, received.get(1).getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(SONG.length, received.get(1).getLongExtra(P + "extra.TOTAL_BYTES", 0));

        File folder = new File(app.getFilesDir(), "folder");
        folder.mkdirs();
        // With a folder as target, the file name comes from the URL, song.mp3, and the last
        // broadcast names the full path.
        fetch(url, folder.getPath(), true);
        assertArrayEquals(SONG, Files.readAllBytes(new File(folder, "song.mp3").toPath()));
        assertEquals(new File(folder, "song.mp3").getPath(), received.get(received.size() - 1).getStringExtra(P + "extra.TO_PATH"));

        Files.write(target.toPath(), "old".getBytes());
        // With overwrite off, an existing file is kept: no request is made, accepts stays at two,
        // and the run still ends with DOWNLOADED.
        fetch(url, target.getPath(), false);
        assertEquals("old", new String(Files.readAllBytes(target.toPath())));
        assertEquals(2, accepts.size());
        assertEquals("DOWNLOADED", actions("FileDownloader").get(actions("FileDownloader").size() - 1));
    }

    @Test
    public void fileDownloaderRefusesAnUnacceptableType() throws Exception {
        File target = new File(app.getFilesDir(), "page.mp3");
        // text/html is on the refused list, so the download stops with ERROR after DOWNLOADING and
        // writes no file.
        fetch(base + "/page.mp3", target.getPath(), true);
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), actions("FileDownloader"));
        assertFalse(target.exists());
    }
}
