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
 * IntentService that loads, expands and saves the shared current playlist one request at a time on
 * its worker thread. It reports each outcome as a local broadcast and stores its status in shared
 * preferences, where readStatus can read it.
 */
public class Audio297079_PlaylistManager
  extends IntentService
{
  /**
   * Static so the playlist outlives each service instance. Only a successful LOAD or EXPAND
   * replaces it, and EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * These fields are volatile because onStartCommand and onDestroy write them on the main thread
   * while onHandleIntent reads them on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistFile loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio297079_PlaylistManager()
  {
    super("Audio297079_PlaylistManager");
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A file being written for a save is left running, so a save in progress can finish; a pending
    // or running load is marked cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // Cancel requests are handled here, outside the worker queue, so a running job can be stopped.
    if ((paramIntent != null) && ("com.mivorio.dev706301.app778554.Audio297079.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      // Nothing shown clears this flag, so later LOAD and EXPAND jobs on this instance also end as
      // cancelled.
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    // The cancel intent still enters the queue. onHandleIntent matches none of its actions for it
    // and does nothing.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String action = paramIntent.getAction();
      if ("com.mivorio.dev706301.app778554.Audio297079.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String str = paramIntent.getStringExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.FILENAME");
        // When the extra is absent, the default maximum age is 86400000 ms, which is 24 hours.
        // createLoadIntent passes 0, which accepts a saved playlist of any age.
        long l = paramIntent.getLongExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A null or empty filename ends as ERROR_LOADING without reading anything.
        if ((str != null) && (!"".equals(str)))
        {
          Playlist localPlaylist = loadPlaylist(str, l);
          // A load counts as cancelled if the flag is set or if either worker object was
          // cancelled. This is checked after the read, so a cancelled result is dropped.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (localPlaylist != null)
            {
              Intent localIntent = new Intent();
              localIntent.setAction("com.mivorio.dev706301.app778554.Audio297079.PlaylistManager.broadcast.PLAYLIST_LOADED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = localPlaylist;
              localIntent.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.FILENAME", str);
              localIntent.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
              this.broadcastManager.sendBroadcast(localIntent);
              return;
            }
            // The STATUS extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
            Intent localIntent = new Intent();
            localIntent.setAction("com.mivorio.dev706301.app778554.Audio297079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            localIntent.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.STATUS", this.status.name());
            localIntent.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.FILENAME", str);
            this.broadcastManager.sendBroadcast(localIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str, null);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str, null);
        return;
      }
      if ("com.mivorio.dev706301.app778554.Audio297079.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Work on a snapshot so a concurrent setCurrentPlaylist cannot change the playlist midway.
        Playlist localPlaylist = currentPlaylist;
        if (localPlaylist != null)
        {
          // The id is captured up front so that every error broadcast below names the playlist
          // that was being expanded.
          String playlistId = localPlaylist.id;
          boolean saveAfterExpanding = false;
          // A missing resource-id extra leaves 0, and getStringArray throws
          // Resources.NotFoundException for it, so all four extras are required.
          int i = paramIntent.getIntExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.FILES_RES_ID", 0);
          int j = paramIntent.getIntExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.TITLES_RES_ID", 0);
          int k = paramIntent.getIntExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int m = paramIntent.getIntExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String str = paramIntent.getStringExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.FILENAME");
          // A null filename passes this test, but savePlaylist then reports ERROR_SAVING.
          if ((!"".equals(str)) && (paramIntent.getBooleanExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          Playlist expandedPlaylist;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist.id);
            expandedPlaylist = null;
            return;
          }
          else if (localPlaylist != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              // Stored in the field so onStartCommand and onDestroy can cancel the build while it
              // runs.
              this.expander = new Playlist.PlaylistBuilder(localPlaylist.id, localPlaylist.title);
              if (this.expander != null)
              {
                String[] arrayOfString = localResources.getStringArray(i);
                String[] arrayOfString1 = localResources.getStringArray(j);
                String[] arrayOfString2 = localResources.getStringArray(k);
                String[] arrayOfString3 = localResources.getStringArray(m);
                Playlist.PlaylistBuilder localBuilder = this.expander;
                localBuilder.author = localPlaylist.author;
                localBuilder.image = localPlaylist.image;
                localBuilder.description = localPlaylist.description;
                localBuilder.link = localPlaylist.link;
                localBuilder.path = localPlaylist.folder;
                expandedPlaylist = localBuilder.addTracks(arrayOfString, arrayOfString1, arrayOfString2, arrayOfString3).build();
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
          // Cancellation during the build takes priority over any result it produced.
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
              Intent localIntent = new Intent();
              localIntent.setAction("com.mivorio.dev706301.app778554.Audio297079.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expandedPlaylist;
              localIntent.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(localIntent);
            }
            // The save runs after the EXPANDED broadcast, so a failed save does not undo the
            // expansion. The save reports its own SAVED or ERROR_SAVING result.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, str);
            }
            return;
          }
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        // With no current playlist there is no id to report.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.mivorio.dev706301.app778554.Audio297079.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds. A null playlist or a null or empty filename ends
        // as ERROR_SAVING.
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.FILENAME"));
      }
    }
  }
  
  /**
   * Returns the playlist only when the read succeeded and the file is fresh enough. Otherwise it
   * returns null and the status records why. The reader is kept in a field so that it can be
   * cancelled.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistFile();
    Playlist localPlaylist = null;
    if (this.loader != null)
    {
      try
      {
        // The time is taken before the read, so a slow read does not add to the measured age.
        long l1 = System.currentTimeMillis();
        this.loader.read(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Age is now minus the saved timestamp. For example, with a maximum age of 86400000 ms,
          // a file saved 90000000 ms ago is STALE. A timestamp in the future gives a negative age,
          // which is also STALE.
          long l2 = l1 - this.loader.timestamp;
          // a non-positive maximum age accepts a saved playlist of any age
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            localPlaylist = this.loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(localPlaylist);
          }
        }
        else if (this.loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return localPlaylist;
  }
  
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      // The writer replaces the reader in the same field, which is why onDestroy checks for SAVING
      // before cancelling it.
      this.loader = new Playlist.PlaylistFile(paramPlaylist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.write(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    // Reached for an invalid playlist or filename, and for a failed write.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    // The field is set first so the broadcasts that follow carry the new status. commit writes
    // synchronously, so readStatus sees the value once this returns.
    this.status = paramPlaylistStatus;
    persistStatus("STATUS", paramPlaylistStatus);
  }
  
  private void persistStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev706301.app778554.Audio297079.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }
  
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    // Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException for
    // a stored name that is not a PlaylistStatus constant.
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev706301.app778554.Audio297079.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      return PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.mivorio.dev706301.app778554.Audio297079.PlaylistManager.action.LOAD", null, paramContext, Audio297079_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.FILENAME", paramString);
    // A maximum age of 0 disables the age check.
    localIntent.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  private void broadcastSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev706301.app778554.Audio297079.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  /**
   * STATUS is always sent. FILENAME and PLAYLIST_ID are added only when they are non-null.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev706301.app778554.Audio297079.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  public static String getActionPrefix()
  {
    return "com.mivorio.dev706301.app778554.Audio297079.PlaylistManager.";
  }
}
