/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts whose actions start with
 * BCAST_ACTION_PREFIX. onHandleIntent dispatches on the intent action. A load reads a playlist
 * file and checks its age. An expand rebuilds the playlist held in the static loadedPlaylist from
 * four string-array resources, and a save writes loadedPlaylist to a file. Status changes go
 * through updateStatus, which keeps both the volatile status field and a copy in shared
 * preferences, so the static helpers can query progress from other components. Cancel requests
 * arrive through onStartCommand on the main thread and flag the in-flight loader or builder.
 */
package com.mivorio.dev706301.app778554;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio297065_PlaylistManager extends IntentService {

	/**
	 * Action names and extra keys use different prefixes, so an extra key never starts with the
	 * action prefix.
	 */
	private final static String ACTION_PREFIX = "com.mivorio.dev706301.app778554.Audio297065.PlaylistManager.";
	private final static String EXTRA_PREFIX = "com.mivorio.dev706301.app778554.PlaylistManager.";

	final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * Broadcasts sent here use this prefix plus PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
	 * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR.
	 */
	final static String BCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";

	final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * Read as a long; zero or less turns off the staleness check in loadPlaylist, and a missing
	 * extra defaults to one day.
	 */
	final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * Resource ids of the four string arrays used by ACTION_EXPAND; a missing extra reads as 0.
	 */
	final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Read only when EXTRA_FILENAME is not the empty string; with a null filename the later save
	 * reports ERROR_SAVING.
	 */
	final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Shared-preferences file holding the last status name under PREF_STATUS, so other components
	 * can read it after the service stops.
	 */
	private final static String PREF_SET_PL_MNGR = "com.mivorio.dev706301.app778554.Audio297065.PlaylistManager";
	private final static String PREF_STATUS = "STATUS";

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing resets it, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * savePlaylist also replaces this loader with one built from the playlist, so onDestroy and
	 * cancel act on whichever file operation ran last.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set in onCreate, before any intent reaches onHandleIntent.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Mirrors the last value given to updateStatus; error broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives the service instance and is shared through the accessors; load and
	 * expand replace it, and save writes it out.
	 */
	private static Playlist loadedPlaylist;

	static void setLoadedPlaylist(Playlist pl) {
		loadedPlaylist = pl;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	public Audio297065_PlaylistManager() {
		// The name passed to IntentService names its worker thread.
		super("Audio297065_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is running the loader is left alone so the write is not cut short; a
		// pending or running expansion is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				// Stop a load that is still in progress
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
				}
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			updateStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, a file older than 86400000 ms (24 hours) counts as stale.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
			final Playlist pl;
			// A null or empty filename fails at once with ERROR_LOADING and an ERROR broadcast,
			// leaving loadedPlaylist untouched.
			if ((filename != null) && !"".equals(filename)) {
				pl = loadPlaylist(filename, maxAgeMillis);
			} else {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Checked after loading returns, so a cancel that arrived during the read yields
			// CANCELLED_LOADING even if a playlist was built.
			if (cancelled ||
					(playlistLoader != null && playlistLoader.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled())) {
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (pl != null) {
				// Send a broadcast to let everyone know that the playlist has been loaded
				if (pl != null) {
					final Intent bcast = new Intent();
					bcast.setAction(BCAST_ACTION_PREFIX + "PLAYLIST_LOADED");
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					// loadedPlaylist is set before the broadcast goes out so receivers can fetch
					// it through getLoadedPlaylist.
					loadedPlaylist = pl;
					bcast.putExtra(EXTRA_FILENAME, filename);
					bcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
					broadcastManager.sendBroadcast(bcast);
				}
			} else {
				// Let everyone know that the playlist could not be loaded and why
				final Intent bcast = new Intent();
				bcast.setAction(BCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED");
				bcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Here status is STALE, NOT_FOUND or ERROR_LOADING.
				bcast.putExtra(EXTRA_STATUS, status.name());
				bcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(bcast);
				return;
			}
		} else if (ACTION_EXPAND.equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from whatever the last load or expand left in loadedPlaylist; with
			// none it fails with ERROR_EXPANDING.
			final Playlist playlist = loadedPlaylist;
			if (playlist == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;
			// Each id must name a string array, since getStringArray below is called on all four.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

			final Playlist pl;
			if (cancelled) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				pl = null;
				return;
			} else if (playlist != null) {
				final Resources r = getResources();
				if (r != null) {
					// The new builder starts from the loaded playlist's id and title and copies
					// its metadata, so only the tracks come from the resources.
					playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
					if (playlistExpander != null) {
						final String[] filenames = r.getStringArray(filesResId);
						final String[] titles = r.getStringArray(titlesResId);
						final String[] descriptions = r.getStringArray(descriptionsResId);
						final String[] trackTypes = r.getStringArray(trackTypesResId);

						playlistExpander.description = playlist.description;
						playlistExpander.author = playlist.author;
						playlistExpander.image = playlist.image;
						playlistExpander.link = playlist.link;
						playlistExpander.path = playlist.folder;

						pl = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
					} else {
						pl = null;
					}
				} else {
					pl = null;
				}
			} else {
				pl = null;
			}

			// A cancel that lands during addTracks or build yields CANCELLED_EXPANDING and no
			// result broadcast, even if build returned a playlist.
			if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (pl != null) {
				// Send a broadcast to let everyone know that the playlist has been expanded
				updateStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the expanded playlist. loadedPlaylist is
				// replaced with it just below.
				AudioService.onPlaylistExpanded(pl);
				if (pl != null) {
					final Intent bcast = new Intent();
					bcast.setAction(BCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED");
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = pl;
					bcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
					broadcastManager.sendBroadcast(bcast);
				}
				if (saveAfterExpanding) {
					// Saving runs on the same worker thread right after the expand broadcast, so
					// status moves from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
					savePlaylist(pl, filename);
				}
			} else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			updateStatus(PlaylistStatus.SAVING);
			// Saves whatever the last load or expand stored; a null playlist or filename ends in
			// ERROR_SAVING.
			final Playlist pl = loadedPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(pl, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Ignore as this is handled in onStartCommand
		}

	}

	/**
	 * Returns a playlist only for a fresh file; otherwise it returns null with status STALE,
	 * NOT_FOUND or ERROR_LOADING, or still LOADING after a cancel, which onHandleIntent then turns
	 * into CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// The time is taken before the read, so age is measured from when loading began.
				final long now = System.currentTimeMillis();
				playlistLoader.read(this, filename);
				if (playlistLoader.isCancelled()) {
					// Cancelled - do nothing
				} else if (playlistLoader.hasFailed()) {
					// Error loading
					updateStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// See how old the file is
					final long age = now - playlistLoader.timestamp;
					// With maxAgeMillis 86400000, a file stamped 90000000 ms ago is stale; a
					// timestamp in the future gives a negative age and is stale too; maxAgeMillis
					// 0 accepts any age.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						// File is stale
						updateStatus(PlaylistStatus.STALE);
					} else {
						// File is fresh, build the playlist
						playlist = playlistLoader.toPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent's cancel
						// check and broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Could not find the file
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * The outcome is reported only by broadcast: PLAYLIST_SAVED with the filename on success,
	 * ERROR otherwise.
	 */
	private void savePlaylist(final Playlist pl, final String filename) {
		if (pl == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		updateStatus(PlaylistStatus.SAVING);
		// Kept in playlistLoader while status is SAVING, which is what stops onDestroy from
		// cancelling the write.
		playlistLoader = new Playlist.PlaylistFile(pl);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.write(this, filename);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		updateStatus(PlaylistStatus.SAVED);
		broadcastSaved(filename);
	}

	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(PREF_STATUS, status);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREF_SET_PL_MNGR, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit writes synchronously, so a readStatus call that runs after this returns
				// sees the new value.
				ed.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name is mapped back with
	 * valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREF_SET_PL_MNGR, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * These helpers read the persisted value, so callers need only a context, not a reference to
	 * the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context parent, String filename) {
		Intent intent = new Intent(Audio297065_PlaylistManager.ACTION_LOAD, null, parent, Audio297065_PlaylistManager.class);
		intent.putExtra(Audio297065_PlaylistManager.EXTRA_FILENAME, filename);
		// Max age 0 turns off the staleness check, so a file of any age loads.
		intent.putExtra(Audio297065_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	private void broadcastSaved(String filename) {
		final Intent bcast = new Intent();
		bcast.setAction(BCAST_ACTION_PREFIX + "PLAYLIST_SAVED");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(bcast);
	}

	/**
	 * Carries the current status name so receivers can tell which step failed; filename and
	 * playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent bcast = new Intent();
		bcast.setAction(BCAST_ACTION_PREFIX + "ERROR");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bcast);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
