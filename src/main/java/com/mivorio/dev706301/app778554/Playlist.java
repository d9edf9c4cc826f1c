/*
 * Keeps a list of tracks, a current index and a play order, and steps through them according to
 * the repeat and shuffle modes. PlaylistBuilder turns resource string arrays into a Playlist,
 * fetching and parsing RSS feeds as it goes. PlaylistFile saves a Playlist as JSON in app storage
 * and restores it. Both helpers keep volatile state flags that another thread can poll, or set to
 * cancel, and their loops check for cancellation between steps. The order list is read only in
 * SHUFFLE mode; in SEQUENTIAL mode a play position is simply the track index.
 */
package com.mivorio.dev706301.app778554;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one list, with the current track, the play order and the modes.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    public enum LoadMode { AUTOMATIC }
    /** MANUAL is the user's next; AUTOMATIC is the end of a track, which repeats a track in ONE_TRACK. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /** A track of this type is a podcast feed, whose episodes become the tracks. */
    static final String FEED_TYPE = "feed";

    /**
     * Set by the builder or by PlaylistFile.toPlaylist; matches compares playlists by this id
     * alone.
     */
    public String id;
    public String title;
    public String description;
    public String author;
    public String image;
    public String link;
    /** The asset folder the asset tracks lie in. */
    public String folder;
    /**
     * Both modes are plain fields: switching shuffleMode to SHUFFLE does not reorder anything, and
     * order stays as it was until shuffle is called.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Not stored by PlaylistFile.write, so a restored playlist always starts as Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Held by reference, not copied; the builder and PlaylistFile both pass in a list made just
     * for this playlist.
     */
    private final List<AudioItem> items;
    /**
     * A permutation of 0..size-1 built in the constructor and permuted by shuffle; in SHUFFLE
     * mode, play position p is track order.get(p).
     */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex keeps this either -1 or a valid index.
     */
    private int currentIndex = -1;

    /**
     * Starts with the identity order, so three tracks give [0, 1, 2], and SHUFFLE plays in list
     * order until shuffle is called.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;
        for (int i = 0; i < items.size(); i++)
            order.add(i);
    }

    /** A playlist with feed tracks is expanded by its playlist manager, off the main thread. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        String[] types = context.getResources().getStringArray(typesArrayId);
        String[] files = context.getResources().getStringArray(filesArrayId);
        // Only indexes present in both arrays count, so a feed type past the end of files is
        // ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (FEED_TYPE.equals(types[i]))
                return true;
        }
        return false;
    }

    /** Comparisons read the playlists themselves: nothing to set up. */
    public static void prepareComparison() {
    }

    /** The same list, as its id tells, though maybe another copy. */
    public boolean matches(Playlist other) {
        // False when either id is null, so two unnamed playlists never match, even with
        // themselves.
        return other != null && id != null && id.equals(other.id);
    }

    /** This very copy. */
    public boolean sameAs(Playlist other) {
        return this == other;
    }

    /**
     * Compares track by track in list order, ignoring the current index, the modes and the play
     * order.
     */
    public boolean hasSameItems(Playlist other) {
        if (other == null || other.size() != size())
            return false;
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.isSameTrack(getItem(i), other.getItem(i)))
                return false;
        }
        return true;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Returns null for any index out of range, including -1, so getCurrentItem is null when there
     * is no current track.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String urlAt(int index) {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    public int currentIndex() {
        return currentIndex;
    }

    /**
     * An out-of-range index clears the current track instead of throwing.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Checking -1 first stops index -1 from counting as current when there is no current track.
     */
    public boolean isCurrent(int index) {
        return index != -1 && index == currentIndex;
    }

    /**
     * Returns -1 when the item is not in the list.
     */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /**
     * Returns the first match when several tracks share a url.
     */
    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url.equals(url))
                return i;
        }
        return -1;
    }

    /** Makes a new random play order of all the tracks. */
    public void shuffle() {
        // Only order is permuted and currentIndex still names the same track, so the current track
        // stays current and only what follows it changes.
        Collections.shuffle(order);
    }

    /**
     * Gives the current track's place in play order: in SHUFFLE its position in order, so order
     * [2, 0, 1] with current 0 gives 1; otherwise the index itself. Callers handle currentIndex ==
     * -1 before calling.
     */
    private int orderPosition() {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
    }

    /**
     * The inverse of orderPosition: maps a play-order position to a track index.
     */
    private int atPosition(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    /**
     * Moves to the next track in play order, wrapping past the last one in ALL_TRACKS; the end of a
     * track stays on it in ONE_TRACK. Returns false, without moving, at the end of the list.
     */
    public boolean next(AdvanceType advanceType) {
        if (items.isEmpty())
            return false;
        // On automatic advance a repeating track stays put and still reports true; with no current
        // track the code falls through and starts at position 0.
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
            return true;
        // With no current track, play starts at position 0, which in SHUFFLE is order.get(0) and
        // not necessarily track 0. With 3 tracks in SEQUENTIAL and current 2, the position is 3.
        int position = currentIndex == -1 ? 0 : orderPosition() + 1;
        // Past the end, ALL_TRACKS wraps to position 0 (current 2 of 3 goes to 0); any other mode
        // leaves currentIndex alone and returns false.
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = 0;
        }
        currentIndex = atPosition(position);
        return true;
    }

    /** Moves to the previous track in play order, wrapping before the first one in ALL_TRACKS. */
    public boolean previous() {
        if (items.isEmpty())
            return false;
        // With no current track, previous also starts at position 0 rather than at the last track.
        int position = currentIndex == -1 ? 0 : orderPosition() - 1;
        // Before the start, ALL_TRACKS wraps to position size-1; any other mode stays where it is
        // and returns false.
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = items.size() - 1;
        }
        currentIndex = atPosition(position);
        return true;
    }

    /**
     * Builds a playlist from four string arrays of equal length: files, titles, descriptions and
     * types. A feed is read while building, so a builder with feeds runs off the main thread and can
     * be cancelled.
     */
    public static class PlaylistBuilder {
        /**
         * build copies all of these onto the playlist; path becomes its folder.
         */
        public String id;
        public String title;
        public String description;
        public String author;
        public String image;
        public String link;
        /** The asset folder of the tracks. */
        public String path;
        /**
         * build does not read this.
         */
        public LoadMode loadMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Accumulates across addTracks calls; build copies it, so later additions don't reach a
         * playlist that is already built.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * started is set by addTracks and never cleared; running is true only while addTracks
         * runs; cancelled is set by cancel. They are volatile so another thread sees the worker's
         * changes.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Resolves the four array ids and hands the arrays to addTracks on the calling thread.
         */
        public PlaylistBuilder withTracks(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
        }

        /**
         * The arrays are matched by index and driven by files.length, so the other three must be
         * at least that long. A non-feed type is upper-cased in Locale.US to a StreamType name
         * ("stream" becomes STREAM); an unknown name throws IllegalArgumentException from valueOf.
         * For feed entries, the title and description are not used.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                // cancelled is checked before each entry, so a cancel stops between tracks and
                // tracks already added stay.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    if (FEED_TYPE.equals(types[i]))
                        addFeed(files[i]);
                    else
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], StreamType.valueOf(types[i].toUpperCase(java.util.Locale.US))));
                }
            } finally {
                // running is cleared even when valueOf or an array index throws.
                running = false;
            }
            return this;
        }

        /** Adds the episodes of an RSS feed: each item's enclosure, title and description. */
        private void addFeed(String url) {
            // Network and parse failures are printed and swallowed: the feed contributes the
            // episodes completed before the error, and building goes on.
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser take it from the XML declaration.
                    parser.setInput(in, null);
                    AudioItem episode = null;
                    // cancelled is checked on every parse event, so a cancel can stop a long feed
                    // partway through.
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                        if (event != XmlPullParser.START_TAG) {
                            // An episode is added only at its closing item tag and only if it has
                            // an enclosure url; an item without one is dropped.
                            if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && episode != null && episode.url != null)
                                items.add(episode);
                            continue;
                        }
                        String tag = parser.getName();
                        // Before the first item, episode is null, so the channel's own title and
                        // description are ignored.
                        if ("item".equals(tag))
                            episode = new AudioItem(null, "", "", StreamType.STREAM);
                        else if (episode != null && "enclosure".equals(tag))
                            episode.url = parser.getAttributeValue(null, "url");
                        else if (episode != null && "title".equals(tag))
                            episode.title = parser.nextText();
                        else if (episode != null && "description".equals(tag))
                            episode.description = parser.nextText();
                    }
                } finally {
                    // Disconnects after the stream is closed, whether or not parsing failed.
                    connection.disconnect();
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
            }
        }

        public Playlist build() {
            // A copy, so the builder can keep adding tracks without changing this playlist.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.image = image;
            playlist.link = link;
            playlist.folder = path;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Only SHUFFLE gets a fresh random order; SEQUENTIAL keeps the identity order from the
            // constructor.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }

        /**
         * True until addTracks is first called or cancel is called.
         */
        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * A playlist saved as JSON with its save time in the app's files.
     */
    public static class PlaylistFile {
        /**
         * PENDING until read or write starts, RUNNING during the work, then DONE, FAILED or
         * CANCELLED.
         */
        public enum State { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * Volatile so another thread can set CANCELLED while read or write runs; both loops check
         * it.
         */
        public volatile State state = State.PENDING;
        /**
         * Set from the file by read; write stores the current time in the file but does not update
         * this field.
         */
        public long timestamp;
        private Playlist playlist;
        /**
         * The parsed content kept by read; toPlaylist needs a read that ended in DONE.
         */
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /** Reads the file; a file that isn't a playlist fails without throwing. */
        public void read(Context context, String filename) throws IOException {
            state = State.RUNNING;
            StringBuilder text = new StringBuilder();
            // A missing file throws FileNotFoundException, an IOException, and leaves state at
            // RUNNING.
            try (Reader reader = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                // Cancellation is checked before each read, so after a cancel at most one more
                // 4096-char buffer is read.
                for (int count; state != State.CANCELLED && (count = reader.read(buffer)) != -1; )
                    text.append(buffer, 0, count);
            }
            // A cancelled read leaves json unset and state at CANCELLED.
            if (state == State.CANCELLED)
                return;
            try {
                json = new JSONObject(text.toString());
                // timestamp is required: a file without it fails just like text that isn't JSON.
                timestamp = json.getLong("timestamp");
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        /**
         * Needs items, each track's url and streamType, repeatMode, shuffleMode and currentIndex;
         * a missing one sets FAILED and returns null. Other fields come back as null when absent,
         * except a track's title and description, which optString turns into empty strings.
         */
        public Playlist toPlaylist(Context context) {
            try {
                JSONArray tracks = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("url"), track.optString("title"),
                            track.optString("description"), StreamType.valueOf(track.getString("streamType")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                // The play order is not in the file, so a SHUFFLE playlist comes back in list
                // order until shuffle is called.
                Playlist loaded = new Playlist(items);
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.image = json.optString("image", null);
                loaded.link = json.optString("link", null);
                loaded.folder = json.optString("folder", null);
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                // A saved index out of range becomes -1.
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                return loaded;
            } catch (JSONException e) {
                state = State.FAILED;
                return null;
            }
        }

        public void write(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                // put with a null value leaves the key out, and toPlaylist reads an absent key
                // back as null.
                JSONObject out = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("image", playlist.image).put("link", playlist.link)
                        .put("folder", playlist.folder)
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                // Cancellation is checked per track, and a cancelled write returns before opening
                // the file, so an existing file stays untouched.
                for (int i = 0; i < playlist.size() && state != State.CANCELLED; i++) {
                    AudioItem item = playlist.getItem(i);
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year)
                            .put("streamType", item.streamType.name()));
                }
                if (state == State.CANCELLED)
                    return;
                out.put("items", tracks);
                // MODE_PRIVATE replaces any earlier file of the same name.
                try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                    writer.write(out.toString());
                }
                // DONE is set only after the writer has closed.
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                // JSON errors set FAILED and are rethrown as IOException; errors from opening or
                // writing the file leave state at RUNNING.
                throw new IOException(e);
            }
        }
    }
}
