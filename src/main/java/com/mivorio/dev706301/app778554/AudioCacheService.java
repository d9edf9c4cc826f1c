/*
 * Runs an Android service that owns the in-memory audio cache map for the selected cache file and
 * drives the helper services that download, save, load and update such maps. Requests come as
 * start intents or as calls to its public methods, with onBind handing out a ServiceBinder over
 * the service. Each request starts FileDownloader, AudioCacheSaver, AudioCacheLoader or
 * AudioCacheUpdater, and their local broadcasts return to four inner receivers that update item
 * status, the set of pending download keys and the active download count. Every status change
 * stamps a change time, so a save runs when the last active download ends, on destroy, or on
 * request, and results go out to the app as local broadcasts.
 */
package com.mivorio.dev706301.app778554;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All fields are read and written from the main thread: start commands run there, and
 * LocalBroadcastManager delivers to the registered receivers on the main looper, so the receivers
 * and the public methods share state without locking.
 */
public class AudioCacheService extends Service implements MetadataTask {
    // Broadcasts
    public static final String ACTION_LOADED = "com.mivorio.dev706301.app778554.AudioCache.broadcast.LOADED";
    public static final String ACTION_SAVED = "com.mivorio.dev706301.app778554.AudioCache.broadcast.SAVED";
    public static final String ACTION_CANCELLED = "com.mivorio.dev706301.app778554.AudioCache.broadcast.CANCELLED";
    public static final String ACTION_DOWNLOADED = "com.mivorio.dev706301.app778554.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_DOWNLOADING = "com.mivorio.dev706301.app778554.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_DELETED = "com.mivorio.dev706301.app778554.AudioCache.broadcast.DELETED";
    public static final String ACTION_ALREADY_IN_CACHE = "com.mivorio.dev706301.app778554.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_STATUS_CHANGE = "com.mivorio.dev706301.app778554.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_ERROR = "com.mivorio.dev706301.app778554.AudioCache.broadcast.ERROR";
    // Intents' actions
    public static final String ACTION_START = "com.mivorio.dev706301.app778554.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev706301.app778554.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev706301.app778554.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev706301.app778554.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev706301.app778554.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev706301.app778554.AudioCache.action.DELETE";
    // Extras keys
    public static final String EXTRA_FILENAME = "com.mivorio.dev706301.app778554.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev706301.app778554.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev706301.app778554.extra.MERGE_AND_DELETE";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev706301.app778554.extra.TO_PATH";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev706301.app778554.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev706301.app778554.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev706301.app778554.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev706301.app778554.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_STATUS = "com.mivorio.dev706301.app778554.extra.STATUS";
    public static final String EXTRA_FILE = "com.mivorio.dev706301.app778554.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev706301.app778554.extra.ERROR_MESSAGE";

    /**
     * SharedPreferences file that holds the "notfound_" flags written by markNotFound.
     */
    static final String PREFS_NAME = "AudioCacheService";

    /**
     * First constructor argument of every AudioCacheMap this service creates, including the one in
     * the field initializer.
     */
    static final int DEFAULT_CACHE_SIZE = 1024;
    // Downloads
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * Built once and reused, so values set on it stay for later builds unless set again, such as
     * the last progress bar when a new download resets only the text.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Raised once per startForegroundDownload and lowered by each result for a pending key; when
     * it reaches zero it is clamped there, the cache is saved if changed and the foreground
     * notification is removed.
     */
    private int activeDownloads;
    // Cache data
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the selected cache file; empty means none is selected yet. Downloads carry it as
     * their owner tag, and broadcasts are matched against it.
     */
    private String currentFilename = "";
    /**
     * Checked by the loader and saver receivers and cleared in several places; when it is
     * non-empty after a save result, that name is handed to startLoader.
     */
    private String pendingFilename = "";
    /**
     * Turns deletion results reported by a map into DELETED broadcasts, or into an ERROR broadcast
     * carrying the localized message with the path.
     */
    private AudioCacheMap.CacheListener cacheListener = new AudioCacheMap.CacheListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Unnamed default map used until selectCache picks a file. Its status listener cannot be set
     * here because statusListener is declared after it, so onCreate attaches it.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheListener);
    private MetadataTask.StatusListener externalListener;
    /**
     * Attached to every map that becomes current, so each status change is both broadcast as
     * STATUS_CHANGE with the state name and recorded as a change that needs saving.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChange(String key, CacheItem.CacheState status) {
            // Stamping the change time makes isSaveNeeded true until a later save completes.
            lastChangeTime = System.currentTimeMillis();
            // Broadcast new status
            Intent intent = new Intent();
            intent.setAction(ACTION_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(intent);
            // Notify external listener if exist
            if (externalListener != null) {
                externalListener.onStatusChange(key, status);
            }
        }
    };
    /**
     * Millisecond wall-clock stamps; a save is needed only while the last change is newer than the
     * last completed save.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Keys of downloads started or seen by this service whose results are still due. It is null
     * rather than empty when no key is left, and it decides whether a result lowers
     * activeDownloads.
     */
    private Set<String> pendingDownloads;
    // Broadcast receiver
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Filename of the save in flight, or empty; saver broadcasts for any other name are ignored,
     * and a second save of the same name is not started.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Filename of the plain load in flight, or empty; merge loads do not set it.
     */
    private String loadingFilename;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Receives FileDownloader results. A download belongs to the current cache when its owner tag
     * equals currentFilename; otherwise it is still handled for the current map when that map
     * already reports the key as downloaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The owner tag is the currentFilename stored by enqueueDownload when the download was
            // queued. Example: queued while "a" was current and received after switching to "b",
            // the tag "a" no longer matches, so currentOwner is false.
            String ownerFilename = intent.getStringExtra("com.mivorio.dev706301.app778554.extra.AUDIO_CACHE_FILENAME");
            boolean currentOwner = ownerFilename != null && ownerFilename.equals(currentFilename);
            if ("com.mivorio.dev706301.app778554.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                // Empty or missing keys are dropped; other caches' downloads touch the current map
                // only if it knows the key as downloaded.
                if (key != null && key.length() > 0 && (currentOwner || currentCache.isDownloaded(key))) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // Mark as downloading
                    currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                    // Add to the pending downloads
                    addPendingDownload(key);
                    // broadcast
                    broadcastDownloading(key, path);
                }
            }
            if ("com.mivorio.dev706301.app778554.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (currentOwner || currentCache.isDownloaded(key))) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // Mark as downloaded
                    currentCache.setKeep(key, true);
                    currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                    // Handle the autoplay intent
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        // Retrieve the pending intent
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                // Send it!
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Do nothing
                            }
                        }
                    }
                    // Track pending downloads
                    boolean wasPending = currentOwner || isPendingDownload(key);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    // Example: two downloads running give a count of two; the first result lowers
                    // it to one and the notification stays, the second lowers it to zero, which
                    // starts a save if changed and removes the notification.
                    if (wasPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // If the download is owned by a different cache module
                // launch the AudioCacheUpdater (to update the other cache module)
                if (!currentOwner) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // Owner, key and path must all be non-empty; otherwise there is no cache to
                    // update and the result is dropped.
                    if (ownerFilename != null && !ownerFilename.isEmpty()
                            && key != null && !key.isEmpty()
                            && path != null && !path.isEmpty()) {
                        // Create an intent
                        Intent anIntent = new Intent("com.mivorio.dev706301.app778554.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        // Copy bundle extras
                        anIntent.putExtras(intent.getExtras());
                        anIntent.putExtra("com.mivorio.dev706301.app778554.extra.AUDIO_CACHE_FILENAME", ownerFilename);
                        anIntent.putExtra("com.mivorio.dev706301.app778554.extra.KEY", key);
                        anIntent.putExtra("com.mivorio.dev706301.app778554.extra.PATH", path);
                        // Start the service
                        ContextCompat.startForegroundService(AudioCacheService.this, anIntent);
                    }
                }
            }
            // Progress only updates the shared notification; it changes no cache state and no
            // counters.
            if ("com.mivorio.dev706301.app778554.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (currentOwner || currentCache.isDownloaded(key))) {
                    // Byte counts default to zero when absent and are cast to int for the
                    // notification's progress bar.
                    long progressBytes = intent.getLongExtra("com.mivorio.dev706301.app778554.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev706301.app778554.extra.TOTAL_BYTES", 0);
                    // Update the progress bar on the notification
                    String fileName = "";
                    String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                    if (filePath != null) {
                        // Takes the last path segment as the label. Example: "/x/y/song.mp3" has
                        // its last '/' at index 4, giving "song.mp3"; a path with only backslashes
                        // uses the last '\\', and one with neither is shown whole.
                        int sep = filePath.lastIndexOf('/');
                        if (sep < 0) sep = filePath.lastIndexOf('\\');
                        if (sep >= 0) {
                            fileName = filePath.substring(sep + 1);
                        } else {
                            fileName = filePath;
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id as startForeground, so it replaces the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // A cancellation marks the item only in a map that tracks it, but the pending set and
            // counter are settled even for a cache switched away from since.
            if ("com.mivorio.dev706301.app778554.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    // Mark as cancelled
                    if (currentOwner || currentCache.isDownloaded(key)) {
                        currentCache.setStatus(key, CacheItem.CacheState.CANCELLED);
                    }
                    // Track pending downloads, also those of a cache switched away from since
                    boolean wasPending = currentOwner || isPendingDownload(key);
                    // Unlike DOWNLOADED, the key is removed from the pending set only when it
                    // counted as pending.
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // Mirrors the cancellation handling, and the error is broadcast only when the current
            // map tracks the key.
            if ("com.mivorio.dev706301.app778554.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                // Ensure TAG is valid
                if (key != null && key.length() > 0) {
                    // Mark as error when owned by the service
                    if (currentOwner || currentCache.isDownloaded(key)) {
                        currentCache.setStatus(key, CacheItem.CacheState.ERROR);
                        // Broadcast error message if exist
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (message != null && message.length() > 0) {
                            // This variant puts the message itself under EXTRA_FILE; without a
                            // message, an ERROR broadcast with an empty EXTRA_FILE is sent
                            // instead.
                            broadcastErrorMessage(message);
                        } else {
                            broadcastError();
                        }
                    }
                    // track pending download, also of a cache switched away from since
                    boolean wasPending = currentOwner || isPendingDownload(key);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheUpdater results for downloads that belonged to a cache other than the
     * current one. A key still in the pending set lowers the counter here, so a download is
     * counted down once even when its owner changed.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Example: a download queued while "a" was current finishes after switching to "b",
            // which does not know the key; the downloader receiver leaves the key pending, so the
            // counter is lowered here. If "b" knew the key, the downloader receiver already
            // removed it and lowered the counter, so this branch only broadcasts.
            if ("com.mivorio.dev706301.app778554.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev706301.app778554.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev706301.app778554.extra.PATH");
                    // Handle the autoplay intent
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        // Retrieve the pending intent
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                // Send it!
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Do nothing
                            }
                        }
                    }
                    // Track pending downloads
                    boolean wasPending = isPendingDownload(key);
                    // A DOWNLOADED broadcast is sent either way; only pending keys affect the
                    // counter and may trigger the final save and stopForeground.
                    if (wasPending) {
                        // remove the key from list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Broadcast the downloaded state
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // broadcast anyway
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev706301.app778554.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancellation and error from the updater only settle the pending set and the
                // counter; nothing is broadcast.
                String tag = intent.getStringExtra("com.mivorio.dev706301.app778554.extra.KEY");
                if (tag != null && tag.length() > 0) {
                    boolean wasPending = isPendingDownload(tag);
                    if (wasPending) {
                        // remove the tag from list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(tag);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev706301.app778554.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String tag = intent.getStringExtra("com.mivorio.dev706301.app778554.extra.KEY");
                if (tag != null && tag.length() > 0) {
                    boolean wasPending = isPendingDownload(tag);
                    if (wasPending) {
                        // remove the tag from list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(tag);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheLoader results. A plain load of the current filename makes the pool's map
     * current; a merge load folds the current map into the loaded map and then retires the loaded
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev706301.app778554.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean handled = false;
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    // Merge flow example: with "a" current, merging "b" makes b's map take a's
                    // entries, become current, and be stored in the pool under "a"; file "b" is
                    // then deleted, flagged not found and dropped from the pool, while
                    // currentFilename stays "a".
                    if (mergeAndDelete) {
                        // Merge the loaded cache and then delete its file
                        if (!filename.equals(currentFilename)) {
                            // Get the cache if exist
                            AudioCacheMap cache = getCacheMap(filename);
                            // Handle merging and deleting only if the cache has been loaded
                            if (cache != null) {
                                // Assign the listeners
                                if (cache != null) {
                                    cache.cacheListener = cacheListener;
                                    cache.statusListener = statusListener;
                                    // Merge with the current cache if not the same object
                                    if (cache != currentCache && currentCache != null) {
                                        cache.mergeFrom(currentCache);
                                    }
                                    // Switch the current cache
                                    currentCache = cache;
                                    // Ensure the current cache is assigned in the static pool
                                    putCacheMap(currentFilename, currentCache);
                                }
                                // Delete the file
                                File file = getFileStreamPath(filename);
                                final String delPath = file.getAbsolutePath();
                                if (file.exists()) {
                                    // Deletion runs asynchronously and its result is not acted on;
                                    // the not-found flag below is written regardless.
                                    new DeleteFileTask(new DeleteFileTask.Callback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // Nothing to do
                                        }
                                    }).execute(delPath);
                                }
                                // Marks the file as not found to ensure the serialized version of the file
                                // is never loaded again
                                markNotFound(AudioCacheService.this, filename);
                                // Remove the deleted file's meta cache to prevent further use of its data
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                // Request succeeded. Flag handled
                                handled = true;
                            }
                        }
                        // Stamping a change makes the merged entries count as unsaved, so the next
                        // saveIfChanged writes them under the current filename.
                        if (handled) {
                            lastChangeTime = System.currentTimeMillis();
                            // Broadcast change
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Nothing to merge when just loading a file
                        if (filename.equals(currentFilename)) {
                            // Switch cache
                            switchCache(filename, true);
                            // Clear any pending switches from to the given cache
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            // Fire a cache switched event by resetting the change time
                            lastChangeTime = System.currentTimeMillis();
                            // Broadcast loaded event
                            broadcastLoaded(filename);
                            // Reset flag
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev706301.app778554.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load in flight is reported as cancelled; results for other names are
                // dropped.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    // Reset flag
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev706301.app778554.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Handle merge operations
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A missing file in a merge is flagged so mergeAndDelete will not request it
                // again; for a plain load it is reported as a generic error.
                if (mergeAndDelete) {
                    // Mark the file as not found to ensure we don't try
                    // to load it again and again
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        // Reset flag
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev706301.app778554.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Handle merge operations
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Only a plain load reports the error; the file is not marked as not found
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        // Reset flag
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheSaver results; only the save named in savingFilename is handled, and each
     * outcome clears that flag so a new save of the same name can start.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev706301.app778554.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Record the save time
                    lastSaveTime = System.currentTimeMillis();
                    // Broadcast save event to the UI
                    broadcastSaved(filename);
                    // Reset flag
                    savingFilename = "";
                    // Once the save has ended, a waiting filename is passed to startLoader and
                    // cleared; the same happens after cancellation and error.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev706301.app778554.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Broadcast cancel event to the UI
                    broadcastCancelled(filename);
                    // Reset flag
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev706301.app778554.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Broadcast error event to the UI
                    broadcastError();
                    // Reset flag
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    public AudioCacheService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // download progress stays quiet.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Create base cache
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheListener);
        }
        // Attached here because the field initializer of currentCache runs before statusListener
        // exists.
        currentCache.statusListener = statusListener;
        // register download receiver
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev706301.app778554.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev706301.app778554.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev706301.app778554.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev706301.app778554.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev706301.app778554.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            // Each receiver is registered with CATEGORY_DEFAULT in its filter, which matches the
            // category every sender in this service adds.
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // Register saver receiver
        if (saverReceiver == null) {
            // register the local broadcast receiver
            IntentFilter filter = new IntentFilter("com.mivorio.dev706301.app778554.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev706301.app778554.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev706301.app778554.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev706301.app778554.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev706301.app778554.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev706301.app778554.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev706301.app778554.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev706301.app778554.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev706301.app778554.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev706301.app778554.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Try using the current file if the provided filename is empty or null
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Example: with ONLY_IF_CHANGED set, a last change at 1000 ms and a last save at 1200
            // ms, nothing is saved; without the flag the save always starts.
            if (!onlyIfChanged || isSaveNeeded()) {
                saveFile(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Load the current cache if filename is null or empty
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            startLoader(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The key, flags and optional autoplay intent are passed as they are; enqueueDownload
            // decides whether anything starts.
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            enqueueDownload(key, overwrite, autoplay, pendingIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCache(key);
        }
        return START_NOT_STICKY;
    }

    // Downloads
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Must be called once per started download, since each result lowers the counter once;
     * repeated startForeground calls with the same id only replace the notification.
     */
    private void startForegroundDownload(Notification notification) {
        // Update the download counter
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the current map under the current filename only when a change is newer than the last
     * save; startSaver skips an empty name.
     */
    private void saveIfChanged() {
        if (isSaveNeeded()) {
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * Saves the current map under the given name whether or not anything changed.
     */
    private void saveFile(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * Does nothing for an empty name, a null map, or a name already being saved. The map is placed
     * in the static pool before the saver starts, because the intent carries only the filename.
     */
    private void startSaver(String filename, final AudioCacheMap cache) {
        // Ensure we can actually save data
        if (filename != null && filename.length() > 0 && cache != null) {
            // Ensure we are not saving the same file twice
            if (!filename.equals(savingFilename)) {
                // Start the serializer
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // Put the current data set in the static map
                putCacheMap(filename, cache);
                // Add the key
                intent.putExtra(EXTRA_FILENAME, filename);
                // Flag as saving activity
                savingFilename = filename;
                // Start the service
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    // Called to initiate a loading activity
    final void startLoader(String filename) {
        // Pass the request to the loader (only if the file is not already loading)
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                // Flag the loading activity
                loadingFilename = filename;
                // Start the service
                startService(intent);
                // Reset pending filename (if match the loaded value)
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Stores the map under the name, or removes the entry when the map is null; empty names are
     * ignored. The pool is created on first use and is static, so it outlives service instances.
     */
    public static void putCacheMap(String filename, AudioCacheMap cache) {
        // ensure parameters are valid
        if (filename != null && filename.length() > 0) {
            // ensure we have the right pool of item
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                // Assign or remove the map
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before the pool exists, or when nothing is stored under the
     * name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        // ensure parameters are all valid
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            // returns null or the mapped object
            return cacheMaps.get(filename);
        }
        // Didn't find a match, return null
        return null;
    }

    /**
     * Requests a load with the merge flag; the result is applied by AudioCacheLoaderReceiver.
     * Names flagged not found and the current filename are skipped, and the name must not be null.
     */
    public final void mergeAndDelete(String filename) {
        // Ensure filename is valid
        if (filename.length() > 0) {
            // Skip files already known to be missing
            if (!isMarkedNotFound(this, filename)) {
                // Ensure we do not merge the map with itself
                if (!filename.equals(currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Puts the current map in the pool under its own name and starts its save, so switching away
     * does not lose its entries.
     */
    private void persistCurrent() {
        putCacheMap(currentFilename, currentCache);
        saveFile(currentFilename);
    }

    /**
     * With mergeCurrent true, entries in the old current map are merged into the target map
     * before it becomes current. With false, they stay with the old cache.
     */
    private void switchCache(String filename, boolean mergeCurrent) {
        // Try loading from the static pool of cache objects
        AudioCacheMap current = getCacheMap(filename);
        // With no map pooled, an empty placeholder becomes current at once and the stored file is
        // requested; the loader result later switches again and merges the placeholder into the
        // loaded map.
        if (current == null) {
            // Create an empty cache and request the loading of
            // the deserialized cache to allow merging with the
            // newly create cache
            current = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheListener);
            // The placeholder needs the status listener now, since items may change before the
            // load finishes.
            current.statusListener = statusListener;
            // Ensure the current instance is added to the pool
            putCacheMap(filename, current);
            // Request loading
            startLoader(filename);
        } else {
            // Reassign the listeners
            current.cacheListener = cacheListener;
            // A pooled map may still hold listeners from an earlier instance of the service, so
            // both are replaced with this instance's.
            current.statusListener = statusListener;
            // Already loaded. Do merge with the current cache if needed.
            // Ensure they are different objects
            if (mergeCurrent && currentCache != null && current != currentCache) {
                current.mergeFrom(currentCache);
            }
        }
        // Both fields are set together, so the map and its name always match after a switch.
        currentCache = current;
        currentFilename = filename;

    }

    /**
     * Example: the first selection of "a" from the unnamed default map merges the default entries
     * into a's map. Switching from "a" to "b" saves "a" first and does not merge, and selecting
     * "a" again while it is current does nothing. An empty name is ignored and a null name is not
     * accepted.
     */
    public final void selectCache(String filename) {
        if (filename.length() > 0) {
            // If we have already loaded or created an empty cache
            // we need to serialize such cache
            if (currentCache != null) {
                // Ensure we are changing the cache
                if (!filename.equals(currentFilename)) {
                    if (currentFilename != null && currentFilename.length() > 0) {
                        // Persist the current cache data
                        persistCurrent();
                        // And switch to the new cache
                        switchCache(filename, false);
                    } else {
                        // No cache selected yet, use the given cache
                        switchCache(filename, true);
                    }
                }
            } else {
                // Use the given cache
                switchCache(filename, false);
            }
        }
    }

    /**
     * Example: a change at 1000 ms and the last save at 900 ms returns true; after the save result
     * stamps 1200 ms it returns false until the next change.
     */
    private boolean isSaveNeeded() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Creates the set on first use, because an empty set is kept as null.
     */
    private void addPendingDownload(String key) {
        // Ensure there is a container to hold the keys
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        // Add the key indeed
        pendingDownloads.add(key);
    }

    /**
     * Returns false for a null key or when no download is pending.
     */
    final boolean isPendingDownload(String key) {
        boolean result = false;
        if (pendingDownloads != null) {
            result = (key != null && pendingDownloads.contains(key));
        }
        return result;
    }

    /**
     * Queues a download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String key) {
        return enqueueDownload(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, when its cached file still exists (marking it
     * READY and broadcasting ALREADY_IN_CACHE), or when a download was started. It returns false
     * for an empty key, a null map or when CachePrefs does not allow downloads.
     */
    public final boolean enqueueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;
        if (isPendingDownload(key)) {
            return true;
        }
        if (currentCache != null && key != null && key.length() > 0) {
            // An entry whose file has vanished falls through to a fresh download.
            if (!overwrite && currentCache.contains(key)) {
                String filePath = currentCache.getFilePath(key);
                File file = new File(filePath);
                if (file.exists()) {
                    currentCache.setStatus(key, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(key, filePath);
                    return true;
                }
            }
            if (CachePrefs.isDownloadAllowed()) {
                // Mark cache as queued
                currentCache.setStatus(key, CacheItem.CacheState.QUEUED);
                // Create the cache folder if it doesn't exist
                File folder = new File(currentCache.getDirectory());
                // The folder is created before the path is built so the downloader can write the
                // file; the result of mkdirs is not checked.
                folder.mkdirs();
                // Create a full path
                String filePath = currentCache.createFilePath(key);
                currentCache.setFilePath(key, filePath);
                Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra(EXTRA_FROM_URI, key);
                downloader.putExtra(EXTRA_TO_PATH, currentCache.getFilePath(key));
                downloader.putExtra("com.mivorio.dev706301.app778554.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The owner tag lets the receivers tell whether a result belongs to the cache that
                // is current when it arrives.
                downloader.putExtra("com.mivorio.dev706301.app778554.extra.AUDIO_CACHE_FILENAME", currentFilename);
                long now = System.currentTimeMillis();
                downloader.putExtra("com.mivorio.dev706301.app778554.extra.TIMESTAMP", now);
                // Pass the autoplay intent if valid only
                if (autoplayIntent != null) {
                    downloader.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // Set the overwrite bit to false
                downloader.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloader.putStringArrayListExtra("com.mivorio.dev706301.app778554.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                // Start the foreground notification: each queued download counts one active
                // download, which its result lowers again.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Foreground starts before the downloader and raises the counter, so the counter
                // is always raised before the result that lowers it can arrive.
                startForegroundDownload(notification);
                // Start the service
                startService(downloader);
                // Add the tag to the list of pending downloads
                addPendingDownload(key);
                // Downloaded accepted
                result = true;
            }
        }
        return result;
    }

    /**
     * Sends a cancel only while the item is QUEUED or DOWNLOADING in the current map; the outcome
     * comes back as a CANCELLED broadcast handled by the downloader receiver.
     */
    public final void cancelDownload(String key) {
        if (currentCache != null) {
            if (key != null && key.length() > 0) {
                // Requires that the current status of the download is queued or downloading
                CacheItem.CacheState state = currentCache.getStatus(key);
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.mivorio.dev706301.app778554.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, key);
                    long now = System.currentTimeMillis();
                    intent.putExtra("com.mivorio.dev706301.app778554.extra.TIMESTAMP", now);
                    intent.putExtra("com.mivorio.dev706301.app778554.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Needs a non-empty key known to the current map and CachePrefs allowing downloads. It returns
     * true whenever the key is present, even with an empty path, while the deletion and its
     * broadcast happen later.
     */
    public final boolean deleteCache(final String key) {
        boolean result = false;
        if (currentCache != null && key != null && key.length() > 0) {
            if (CachePrefs.isDownloadAllowed()) {
                if (currentCache.contains(key)) {
                    final String path = currentCache.getFilePath(key);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // The callback resets the map the file was deleted from, even if the
                            // cache was switched or the service destroyed in the meantime.
                            final AudioCacheMap cache = currentCache;
                            new DeleteFileTask(new DeleteFileTask.Callback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        cache.setKeep(key, false);
                                        cache.setStatus(key, CacheItem.CacheState.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            // A missing file is reset at once with no DELETED broadcast; only the
                            // status listener's STATUS_CHANGE is sent.
                            currentCache.setKeep(key, false);
                            currentCache.setStatus(key, CacheItem.CacheState.READY);
                        }
                    }
                    // Remove + broadcast async
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * These accessors return an empty string, an empty item or false when no map exists, which is
     * the case after onDestroy.
     */
    public final String getCachePath() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    public final CacheItem getItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isDownloaded(String key) {
        if (currentCache != null) {
            return currentCache.isDownloaded(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (currentCache != null) {
            return currentCache.contains(key);
        }
        return false;
    }

    public final void setKeepFlag(String key, boolean keep) {
        if (currentCache != null) {
            currentCache.setKeep(key, keep);
        }
    }

    public final void setProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    public final void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(key, progress, status);
        }
    }

    public final String getFilePath(String key) {
        if (currentCache != null) {
            return currentCache.getFilePath(key);
        }
        return "";
    }

    public final String getFileNameOf(String key) {
        if (currentCache != null) {
            return currentCache.getFileName(key);
        }
        return "";
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true has the system call onRebind instead of onBind when clients bind again.
        return true;
    }

    @Override
    public void onDestroy() {
        // Unregister receivers
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save changes to the file
        saveIfChanged();
        // unregister the listener from the cache object to prevent leaks
        if (currentCache != null) {
            // Pooled maps outlive the service, so the listeners that reference it are removed from
            // the current map.
            currentCache.statusListener = null;
            currentCache.cacheListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder wrapping this service is returned on every bind.
        return new ServiceBinder<>(this);
    }

    // Events
    final void broadcastDownloaded(String key, String filename) {
        // Create the intent
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, filename);
        // Broadcast it
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String filename) {
        // Create the intent
        Intent intent = new Intent();
        intent.setAction(ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, filename);
        // Broadcast it
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String key, String filename) {
        // Create the intent
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, filename);
        // Broadcast it
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        // Create the intent
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Broadcast it
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        // Create the intent
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Broadcast it
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        // Create the intent
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Broadcast it
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        // Create the intent
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        // Broadcast it
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an error with an empty EXTRA_FILE and no message extra.
     */
    final void broadcastError() {
        // Create the intent
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        // Broadcast it
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Puts the message under EXTRA_FILE; the two-argument variant puts the key there and the
     * message under EXTRA_ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String errorMessage) {
        // Create the intent
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, errorMessage);
        // Broadcast it
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String errorMessage) {
        // Create the intent
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, key);
        // Broadcast it
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Flags the name in private preferences; example: "cache1" is stored as the key
     * "notfound_cache1" with the value true. apply writes asynchronously, while later reads of the
     * same preferences already see the value.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for an empty name or when no flag has been written.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean markedNotFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                String key = "notfound_" + filename;
                markedNotFound = prefs.getBoolean(key, false);
            }
        }
        return markedNotFound;
    }

    /**
     * Exposes the package-private default as a static accessor.
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }
}
