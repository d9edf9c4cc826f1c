/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to the app through local broadcasts. A load reads a playlist file
 * through a PlaylistFile, rejects it as stale when it is older than a maximum age, and keeps the
 * result in the static currentPlaylist. Expand and save then work on that shared playlist, so a
 * load or a setCurrentPlaylist call must come first. Expand rebuilds the playlist from four
 * string-array resources through a PlaylistBuilder and can chain a save. Each status change goes
 * both to a volatile field and to shared preferences, so the static readStatus, isBusy and
 * isWorking helpers can report progress to other components. Cancel is handled in onStartCommand
 * on the main thread, before the intent is queued, so it can flag a loader or builder that is
 * already running.
 */
package com.mivorio.dev706301.app778554;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio297082_PlaylistManager extends IntentService {

    /**
     * Prefixes every action and broadcast name, and is also the shared-preferences file name used
     * by storeStatus and readStatus.
     */
    private final static String PACKAGE_NAME = "com.mivorio.dev706301.app778554.Audio297082.PlaylistManager";

    //
    // Commands
    //
    // Load Intent
    private static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
    /**
     * The extra keys use their own prefix, not PACKAGE_NAME, so getActionPrefix() does not produce
     * them.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev706301.app778554.PlaylistManager.extra.FILENAME";
    /**
     * Zero or a negative value turns off the staleness check in loadPlaylist. When the extra is
     * absent, the default is 24 hours.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev706301.app778554.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Expand Intent
    private static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
    /**
     * Each of these must name a string-array resource. An absent extra reads as 0, which is not a
     * valid resource ID.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev706301.app778554.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev706301.app778554.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev706301.app778554.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev706301.app778554.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev706301.app778554.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Save Intent
    private static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
    // FILENAME variable is reused between Load and Save Intents

    // Cancel Intent
    private static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";

    //
    // Broadcast events
    //
    // Loaded Intent
    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
    // FILENAME and PLAYLIST_ID variables are reused between Load and Expand Intents

    // NotLoaded Intent
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Holds PlaylistStatus.name() of the current status, so receivers can turn it back into the
     * enum with valueOf.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev706301.app778554.PlaylistManager.extra.STATUS";
    // EXTRA_FILENAME variable is reused between Load and NotLoaded

    // Expanded Intent
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent with the loaded and expanded broadcasts, and with error broadcasts raised while
     * expanding.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev706301.app778554.PlaylistManager.extra.PLAYLIST_ID";

    // Saved Intent
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
    // EXTRA_FILENAME variable is reused

    // Error Intent
    private static final String BROADCAST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";
    // EXTRA_STATUS variable is reused between Error and Not Loaded
    // EXTRA_FILENAME variable is reused

    //
    // Statuses
    //
    private static final String PARAM_STATUS = "STATUS";

    //
    // Big object members
    //
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read it and cancel it on the main thread while
     * onHandleIntent uses it on the worker thread. A save also replaces it.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    /**
     * Shared across threads in the same way as playlistLoader. A new builder is created for each
     * expand.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    //
    // Helper object members
    //
    private LocalBroadcastManager broadcaster;

    //
    // Transient state members
    //
    private volatile boolean cancelled;
    /**
     * broadcastError copies this value into EXTRA_STATUS, so every error path calls setStatus
     * before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio297082_PlaylistManager() {
        super("Audio297082_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this instance, so it must exist before onHandleIntent runs.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader that is writing a save is left alone so that the save is not marked cancelled. A
     * pending or running expand is cancelled.
     */
    @Override
    public void onDestroy() {
        // If either the loader or expander is still active tell them to cancel
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // another request is still in progress. The class only ever sets cancelled to true, so
        // later loads and expands in this instance report cancellation.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();

                stopSelf();
            }
        }
        // The cancel intent is still queued through super, and it does nothing when it reaches
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param intent The value passed to {@link
     *               Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in an int before widening
                // to long.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);    // 24 hours by default
                // A null filename also reaches broadcastError, and then the error notice has no
                // filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist p = loadPlaylist(filename, maxAge);
                // This check runs after the read because a cancel can arrive during it. Any of the
                // service flag, the loader or a previous builder being cancelled discards the
                // result.
                if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
                        (playlistExpander == null || !playlistExpander.isCancelled())) {
                    if (p != null) {
                        // Inform listening acivities that the playlist has loaded...
                        if (p != null) {
                            // currentPlaylist is updated before sendBroadcast, so a receiver that
                            // calls getCurrentPlaylist for this notice sees the new playlist.
                            Intent notice = new Intent();
                            notice.setAction(BROADCAST_PLAYLIST_LOADED);
                            notice.addCategory(Intent.CATEGORY_DEFAULT);
                            // set the most recently loaded playlist so that UI thread can see it
                            currentPlaylist = p;
                            notice.putExtra(EXTRA_FILENAME, filename);
                            notice.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcaster.sendBroadcast(notice);
                        }
                    } else {
                        // Inform listening activities that the playlist has not loaded...
                        Intent notice = new Intent();
                        notice.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notice.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                        notice.putExtra(EXTRA_STATUS, status.name());
                        notice.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notice);
                    }
                } else {
                    // A cancelled load is reported through the generic error broadcast, with
                    // status CANCELLED_LOADING.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Get the most recently read playlist
                final Playlist playlist = currentPlaylist;
                // Reached when no load has succeeded in this process and setCurrentPlaylist was
                // not called. The error notice then has neither a filename nor an id.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is captured early so that error broadcasts after the build can still name
                // the playlist.
                final String playlistId = playlist.id;

                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, and then savePlaylist reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                // A cancel received before this expand started stops it before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Create a PlaylistBuilder helper object and use it to expand the playlist
                        playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Copy the playlist's properties into the builder
                            playlistExpander.author = playlist.author;
                            playlistExpander.link = playlist.link;
                            playlistExpander.path = playlist.folder;
                            playlistExpander.description = playlist.description;
                            playlistExpander.image = playlist.image;

                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // The builder may have been cancelled while it was running
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // Cancellation is checked before the result, so a build that finished after
                    // being cancelled is thrown away.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The order is AudioService first, then the broadcast, then the optional save,
                    // so listeners see the expanded playlist before it is written.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // Inform listening acivities that the playlist has expanded...
                    if (expandedPlaylist != null) {
                        Intent notice = new Intent();
                        notice.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        notice.addCategory(Intent.CATEGORY_DEFAULT);
                        // set the most recently loaded playlist so that UI thread can see it
                        currentPlaylist = expandedPlaylist;
                        notice.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(notice);
                    }

                    // The save runs on this same worker thread and moves the status through SAVING
                    // to SAVED or ERROR_SAVING, so the persisted status ends as the save's result.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Reached when getResources() returned null or the builder produced no
                    // playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Save the most recently read playlist
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    /**
     * Handle action Loading in the provided background thread with the provided
     * parameters.
     */
    private Playlist loadPlaylist(final String file, final long maxAgeMillis) {
        // Returns the deserialised playlist, or returns null with status STALE, NOT_FOUND or
        // ERROR_LOADING. A cancelled read leaves the status at LOADING for the caller to change.
        // The loader is stored in the field before reading so that a cancel can reach it.
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // Try and load the file...
                long now = System.currentTimeMillis();
                // `now` is taken before the read, so the time spent reading does not count towards
                // the playlist's age.
                playlistLoader.read(this, file);
                if (playlistLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // read() can report failure or cancellation through the loader's state instead of
                // throwing, so both are checked here.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                    return null;

                // Is the playlist 'stale'?
                long age = now - playlistLoader.timestamp;
                // Example: with maxAge 86,400,000 and a timestamp 25 hours old, age is 90,000,000,
                // so the playlist is STALE. A timestamp in the future gives a negative age and is
                // also stale. A maxAge of 0 accepts any age.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Ok, the playlist is OK to use please deserialise
                    Playlist p = playlistLoader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService learns of the playlist before onHandleIntent broadcasts it.
                    AudioService.onPlaylistLoaded(p);
                    return p;
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Ends either with SAVED and a saved broadcast, or with ERROR_SAVING and an error broadcast.
     * The error case covers a null playlist, a null or empty filename, and an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // If we haven't got an existing playlist, don't bother with the request ...
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The field now holds a writer wrapping the playlist. onDestroy's SAVING check keeps
            // it from being marked cancelled.
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader == null) return;
            try {
                // Save to a file
                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                // Inform listening activities that the playlist has saved...
                broadcastSaved(filename);
                // The return skips the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Lets other code supply the playlist that expand and save will use. The field is static, so
     * it is shared within the process but not kept across a restart.
     */
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set the status in memory and store in pref file in case process is recreated between invocations
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        storeStatus(PARAM_STATUS, value);
    }

    /**
     * commit() writes synchronously, unlike apply(), so the stored status is on disk before the
     * worker thread continues.
     */
    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences pref = getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString(key, value.name());
                edit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. A stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = ctx.getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(PARAM_STATUS)) {
                status = PlaylistStatus.valueOf(pref.getString(PARAM_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Busy means LOADING or EXPANDING. This reads the persisted value, so a status left by an
     * earlier run still counts.
     */
    static boolean isBusy(ContextWrapper ctx) {
        boolean result = false;
        PlaylistStatus status = readStatus(ctx);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * Working means SAVING or EXPANDING, so EXPANDING counts for both isBusy and isWorking.
     */
    static boolean isWorking(ContextWrapper ctx) {
        boolean result = false;
        PlaylistStatus status = readStatus(ctx);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * A max age of 0 turns off the staleness check, so any file that reads successfully is
     * accepted.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio297082_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent notice = new Intent();
        notice.setAction(BROADCAST_PLAYLIST_SAVED);
        notice.addCategory(Intent.CATEGORY_DEFAULT);
        notice.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(notice);
    }

    /**
     * The reason sent is the current status field. Filename and id are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent notice = new Intent();
        notice.setAction(BROADCAST_ERROR);
        notice.addCategory(Intent.CATEGORY_DEFAULT);
        notice.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            notice.putExtra(EXTRA_FILENAME, filename);
        if (id != null)
            notice.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcaster.sendBroadcast(notice);
    }

    /**
     * Matches the action and broadcast names, not the extra keys.
     */
    public static String getActionPrefix() {
        return PACKAGE_NAME + ".";
    }
}
