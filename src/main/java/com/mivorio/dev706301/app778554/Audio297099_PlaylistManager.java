/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A loaded or expanded playlist is stored in
 * the static current playlist, which the expand and save actions read back, so a load or expand
 * has to come before them. Every status change is written to private shared preferences, which
 * lets the static query methods report progress from any context without binding to the service.
 * Cancel requests are handled on the main thread in onStartCommand, which sets volatile flags and
 * cancels the active loader or builder while the worker is still busy.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Audio297099_PlaylistManager extends IntentService {
	/**
	 * Preferences file into which setStatus writes the latest status and from which getStatus
	 * reads it back.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev706301.app778554.Audio297099.PlaylistManager";

	// Actions the IntentService can perform
	private static final String ACTION_PREFIX = "com.mivorio.dev706301.app778554.Audio297099.PlaylistManager.";
	/**
	 * Intent actions dispatched in onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcasts sent
	private static final String BROADCAST_PREFIX = "com.mivorio.dev706301.app778554.Audio297099.PlaylistManager.broadcast.";
	/**
	 * Local broadcast actions, delivered through LocalBroadcastManager, so receivers must register
	 * with it rather than with the system.
	 */
	private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Parameters passed in the initial Intent
	private static final String EXTRA_PREFIX = "com.mivorio.dev706301.app778554.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Maximum age of a saved playlist in milliseconds; zero or a negative value turns the age
	 * check off, and an absent extra means one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Honoured only when a non-empty filename is also given; see the expand branch.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// Parameters returned in broadcast Intents
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Carries the PlaylistStatus name, so receivers can tell NOT_FOUND from STALE, or a cancel
	 * from a failure.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// Preference key under which the current status is stored
	private static final String PREF_STATUS_NAME = "STATUS";

	/**
	 * Shared by every instance and by callers of the static accessors; set just before the loaded
	 * and expanded broadcasts go out, and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist aPlaylist) {
		currentPlaylist = aPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These volatile fields are written on the worker thread and read on the main thread by
	 * onStartCommand and onDestroy, so changes have to be visible across threads.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	volatile private boolean cancelled;
	/**
	 * Holds the reader during a load and the writer during a save; onDestroy checks the status to
	 * tell which one it is.
	 */
	volatile private Playlist.PlaylistFile loader;
	volatile private Playlist.PlaylistBuilder builder;
	private LocalBroadcastManager broadcastManager;

	public Audio297099_PlaylistManager() {
		super("Audio297099_PlaylistManager");
	} // constructor

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	} // onCreate

	@Override
	public void onDestroy() {
		// During a save, loader holds the writer, so only a read is cancelled here.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)) {
			if (this.loader.isPending() || this.loader.isRunning()) {
				this.loader.state = Playlist.PlaylistFile.State.CANCELLED; // cancel any playlist loading
			} // if
		} // if
		if (this.builder != null) {
			if (this.builder.isPending() || this.builder.isRunning()) {
				this.builder.cancel(); // cancel any playlist expanding
			} // if
		} // if
		super.onDestroy();
	} // onDestroy

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the main thread, because onHandleIntent would only reach
			// it after the running request had finished.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistFile.State.CANCELLED; // cancel any playlist loading
				} // if
				if (this.builder != null) {
					this.builder.cancel(); // cancel any playlist expanding
				} // if
				this.stopSelf();
			} // if
		} // if
		// The cancel intent is still queued by super; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	} // onStartCommand

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent always sets it to
				// zero.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
				// A missing or empty filename fails at once, without touching storage.
				if ((filename == null) || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked before the result, so a read that completed after a
					// cancel is still reported as CANCELLED_LOADING.
					if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.builder != null) && this.builder.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist != null) {
						this.broadcastLoaded(playlist, filename);
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is NOT_FOUND, STALE or ERROR_LOADING. It stays LOADING
						// when the read was cancelled.
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					} // if
				} // if
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist left by an earlier load; without one, the
				// request ends with ERROR_EXPANDING and carries no filename or id.
				final Playlist unexpandedPlaylist = getCurrentPlaylist();
				if (unexpandedPlaylist != null) {
					final String unexpandedPlaylistId = unexpandedPlaylist.id;
					// Each id must name a string array resource, because all four are looked up
					// unconditionally below.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); // defaults to 0 if EXTRA_FILES_RES_ID not present
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); // defaults to 0 if EXTRA_TITLES_RES_ID not present
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); // defaults to 0 if EXTRA_DESCRIPTIONS_RES_ID not present
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); // defaults to 0 if EXTRA_TRACK_TYPES_RES_ID not present
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: a filename of "" gives false whatever the flag says; a null
					// filename with the flag true gives true, and savePlaylist then rejects it
					// with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist expandedPlaylist;
					// A cancel that arrived before this request started ends it here, before any
					// resources are read.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, unexpandedPlaylist.id);
						expandedPlaylist = null;
						return;
					} else if (unexpandedPlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// The builder is kept in a field so a cancel on the main thread can
							// reach it while addTracks runs.
							this.builder = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
							if (this.builder != null) {
								// The track data arrays are passed to the IntentService as resource ids
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Metadata is copied from the unexpanded playlist, so the expanded
								// one keeps its id, title and details alongside the new tracks.
								this.builder.description = unexpandedPlaylist.description;
								this.builder.author = unexpandedPlaylist.author;
								this.builder.image = unexpandedPlaylist.image;
								this.builder.link = unexpandedPlaylist.link;
								this.builder.path = unexpandedPlaylist.folder;
								expandedPlaylist = this.builder.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								expandedPlaylist = null;
							} // if
						} else {
							expandedPlaylist = null;
						} // if
					} else {
						expandedPlaylist = null;
					} // if
					// A cancelled builder takes precedence over any playlist it returned.
					if ((this.builder != null) && this.builder.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, unexpandedPlaylistId);
					} else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first; broadcastExpanded then makes the playlist
						// current before notifying receivers.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							this.broadcastExpanded(expandedPlaylist);
						} // if
						// Saving runs on the same worker thread, so the status moves on from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						} // if
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, unexpandedPlaylistId);
					} // if
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				} // if
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whichever playlist was last loaded or expanded; a null one yields
				// ERROR_SAVING.
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			} // if
		} // if
	} // onHandleIntent

	/**
	 * Returns the playlist only for a successful, fresh read; every other outcome returns null and
	 * leaves the reason in the status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist playlist = null;
		// A new loader for each load lets a cancel reach only the read in progress.
		this.loader = new Playlist.PlaylistFile();
		if (this.loader != null) {
			try {
				// The time is taken before the read, so a slow read does not count against the
				// file's age.
				long now = System.currentTimeMillis();
				this.loader.read(this, filename);
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					// cancelled or error, keep playlist null; an error is ERROR_LOADING
					if (this.loader.hasFailed())
						this.setStatus(PlaylistStatus.ERROR_LOADING);
				} else if (!((maxAgeMilliSecs > 0) && ((now - this.loader.timestamp < 0) || (now - this.loader.timestamp > maxAgeMilliSecs)))) {
					// Example with one day allowed: a file saved two days ago has an age of
					// 172800000, above 86400000, so it is STALE; a timestamp in the future gives a
					// negative age and is also STALE; with a maximum of zero, any age is accepted.
					playlist = this.loader.toPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					// AudioService is notified here, before broadcastLoaded makes this the current
					// playlist.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					// the saved file is older than the allowed maximum age
					this.setStatus(PlaylistStatus.STALE);
				} // if
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, kept apart from other IO failures.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			} // try
		} // if
		return playlist;
	} // loadPlaylist

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, skips the write and falls through to the
		// error path.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// The writer replaces loader, which is why onDestroy leaves loader alone while the
			// status is SAVING.
			this.loader = new Playlist.PlaylistFile(playlist);
			if (this.loader != null) {
				try {
					this.loader.write(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastSaved(filename);
					// Returning here means the error tail below runs only on failure.
					return;
				} catch (IOException e) {
					// error saving playlist
					e.printStackTrace();
				} // try
			} // if
		} // if
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	} // savePlaylist

	/**
	 * Updates the in-memory status used by this service and persists it for getStatus.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		this.saveStatus(PREF_STATUS_NAME, newStatus);
	} // setStatus

	private void saveStatus(final String key, PlaylistStatus newStatus) {
		SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes before returning, so a getStatus call made on receipt of the
				// following broadcast reads the new status.
				editor.commit();
			} // if
		} // if
	} // saveStatus

	static PlaylistStatus getStatus(ContextWrapper aContext) {
		// UNKNOWN when no status has been stored yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = aContext.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREF_STATUS_NAME)) {
				// The stored value is an enum name written by saveStatus.
				result = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
			} // if
		} // if
		return result;
	} // getStatus

	/**
	 * These read the persisted status, so after the service has stopped they still report the last
	 * status it stored.
	 */
	static boolean isExpanding(ContextWrapper aContext) {
		return getStatus(aContext) == PlaylistStatus.EXPANDING;
	} // isExpanding

	static boolean isLoadingOrExpanding(ContextWrapper aContext) {
		PlaylistStatus status = getStatus(aContext);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	} // isLoadingOrExpanding

	static boolean isSavingOrExpanding(ContextWrapper aContext) {
		PlaylistStatus status = getStatus(aContext);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	} // isSavingOrExpanding

	/**
	 * Builds a load request with a maximum age of zero, which turns off the staleness check.
	 */
	static Intent createLoadIntent(Context aContext, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, aContext, Audio297099_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	} // createLoadIntent

	private void broadcastLoaded(Playlist aPlaylist, String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist becomes current before sending, so receivers calling getCurrentPlaylist get
		// the new one.
		setCurrentPlaylist(aPlaylist);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
		this.broadcastManager.sendBroadcast(intent);
	} // broadcastLoaded

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	} // broadcastSaved

	private void broadcastExpanded(Playlist aPlaylist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (aPlaylist != null) {
			setCurrentPlaylist(aPlaylist);
			intent.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
		} // if
		this.broadcastManager.sendBroadcast(intent);
	} // broadcastExpanded

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which step failed or was cancelled; the filename and id
		// are added only when known.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		} // if
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		} // if
		this.broadcastManager.sendBroadcast(intent);
	} // broadcastError

	/**
	 * Lets other code recognise this service's action strings by their prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	} // getActionPrefix

} // Audio297099_PlaylistManager
