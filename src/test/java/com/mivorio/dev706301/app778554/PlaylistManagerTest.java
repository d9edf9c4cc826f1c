/*
 * Exercises the four per-screen playlist manager IntentServices, and Playlist's handling of feed
 * entries. `start` resets LocalBroadcastManager, registers a receiver for one manager's broadcasts
 * and builds that manager. `send` delivers an intent the way the system would and returns what was
 * broadcast, as action names with an optional status. `expandSaveAndLoad` runs the same expand,
 * save and load cycle through each manager's static playlist accessors. The remaining tests cover
 * stale, missing, cancelled and unreadable files, and an RSS feed served on the loopback address.
 */
package com.mivorio.dev706301.app778554;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.mivorio.dev706301.app778554.";
    /**
     * All managers share this extra prefix, while each manager supplies its own action prefix
     * through getActionPrefix.
     */
    private static final String X = P + "PlaylistManager.extra.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Cleared on every `send` and returned as the same list, so it holds only the broadcasts from
     * the latest intent.
     */
    private final List<String> broadcasts = new ArrayList<>();

    /**
     * Hands the intent to the manager as startService does: CANCEL acts in onStartCommand, the
     * rest on the worker, called here directly. Returns the broadcasts.
     */
    private List<String> send(IntentService manager, Intent intent) {
        broadcasts.clear();
        try {
            if (intent.getAction().endsWith("CANCEL")) {
                manager.onStartCommand(intent, 0, 1);
            } else {
                // onHandleIntent is protected, so it is found on IntentService and made
                // accessible. Invoking it still dispatches to the manager subclass's override.
                java.lang.reflect.Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(manager, intent);
            }
        } catch (ReflectiveOperationException e) {
            // Both lookup failures and exceptions thrown inside onHandleIntent arrive as
            // reflective exceptions, and either one fails the test.
            throw new AssertionError(e);
        }
        // LocalBroadcastManager delivers to receivers through the main looper, so the broadcasts
        // are recorded only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts;
    }

    private IntentService start(Class<? extends IntentService> type, String prefix) {
        // Screens of earlier tests left their receivers in the shared LocalBroadcastManager.
        org.robolectric.util.ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        // Each of the five names is joined to the manager's own prefix, so one receiver serves
        // whichever manager is under test.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String status = intent.getStringExtra(X + "STATUS");
                // For example, PLAYLIST_NOT_LOADED carrying status STALE is recorded as
                // "PLAYLIST_NOT_LOADED STALE"; without a status only the name is recorded.
                broadcasts.add(intent.getAction().substring(prefix.length() + "broadcast.".length()) + (status != null ? " " + status : ""));
            }
        }, filter);
        return Robolectric.buildIntentService(type).create().get();
    }

    private void expandSaveAndLoad(Class<? extends IntentService> type, String prefix, String screen,
                                   Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist) throws Exception {
        IntentService manager = start(type, prefix);
        // The seed's path and id are the screen name, so the checks below can confirm that
        // expanding keeps the folder and the id.
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(context);
        seed.path = screen + "/playlist";
        seed.id = screen;
        setPlaylist.accept(seed.build());
        // The player holds the same list: it is given the expanded one.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        player.setPlaylist(seed.build());
        android.content.res.Resources r = context.getResources();
        String file = screen + "_playlist.json";
        // Each array resource is looked up by the screen name plus a suffix, such as
        // "_track_files". getIdentifier returns 0 for a name that does not exist.
        Intent expand = new Intent(prefix + "action.EXPAND")
                .putExtra(X + "FILES_RES_ID", r.getIdentifier(screen + "_track_files", "array", context.getPackageName()))
                .putExtra(X + "TITLES_RES_ID", r.getIdentifier(screen + "_track_titles", "array", context.getPackageName()))
                .putExtra(X + "DESCRIPTIONS_RES_ID", r.getIdentifier(screen + "_track_descriptions", "array", context.getPackageName()))
                .putExtra(X + "TRACK_TYPES_RES_ID", r.getIdentifier(screen + "_track_types", "array", context.getPackageName()))
                .putExtra(X + "FILENAME", file)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
        // Because SAVE_AFTER_EXPANDING is set, expanding is followed by saving to the same file
        // within the one intent.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(manager, expand));
        Playlist expanded = getPlaylist.get();
        // The feed can't be reached here: its entry adds no episodes.
        assertEquals(4, expanded.size());
        assertEquals(screen + "/playlist", expanded.folder);
        assertEquals(screen, expanded.id);
        // The player, given its own copy of the seed, also ends up with the four expanded tracks.
        assertEquals(4, player.getPlaylist().size());

        // The index is set before saving so that the reload must bring back position 2 along with
        // the items.
        expanded.setCurrentIndex(2);
        assertEquals(List.of("PLAYLIST_SAVED"), send(manager, new Intent(prefix + "action.SAVE").putExtra(X + "FILENAME", file)));
        // Clearing the static playlist means only the LOAD below can put one back.
        setPlaylist.accept(null);
        assertEquals(List.of("PLAYLIST_LOADED"), send(manager, new Intent(prefix + "action.LOAD").putExtra(X + "FILENAME", file)));
        assertTrue(getPlaylist.get().hasSameItems(expanded));
        assertEquals(2, getPlaylist.get().currentIndex());
    }

    @Test
    public void audio297065ManagerExpandsSavesAndLoads() throws Exception {
        expandSaveAndLoad(Audio297065_PlaylistManager.class, Audio297065_PlaylistManager.getActionPrefix(), "Audio297065",
                Audio297065_PlaylistManager::setLoadedPlaylist, Audio297065_PlaylistManager::getLoadedPlaylist);
        // Only this manager is read back for its status, which is FRESH after a successful load.
        assertEquals(PlaylistStatus.FRESH, Audio297065_PlaylistManager.readStatus((android.content.ContextWrapper) context));
    }

    @Test
    public void audio297079ManagerExpandsSavesAndLoads() throws Exception {
        expandSaveAndLoad(Audio297079_PlaylistManager.class, Audio297079_PlaylistManager.getActionPrefix(), "Audio297079",
                Audio297079_PlaylistManager::setCurrentPlaylist, Audio297079_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void audio297082ManagerExpandsSavesAndLoads() throws Exception {
        expandSaveAndLoad(Audio297082_PlaylistManager.class, Audio297082_PlaylistManager.getActionPrefix(), "Audio297082",
                Audio297082_PlaylistManager::setCurrentPlaylist, Audio297082_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void audio297099ManagerExpandsSavesAndLoads() throws Exception {
        expandSaveAndLoad(Audio297099_PlaylistManager.class, Audio297099_PlaylistManager.getActionPrefix(), "Audio297099",
                Audio297099_PlaylistManager::setCurrentPlaylist, Audio297099_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void staleMissingAndCancelledLoads() throws Exception {
        String prefix = Audio297082_PlaylistManager.getActionPrefix();
        IntentService manager = start(Audio297082_PlaylistManager.class, prefix);
        // A one-track playlist is written, then 20 ms pass so the file is older than the 10 ms
        // allowed below and the load reports STALE.
        new Playlist.PlaylistFile(AudioServiceTest.tracks("/a")).write(context, "old.json");
        Thread.sleep(20);
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), send(manager, new Intent(prefix + "action.LOAD")
                .putExtra(X + "FILENAME", "old.json").putExtra(X + "MAX_AGE_MILLISECS", 10L)));
        // A file that does not exist is reported as NOT_FOUND instead of as an error.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), send(manager, new Intent(prefix + "action.LOAD").putExtra(X + "FILENAME", "none.json")));

        // CANCEL acts in onStartCommand, and the next LOAD then ends in ERROR with
        // CANCELLED_LOADING even though the file exists and no age limit is set.
        send(manager, new Intent(prefix + "action.CANCEL"));
        assertEquals(List.of("ERROR CANCELLED_LOADING"), send(manager, new Intent(prefix + "action.LOAD").putExtra(X + "FILENAME", "old.json")));
    }

    @Test
    public void aFileThatIsNoPlaylistEndsTheLoadInError() throws Exception {
        // Writes plain text into the app's files directory, where the managers look up the file by
        // name.
        java.nio.file.Files.write(context.getFileStreamPath("broken.json").toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        for (Class<? extends IntentService> type : List.of(Audio297065_PlaylistManager.class, Audio297079_PlaylistManager.class,
                Audio297082_PlaylistManager.class, Audio297099_PlaylistManager.class)) {
            // getActionPrefix is static, so it is invoked with a null target.
            String prefix = (String) type.getMethod("getActionPrefix").invoke(null);
            // The class name is the assertion message, so a failure names the manager that did not
            // report ERROR_LOADING.
            assertEquals(type.getName(), List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"),
                    send(start(type, prefix), new Intent(prefix + "action.LOAD").putExtra(X + "FILENAME", "broken.json")));
        }
    }

    @Test
    public void feedEpisodesBecomeTracks() throws Exception {
        // Port 0 lets the system choose a free port on the loopback address; the actual port is
        // read back when the feed url is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            // Two episodes, and only the first has a description, so the test can check that
            // episode fields are copied.
            byte[] body = ("<rss><channel><title>Show</title>"
                    + "<item><title>One</title><description>First</description><enclosure url=\"http://127.0.0.1/1.mp3\" type=\"audio/mpeg\"/></item>"
                    + "<item><title>Two</title><enclosure url=\"http://127.0.0.1/2.mp3\" type=\"audio/mpeg\"/></item>"
                    + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String feed = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
            // The "feed" entry is replaced by its two episodes, giving 1 asset + 2 episodes = 3
            // tracks, with the episodes at indexes 1 and 2.
            Playlist playlist = new Playlist.PlaylistBuilder("id", "title").addTracks(
                    new String[]{"a.wav", feed}, new String[]{"A", "Feed"}, new String[]{"", ""}, new String[]{"asset", "feed"}).build();
            assertEquals(3, playlist.size());
            assertEquals("One", playlist.getItem(1).title);
            assertEquals("First", playlist.getItem(1).description);
            // An episode's url is its enclosure url, and such a track reports itself as
            // downloadable.
            assertEquals("http://127.0.0.1/2.mp3", playlist.urlAt(2));
            assertTrue(playlist.getItem(2).isDownloadable());
        } finally {
            // Stops at once without waiting for open exchanges, even when an assertion above has
            // failed.
            server.stop(0);
        }
    }
}
