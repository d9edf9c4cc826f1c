/*
 * Runs playlist work one request at a time on the worker thread of an IntentService: it loads a
 * saved playlist file, expands the current playlist with tracks from string-array resources, and
 * saves it. Results go out as local broadcasts, and the static currentPlaylist holds the playlist
 * that LOAD and EXPAND replace and that SAVE writes. Each step records a PlaylistStatus in a field
 * and in private SharedPreferences, so other components can poll progress through the static
 * helpers. A CANCEL intent is handled on the main thread and reaches the busy worker through
 * volatile fields. EXPAND and SAVE use currentPlaylist, so one must be loaded or set first.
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

public class Audio297079_PlaylistManager
  extends IntentService
{
  /**
   * Shared by the whole process: set by a successful LOAD or EXPAND and by setCurrentPlaylist, and
   * read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Written by a CANCEL intent on the main thread and read on the worker thread, which is why it
   * is volatile.
   */
  private volatile boolean cancelled;
  /**
   * Builder of the expansion in progress, kept in a field so onStartCommand and onDestroy can
   * cancel it from the main thread.
   */
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Reader of the latest LOAD, or writer of the latest save; setting its state to CANCELLED is how
   * a load is stopped.
   */
  private volatile Playlist.PlaylistFile loader;
  /**
   * Latest status, kept alongside the persisted copy; its name goes into the STATUS extra of
   * broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio297079_PlaylistManager()
  {
    super("Audio297079_PlaylistManager");
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every result is sent through this manager, so broadcasts stay inside the app process.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * A load or expansion that is pending or running is cancelled when the service goes away. While
   * the status is SAVING, the loader field holds a save's writer, so it is left alone.
   */
  @Override
  public void onDestroy()
  {
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * Runs on the main thread before the intent is queued. A CANCEL intent is still passed to super
   * and queued, but onHandleIntent matches no action for it and does nothing.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Cancel requests are handled here, outside the worker queue, so a running job can be stopped.
    if ((intent != null) && ("com.mivorio.dev706301.app778554.Audio297079.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  /**
   * Called for one queued intent at a time on the worker thread and dispatches on the action:
   * LOAD, EXPAND or SAVE.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev706301.app778554.Audio297079.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.FILENAME");
        // Default maximum age is 86,400,000 ms, which is one day.
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A missing or empty filename skips loading and reports ERROR_LOADING.
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked after the load returns, since CANCEL can arrive while reading.
          // Any of the three signals turns the result into CANCELLED_LOADING, even if a playlist
          // was read.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (playlist != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.mivorio.dev706301.app778554.Audio297079.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast.addCategory("android.intent.category.DEFAULT");
              // Assigned before sending, so receivers calling getCurrentPlaylist see the new
              // playlist.
              currentPlaylist = playlist;
              broadcast.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.FILENAME", filename);
              broadcast.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(broadcast);
              return;
            }
            // The STATUS extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev706301.app778554.Audio297079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            broadcast.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.STATUS", this.status.name());
            broadcast.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(broadcast);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      if ("com.mivorio.dev706301.app778554.Audio297079.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Read once into a local, so a concurrent setCurrentPlaylist cannot swap the playlist
        // partway through the expansion.
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;
          boolean saveAfterExpanding = false;
          // All four resource ids must be supplied. The default 0 is never a valid resource id,
          // and getStringArray throws Resources.NotFoundException for an unknown id.
          int filesResId = intent.getIntExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.FILENAME");
          // Saving happens only when the flag is true and the filename is not empty; savePlaylist
          // itself turns a null filename into ERROR_SAVING.
          if ((!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          Playlist expandedPlaylist;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            expandedPlaylist = null;
            return;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // Stored in the field before the build starts, so a CANCEL arriving during addTracks
              // or build can reach it.
              this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistBuilder builder = this.expander;
                // Metadata is copied from the current playlist; only the tracks come from the
                // resource arrays.
                builder.author = playlist.author;
                builder.image = playlist.image;
                builder.description = playlist.description;
                builder.link = playlist.link;
                builder.path = playlist.folder;
                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // Checked after building, since cancellation may land during the build; any result is
          // discarded.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist, and it is notified
            // before currentPlaylist is replaced.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.mivorio.dev706301.app778554.Audio297079.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expandedPlaylist;
              broadcast.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(broadcast);
            }
            // The save runs on the same worker thread after the broadcast, so listeners get
            // PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
            return;
          }
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        // No current playlist to expand.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.mivorio.dev706301.app778554.Audio297079.PlaylistManager.action.SAVE".equals(action))
      {
        // Status is set to SAVING here before the checks in savePlaylist, so even a rejected
        // request passes through SAVING before ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.FILENAME"));
      }
    }
  }
  
  /**
   * Returns a playlist only when the read succeeded, was not cancelled and is fresh enough;
   * otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING. A cancelled read leaves
   * the status at LOADING, and onHandleIntent then sets CANCELLED_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistFile();
    Playlist playlist = null;
    if (this.loader != null)
    {
      try
      {
        // Taken before the read, so the time spent reading does not count toward the age.
        long now = System.currentTimeMillis();
        this.loader.read(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Example: with the default of 86,400,000 ms and a file saved 90,000,000 ms before now,
          // age > max, so the result is STALE. A timestamp in the future gives a negative age,
          // which is also STALE.
          long age = now - this.loader.timestamp;
          // a non-positive maximum age accepts a saved playlist of any age
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = this.loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist here, before onHandleIntent sends
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (this.loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * SAVED is reached only through a successful write. A null playlist, a null or empty filename,
   * or an IOException all end in ERROR_SAVING with an error broadcast carrying the filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // The loader field now holds the writer, so onDestroy's SAVING check is what keeps it from
      // being cancelled.
      this.loader = new Playlist.PlaylistFile(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    persistStatus("STATUS", status);
  }
  
  private void persistStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev706301.app778554.Audio297079.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously, so readStatus in another component sees the new status as
        // soon as this returns.
        editor.commit();
      }
    }
  }
  
  /**
   * Returns UNKNOWN when no status has been stored; stored values are enum names written by
   * persistStatus.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev706301.app778554.Audio297079.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Lets callers avoid starting a new request while a load or expansion is underway, by reading
   * the persisted status.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Maximum age 0 means the saved playlist is accepted however old it is.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.mivorio.dev706301.app778554.Audio297079.PlaylistManager.action.LOAD", null, context, Audio297079_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  private void broadcastSaved(String filename)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.mivorio.dev706301.app778554.Audio297079.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(broadcast);
  }
  
  /**
   * The STATUS extra comes from the status field, so callers set the status before calling.
   * Filename and playlist id are added only when not null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.mivorio.dev706301.app778554.Audio297079.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      broadcast.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcast.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(broadcast);
  }
  
  /**
   * Prefix shared by the action and broadcast strings; the extras use a different prefix without
   * the Audio297079 segment.
   */
  public static String getActionPrefix()
  {
    return "com.mivorio.dev706301.app778554.Audio297079.PlaylistManager.";
  }
}
