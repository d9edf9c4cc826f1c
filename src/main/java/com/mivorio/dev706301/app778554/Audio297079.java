/*
 * Runs a music-player screen that shows a playlist in a RecyclerView, plays it through a bound
 * AudioService and tracks downloads through a bound AudioCacheService. onCreate either builds the
 * playlist straight from resource arrays or asks Audio297079_PlaylistManager to load or expand it.
 * The finished list then arrives by local broadcast in PlaylistManagerReceiver and is handed to
 * the service through adoptPlaylist. onStart binds both services and registers three local
 * receivers, and onStop saves the list, cancels the cache check and undoes each bind and
 * registration, so the two must stay paired. Shuffle and repeat modes persist in a named
 * preferences file, while the list scroll position and player state go to the activity's own
 * preferences. Per-track actions such as track info, setting a sound, caching and sharing are
 * dispatched from onContextItemSelected.
 */
package com.mivorio.dev706301.app778554;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for its own player buttons and as the adapter's item-click and
 * context-menu listener, so PlaylistAdapter calls back into onItemClick and populateContextMenu
 * with row positions.
 */
public class Audio297079 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown in the RecyclerView and handed to the service. It is null until onCreate
     * builds it or the playlist manager delivers it, so most handlers check it first.
     * onServiceConnected may replace it with the service's own instance when the two match.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    private static boolean enabledFlag = true;

    @Override
    protected boolean isParentReachable(){
        return parentChecker.isReachable(this, "material");
    }
    @Override protected String getActivityTypeForAnalytics(){return "Audio";}
    @Override protected String getActivityTitleForAnalytics(){return getString(R.string.Audio297079_activity_title);}

    @Override public String[] getParentClassNamesArray(){return getResources().getStringArray(R.array.activity_000_classes);}
    @Override protected boolean isToolbarEnabled(){return true;}
    @Override protected boolean getHandleCustomWindowColor(){return false;}
    @Override protected boolean isDetailActivity(){return false;}
    @Override protected void onUserLeaveHint(){}

    @Override
    protected void setContentView(){setContentView(R.layout.audio_main);}

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    private CacheSession pendingCacheItem;
    /**
     * The track-info strings fill the sections of the info dialog in onPrepareDialog and are saved
     * and restored through the instance bundle, so an open dialog survives rotation. A null or
     * empty string hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before FETCH_METADATA_DIALOG is shown, read
     * in onPrepareDialog to start the lookup, and cleared when the lookup ends or is cancelled. It
     * is saved across rotation, so onCreate can tell that a lookup was pending.
     */
    AudioItem trackInfoItem;
    /**
     * Vertical offset of the info dialog's ScrollView. onSaveInstanceState captures it,
     * onPrepareDialog reapplies it, and each new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The running metadata task (Downloader, AssetInfoTask or FileMetadataTask), kept so that
     * cancelling the progress dialog or destroying the activity can cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * isNewStream compares a live stream's url with this value; on a match, onPrepareDialog skips
     * the download and shows the info with an empty result. Being volatile, a write from another
     * thread becomes visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * A value of -1 means not yet resolved. onCreate fills it from AppUtils.getBrandColor, and the
     * share paths pass it to getBrandName.
     */
    int themeColor = -1;
    /**
     * True while the info dialog is meant to be showing. The dialog's OK and cancel clear it. The
     * value is saved across rotation, and when restored as true it makes onCreate reload the
     * playlist with an age limit of 0.
     */
    boolean showingTrackInfo;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set to true only when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Set when showRefreshAction runs before the options menu exists. onCreateOptionsMenu then
     * shows the spinner once it has found refreshItem. The flag is saved across rotation.
     */
    private boolean progressPending;
    private boolean retainedInstance;
    /**
     * True when the resource arrays describe a playlist that Audio297079_PlaylistManager must
     * expand. In that case loading, saving and refresh go through that service instead of building
     * the list in place.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and the service are present.
     * onServiceConnected and refreshPlaylistView act on it and then clear it, and onCreate resets
     * it.
     */
    private boolean pendingPlay;
    /**
     * Tint for the main controls; applyColors replaces it from the toolbar theme or from the
     * swatch foreground, and secondaryColor starts as a copy of it.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    private StreamType streamType = StreamType.STREAM;

    /**
     * One switch per context-menu action. Each is checked both when the menu is built and again
     * when the choice is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Sets up the controls and restores saved state first, then obtains a playlist in one of three
     * ways: it waits for the manager's broadcast if a load is already running, asks the manager to
     * load or expand, or builds the list directly.
     */
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio297079_activity_title);
        boolean playlistLoadPending = false;

        // The player controls are inflated from a ViewStub. With setInflatedId(View.NO_ID), the
        // inflated layout keeps the id of its own root, and the buttons below are then found by id
        // in the activity's view tree.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View stubContents = viewStub.inflate();
            if (stubContents == null)
                viewStub.setVisibility(View.GONE);
        }

        // Play and pause are kept in fields because updatePlayPauseButtons switches their
        // visibility later. The other buttons only need this activity as their click listener.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the color as unresolved, so the brand color is looked up only on the first
        // creation of this instance.
        if (themeColor == -1)
            themeColor = AppUtils.getBrandColor(this);

        // Reads back what onSaveInstanceState wrote. The keys must match the ones used there.
        if (icicle != null)
        {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            lastBadHtml = icicle.getString("LastBad7Html");
            trackInfoItem = icicle.getParcelable("GettingTrackInfo");
            // A saved trackInfoItem means a lookup was in progress. That forces an immediate
            // playlist reload below through the age limit of 0.
            playlistLoadPending = trackInfoItem != null;
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            // The last title text is shown again at once, before the service connects and
            // updateControls runs.
            statusText = icicle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no auto-play. A valid index is played once both the playlist and the
            // service are present, by whichever of onServiceConnected and refreshPlaylistView runs
            // with both set.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingPlay = false;

        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so no second request starts here.
        if (!Audio297079_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio297079_track_types,
                    R.array.Audio297079_track_files);

            if (playlistExpandable)
            {
                // An expandable list keeps the refresh item in the options menu, so the user can
                // expand it again.
                needRefreshAction = true;
                // Reload at once while track info is pending, otherwise accept a playlist up to a day old.
                final long kMaxTrackAgeMillis =
                        (playlistLoadPending || showingTrackInfo)? 0:
                                (1000 * 60 * 60 * 24);    // 24 hours.
                // The day-long limit is 1000*60*60*24 = 86,400,000 ms. It is computed in int
                // arithmetic, stays within int range, and is widened to long for the
                // MAX_AGE_MILLISECS extra.
                loadPlaylist(kMaxTrackAgeMillis);
            }
            else
            {
                // A non-expandable list is built here from four parallel resource arrays under the
                // path "Audio297079/playlist_3". expandPlaylist uses the same path, modes and
                // class-name id, and cache-and-play sends that id as PLAYLIST_ID.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio297079" + "/" + "playlist_3";
                Playlist.PlaylistBuilder trackBuilder = builder.
                        withTracks(
                                this,
                                R.array.Audio297079_track_files,
                                R.array.Audio297079_track_titles,
                                R.array.Audio297079_track_descriptions,
                                R.array.Audio297079_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // The field playlist is still null at this point, so these modes come from the
                // stored preferences, or from the service fallback in getShuffleMode and
                // getRepeatMode.
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // Only on a fresh start is expandability recomputed and copied into needRefreshAction.
            // After a rotation, the values restored from the bundle are kept.
            if (icicle == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio297079_track_types,
                        R.array.Audio297079_track_files);
            // When an expansion is already running, the refresh spinner is shown. If the menu does
            // not exist yet, the spinner is deferred through progressPending.
            if (Audio297079_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks applyColors to take the primary color from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Tints the controls. Play, pause, prev, next, the title and both time labels take
     * primaryColor, while shuffle and repeat take secondaryColor. An argument of -1 means use the
     * toolbar theme; any other value is used as given. Because -1 is also the int value of opaque
     * white (0xFFFFFFFF), a white foreground falls back to the theme.
     */
    private void applyColors(int primary)
    {
        if (primary != -1)
            primaryColor = primary;
        else
        {
            int defaultTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (defaultTheme != 0)
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, defaultTheme));
        }

        // Without a toolbar theme attribute, secondaryColor simply equals primaryColor, so all
        // controls share one tint.
        secondaryColor = primaryColor;
        int defaultTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (defaultTheme != 0)
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, defaultTheme), primaryColor);

        ImageView playCt = (ImageView)findViewById(R.id.play);
        if (playCt != null)
            playCt.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseCt = (ImageView)findViewById(R.id.pause);
        if (pauseCt != null)
            pauseCt.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(primaryColor);

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(primaryColor);

        ImageView prevCt = (ImageView)findViewById(R.id.prev);
        if (prevCt != null)
            prevCt.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView nextCt = (ImageView)findViewById(R.id.next);
        if (nextCt != null)
            nextCt.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleCt = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleCt != null)
            shuffleCt.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatCt = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatCt != null)
            repeatCt.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(primaryColor);
    }

    private int swatchColor;

    /**
     * A swatch color of -1 leaves the controls bar background unchanged. The foreground color
     * always goes to applyColors, which treats -1 as a request for the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int foregroundColor)
    {
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;
            LinearLayout barLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (barLayout != null)
                barLayout.setBackgroundColor(this.swatchColor);
        }
        applyColors(foregroundColor);
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String buildEventName(){return "Audio" .toLowerCase() + "_event";}

    /**
     * serviceBound is set on connection and cleared on disconnect or in onStop. bindingInProgress
     * covers the gap between bindService and the connection callback.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * Taken from the binder's serviceReference, so it can be null even after connecting. onDestroy
     * clears it.
     */
    private AudioService audioService;
    /**
     * On connection, the connection callback refreshes the controls and stops the blink when the
     * service is paused on this list. It then adopts the service's list or hands over its own, and
     * finally honours a pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioService = (AudioService)binder.serviceReference.get();

            serviceBound = true;

            // Runs first, so the seek bar, times and buttons show the service's state before any
            // track is started below.
            updateControls();

            if (audioService != null && isServicePlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                    blinker.stop();
            }

            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                // A non-empty service list that matches ours replaces our instance, so the
                // activity and the service share one object with one current index. A null or
                // empty service list receives our list instead.
                if (serviceList != null && serviceList.size() != 0)
                {
                    // Adopt the service's playlist when it is the same one.
                    if (playlist.matches(serviceList))
                    {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (listAdapter != null)
                            listAdapter.setPlaylist(serviceList);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit auto-play index wins over pendingPlay. Both are cleared so that a
                // later reconnection does not start playback again.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingPlay = false;
                }
                else if (pendingPlay)
                {
                    playTrack(0);
                    pendingPlay = false;
                }
            }

            // The icons are refreshed here because getShuffleMode and getRepeatMode can fall back
            // to the service, which has only now become available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * The cache check below runs only after the cache file has been selected, so it reads the
     * records of the chosen cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder)iBinder;
            cacheService = (AudioCacheService)binder.serviceReference.get();

            cacheServiceBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio297079_cache.dat");
            // With the cache chosen, its records are checked against the files and the player.
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.activity = Audio297079.this;
            cacheUpdateTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            pendingCacheItem = null;
        }
    };

    // Brings the cache states of the playlist items in line with the cached files and the player.
    final class CacheUpdateTask extends AsyncTask
    {
        /**
         * Runs off the main thread and reaches the playlist and both services through the activity
         * field. For each downloaded item, a kept item whose file is gone loses its keep flag, and
         * a DOWNLOADED item is kept if its file exists or reset to NONE if not. It returns whether
         * any state changed, and it stops early when cancelled.
         */
        @Override protected final Object doInBackground(Object[] params)
        {
            boolean needUpdateUI = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean queueEnabled = CachePrefs.isQueueEnabled();

                if (activity.audioService != null)
                {
                    // True only when the service holds a list matching ours. Otherwise serviceItem
                    // is the empty item, so no row counts as playing.
                    boolean inControl = activity.playlist.matches(
                            activity.audioService.getPlaylist());

                    AudioItem serviceItem = inControl?
                            activity.audioService.getCurrentItem():
                            AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < itemCount; itemIndex++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item == null)
                            continue;

                        String url = item.url;
                        boolean itemPlaying = AudioItem.isSameTrack(item, serviceItem);

                        // Only items the cache reports as downloaded get the file checks and the
                        // queue and stale-state handling. The playing-state marking further down
                        // applies to every item.
                        boolean downloaded = activity.cacheService.isDownloaded(url);
                        if (downloaded)
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            CacheItem.CacheState itemState = cacheItem.state;
                            if (cacheItem.keep)
                            {
                                // The file counts only if caching is enabled, the record has a
                                // non-empty name, and the file exists under the cache path. For
                                // example, with caching disabled every kept item fails this test
                                // and loses its keep flag.
                                boolean fileOK =   cacheEnabled
                                    && activity.cacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && (new File(
                                    activity.cacheService.getCachePath(),
                                            cacheItem.fileName)).exists();
                                if (!fileOK)
                                {
                                    activity.cacheService.setKeepFlag(url, false);
                                    needUpdateUI = true;
                                }
                            }
                            else if (itemState == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED item without the keep flag is settled either way: a
                                // present file promotes it to kept, and a missing one resets it to
                                // NONE. The list needs redrawing in both cases.
                                boolean fileOK =   cacheEnabled
                                    && activity.cacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && (new File(
                                    activity.cacheService.getCachePath(),
                                            cacheItem.fileName)).exists();
                                if (fileOK)
                                    activity.cacheService.setKeepFlag(url, true);
                                else
                                    activity.cacheService.setStatus(
                                            url, CacheItem.CacheState.NONE);
                                needUpdateUI = true;
                            }

                            itemState = cacheItem.state;
                            // A queued item resumes downloading only when queueing is enabled, and
                            // only if it is downloadable and not a live stream. Otherwise it stays
                            // queued.
                            if (queueEnabled && itemState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.streamType.isLive())
                                    activity.cacheService.download(item.url);
                            }
                            else if (   itemState == CacheItem.CacheState.PLAYING
                                     || itemState == CacheItem.CacheState.STREAMING)
                                if (!inControl || !itemPlaying)
                                {
                                    activity.cacheService.setStatus(
                                            url, CacheItem.CacheState.STOPPED);
                                    needUpdateUI = true;
                                }
                        }

                        // Marks the item the service is on as STREAMING or PLAYING while it plays,
                        // and as PAUSED while it is paused. Any other player state leaves the mark
                        // untouched.
                        if (inControl && itemPlaying)
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setStatus(
                                            url, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setStatus(
                                            url, CacheItem.CacheState.PLAYING);
                                needUpdateUI = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setStatus(
                                        url, CacheItem.CacheState.PAUSED);
                                needUpdateUI = true;
                            }
                    }
                }
                else
                {
                    // Without a player, only the file checks run, because no row can be playing.
                    int itemCount = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < itemCount; itemIndex++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item == null)
                            continue;

                        String url = item.url;
                        if (!activity.cacheService.isDownloaded(url))
                            continue;

                        CacheItem cacheItem = activity.cacheService.getItem(url);
                        if (cacheItem.keep)
                        {
                            boolean fileOK = cacheEnabled
                                && activity.cacheService != null
                                && cacheItem.fileName != null
                                && cacheItem.fileName.length() > 0
                                && (new File(
                                    activity.cacheService.getCachePath(),
                                        cacheItem.fileName)).exists();
                            if (!fileOK)
                            {
                                activity.cacheService.setKeepFlag(url, false);
                                needUpdateUI = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            boolean fileOK = cacheEnabled
                                && activity.cacheService != null
                                && cacheItem.fileName != null
                                && cacheItem.fileName.length() > 0
                                && (new File(
                                    activity.cacheService.getCachePath(),
                                        cacheItem.fileName)).exists();
                            if (fileOK)
                                activity.cacheService.setKeepFlag(url, true);
                            else
                                activity.cacheService.setStatus(
                                        url, CacheItem.CacheState.NONE);
                            needUpdateUI = true;
                        }
                    }
                }
            }
            return needUpdateUI;
        }

        @Override
        protected final void onCancelled()
        {        }

        /**
         * Runs on the main thread. The cast holds because doInBackground always returns a boxed
         * boolean, and the list is redrawn only when something changed and the task was not
         * cancelled.
         */
        @Override protected final void onPostExecute(Object result)
        {
            boolean needUpdateUI = (Boolean)result;
            if (!isCancelled() && needUpdateUI && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        /**
         * Must be set before execute, because doInBackground reads it without a null check.
         */
        Audio297079 activity;
    }
    /**
     * onStop cancels the task and drops it, so it does not keep reading services that are being
     * unbound.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * Record which sound action and which track wait on a permission, with -1 meaning none. The
     * two permission flows set them, the permission and settings results read them, and every exit
     * from those flows sets both back to -1.
     */
    private int pendingTrackIndex = -1;
    private int pendingActionType = -1;

    // The action type doubles as the permission request code.
    private void ensureStoragePermission(int actionType, int trackIndex)
    {
        // The values are stored first, because a permission request finishes later in
        // onRequestPermissionsResult, which reads them back. If the permission is already granted,
        // the sound is set immediately and the pending state is cleared.
        this.pendingActionType = actionType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Android returns true here after an earlier denial, so an explanation is shown before
            // asking again. OK requests the permission with the action as request code, while
            // Cancel or back drops the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingActionType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio297079.this,
                                                new String[]
                                                        { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingActionType);
                                        break;

                                    case Dialog.BUTTON_NEUTRAL:
                                    default:
                                        pendingActionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingActionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
                ActivityCompat.requestPermissions(this,
                        new String[]
                                { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        actionType);
        }
        else
        {
            // Only the three sound actions reach this point. Their ids map to the RingtoneManager
            // types used by setAsSound.
            switch (actionType)
            {
                case TRACK_ACTIONS_MENU_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case TRACK_ACTIONS_MENU_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case TRACK_ACTIONS_MENU_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingActionType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE. The cancel listener handles back presses and touches
     * outside the dialog.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * The request code is the menu action id (1, 2 or 3) that was given to requestPermissions. A
     * granted first result sets the sound for the stored track. An empty grantResults array, as
     * Android delivers for an interrupted request, counts as a denial. The pending state is reset
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case TRACK_ACTIONS_MENU_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
            case TRACK_ACTIONS_MENU_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
            case TRACK_ACTIONS_MENU_ALARM_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingActionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Write-settings access can only be granted on a system settings screen. OK opens
     * ACTION_MANAGE_WRITE_SETTINGS for this package with request code 50, and onActivityResult
     * resumes the flow from there.
     */
    private void requestWriteSettings(int actionType, int trackIndex)
    {
        this.pendingActionType = actionType;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingActionType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case Dialog.BUTTON_POSITIVE:
                                Intent permissionIntent =
                                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(
                                        Uri.parse("package:com.mivorio.dev706301.app778554"));
                                startActivityForResult(permissionIntent,50);
                                break;

                            case Dialog.BUTTON_NEUTRAL:
                            default:
                                pendingActionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingActionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before Android M, write-settings was granted at install time, so older versions report true
     * without asking.
     */
    private boolean canWriteSettings(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this):true;
    }

    /**
     * Fills the info fields for a live stream. It is also called directly with an empty result
     * when the stream url equals lastBadHtml. The task and item are cleared at once, and the
     * fields are set and the dialog shown in a Runnable posted to handler, on the main thread.
     * Artist, album and year are emptied, so those dialog sections stay hidden for streams.
     */
    void onTrackInfoLoaded(final AudioItem item, final DownloadResult result)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(FETCH_METADATA_DIALOG);
                        // A null result, or one identical by reference to DownloadResult.empty(),
                        // falls back to the title with no server status.
                        if (result != null && result != DownloadResult.empty())
                        {
                            String br = System.getProperty("line.separator");
                            // A description is placed after a blank line. For example, title
                            // "Radio" and description "Jazz" give "Radio", an empty line, then
                            // "Jazz".
                            if (result.getDescription().length() > 0)
                                trackInfoTitle = item.title + br + br + result.getDescription();
                            else
                                trackInfoTitle = item.title;
                            // Builds five status lines: online or offline (any non-zero online
                            // value counts as online), current and total listeners, peak, maximum
                            // and bitrate.
                            trackInfoShoutcast = getString(result.online != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + br +
                                    getString(R.string.metadata_current_listeners,
                                            result.currentListeners,
                                            result.totalListeners) + br +
                                    getString(R.string.metadata_peak_listeners, result.peakListeners) + br +
                                    getString(R.string.metadata_max_listeners, result.maxListeners) + br +
                                    getString(R.string.metadata_bitrate, result.bitrate);
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }

                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG);
                        isNewStream(item.url);
                    }
                });
    }

    /** A tag lookup has ended: no task or item is pending any more. */
    void clearTrackInfo()
    {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** The track-info fields are filled: the info dialog opens scrolled to the top. */
    void updateTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    private boolean isNewStream(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Ids for the managed-dialog API. showDialog builds a dialog once through onCreateDialog and
     * runs onPrepareDialog before each showing, and removeDialog dismisses it and discards it.
     */
    static final int TRACK_INFO_DIALOG      = 2;
    static final int FETCH_METADATA_DIALOG  = 3;

    /**
     * Each managed dialog is created once, and the activity shows it again after rotation. The
     * info dialog's view is kept in trackInfoView so that onPrepareDialog and onSaveInstanceState
     * can reach its children.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated with no parent because the AlertDialog supplies the container.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }).
                        setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }).
                        create();
            }
            break;

            case FETCH_METADATA_DIALOG:
            {
                // An indeterminate spinner. Cancelling it stops the running lookup and discards
                // the dialog, so the lookup is not restarted from the stale dialog.
                ProgressDialog metadataDialog = new ProgressDialog(this);
                dialog = metadataDialog;
                metadataDialog.setMessage(getString(R.string.getting_track_info));
                metadataDialog.setIndeterminate(true);
                metadataDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;

                                removeDialog(FETCH_METADATA_DIALOG);
                            }
                        }
                    });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog, fills each section from the track-info fields and shows a section's
     * heading, line and text only when its text is non-empty. For the progress dialog, the lookup
     * starts here: live streams go to Downloader, asset items to AssetInfoTask and other items to
     * FileMetadataTask. Because managed dialogs are shown again after rotation, a restored
     * trackInfoItem restarts its lookup here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG)
        {
            // A dialog prepared while showingTrackInfo is false keeps its old contents.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or missing title shows a placeholder string instead of a blank
                    // line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }

                // The same pattern repeats for artist, album, year, server status and description:
                // all three views become visible with text, or all three are hidden.
                View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                View artistBar = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistLabel != null)
                        artistLabel.setVisibility(View.VISIBLE);
                    if (artistBar != null)
                        artistBar.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistLabel != null)
                        artistLabel.setVisibility(View.GONE);
                    if (artistBar != null)
                        artistBar.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                View albumBar = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumLabel != null)
                        albumLabel.setVisibility(View.VISIBLE);
                    if (albumBar != null)
                        albumBar.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumLabel != null)
                        albumLabel.setVisibility(View.GONE);
                    if (albumBar != null)
                        albumBar.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                View yearBar = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearLabel != null)
                        yearLabel.setVisibility(View.VISIBLE);
                    if (yearBar != null)
                        yearBar.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearLabel != null)
                        yearLabel.setVisibility(View.GONE);
                    if (yearBar != null)
                        yearBar.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastBar = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastLabel != null)
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    if (shoutcastBar != null)
                        shoutcastBar.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastLabel != null)
                        shoutcastLabel.setVisibility(View.GONE);
                    if (shoutcastBar != null)
                        shoutcastBar.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                View descriptionBar = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionLabel != null)
                        descriptionLabel.setVisibility(View.VISIBLE);
                    if (descriptionBar != null)
                        descriptionBar.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position saved with the instance state.
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after layout, when the ScrollView
                            // knows its content height. A scroll made before then would not reach
                            // the saved offset.
                            scrollView.post(
                                new Runnable()
                                {
                                    @Override
                                    public void run(){
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                }
                else
                {
                    if (descriptionLabel != null)
                        descriptionLabel.setVisibility(View.GONE);
                    if (descriptionBar != null)
                        descriptionBar.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == FETCH_METADATA_DIALOG)
        {
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                // Live streams fetch server status from their url, unless the url equals
                // lastBadHtml, in which case the info is shown at once without a download.
                if (item.streamType.isLive())
                {
                    if (isNewStream(item.url))
                    {
                        trackInfoItem = item;
                        Audio297079DownloadListener listener = new Audio297079DownloadListener(this, item);
                        Downloader downloader = new Downloader(listener);
                        trackInfoTask = downloader;
                        downloader.execute(new String[]{item.url});
                    }
                    else
                        onTrackInfoLoaded(item, DownloadResult.empty());
                }
                else
                {
                    trackInfoItem = item;
                    Audio297079TrackInfoListener listener = new Audio297079TrackInfoListener(this, item);

                    // Asset items open a file descriptor from the APK, and other items pass their
                    // url string to FileMetadataTask.
                    if (item.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try
                        {
                            String fileName = item.url;

                            // Asset paths are relative to the playlist folder. For example, folder
                            // "music" and url "a.mp3" open "music/a.mp3", while an empty or null
                            // folder uses the url alone. After a rotation the playlist may still be
                            // loading; then there is no folder.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                fileName = folder + "/" + fileName;

                            // openFd throws IOException for an asset stored compressed in the
                            // package, as well as for a missing one. Both end in the fallback below.
                            AssetFileDescriptor fd = getAssets().openFd(fileName);
                            assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // The task and item are cleared before the fallback is posted, so no
                            // lookup counts as pending anymore.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                                handler.post(new Audio297079ShowTrackInfoRunnable(this, item));
                        }
                    }
                    else
                    {
                        FileMetadataTask fileMetadataTask = new FileMetadataTask(listener);
                        trackInfoTask = fileMetadataTask;
                        fileMetadataTask.execute(new String[]{item.url});
                    }
                }
            }
            else
                if (handler != null)
                    handler.post(new Audio297079UnableToastRunnable(this));
        }
    }

    /**
     * The keys must match the ones onCreate reads. trackInfoItem is stored only when set, so its
     * absence on restore means no lookup was pending. The scroll offset is sampled from the live
     * dialog only while it shows; otherwise it is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle icicle)
    {
        super.onSaveInstanceState(icicle);
        if (trackInfoItem != null)
            icicle.putParcelable("GettingTrackInfo", trackInfoItem);
        icicle.putString("LastBad7Html", lastBadHtml);
        icicle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        icicle.putString("TrackInfoTitle", trackInfoTitle);
        icicle.putString("TrackInfoAlbum", trackInfoAlbum);
        icicle.putString("TrackInfoArtist", trackInfoArtist);
        icicle.putString("TrackInfoYear", trackInfoYear);
        icicle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        icicle.putString("TrackInfoDescription", trackInfoDescription);
        icicle.putBoolean("StartProgressWhenActionReady", progressPending);
        icicle.putBoolean("NeedRefreshAction", needRefreshAction);
        icicle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        icicle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Request code 50 comes back from the write-settings screen. Instead of reading resultCode,
     * access is checked again: if granted, the stored action moves on to the storage-permission
     * step; if not, the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (pendingActionType != -1 && pendingTrackIndex != -1)
                        ensureStoragePermission(pendingActionType, pendingTrackIndex);
                }
                else
                {
                    pendingActionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * When returning from the stopped state with an expandable list, the manager's stored status
     * decides what happens: EXPANDED triggers a new expansion, SAVED reloads the list with the
     * one-day age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdLoader.refresh();
            PlaylistStatus status = Audio297079_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(1000 * 60 * 60 * 24);    // 24 hours.
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The stream type is read again on each start, so a preference change made elsewhere takes
        // effect when the user returns.
        streamType = PodcastPreferences.getStreamType(this);

        // bindingInProgress keeps a second bind from starting before the connection arrives.
        // onStop resets both flags when bound or binding.
        if (!serviceBound && !bindingInProgress)
        {
            bindingInProgress = true;
            // BIND_AUTO_CREATE creates the service if it is not running. The intent names
            // AudioService explicitly and carries the START action with player type 0.
            Intent serviceIntent = new Intent("com.mivorio.dev706301.app778554.audio.action.START", null,
                        this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev706301.app778554.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // sets the field back to null. Every start is therefore matched by exactly one
        // registration.
        if (audioServiceReceiver == null)
        {
            IntentFilter audioServiceEvents =
                    new IntentFilter("com.mivorio.dev706301.app778554.broadcast.STATE_CHANGED");
            audioServiceEvents.addAction("com.mivorio.dev706301.app778554.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceEvents.addAction("com.mivorio.dev706301.app778554.broadcast.POSITION_CHANGED");
            audioServiceEvents.addAction("com.mivorio.dev706301.app778554.broadcast.TRACK_CHANGED");
            audioServiceEvents.addAction("com.mivorio.dev706301.app778554.broadcast.ERROR");
            audioServiceEvents.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceEvents);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneEvents =
                    new IntentFilter("com.mivorio.dev706301.app778554.SetRingtoneService.RINGTONE_SET");
            ringtoneEvents.addAction("com.mivorio.dev706301.app778554.SetRingtoneService.ERROR");
            ringtoneEvents.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneEvents);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerEvents =
                    new IntentFilter("com.mivorio.dev706301.app778554.Audio297079.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerEvents.addAction("com.mivorio.dev706301.app778554.Audio297079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerEvents.addAction("com.mivorio.dev706301.app778554.Audio297079.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerEvents.addAction("com.mivorio.dev706301.app778554.Audio297079.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerEvents.addAction("com.mivorio.dev706301.app778554.Audio297079.PlaylistManager.broadcast.ERROR");
            playlistManagerEvents.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerEvents);
        }

        // Refreshes the controls from whatever service reference is present. onServiceConnected
        // refreshes them again once the bind completes.
        updateControls();
    }

    @Override
    public void onResume()
    { super.onResume();}

    @Override
    public void onBackPressed()
    { super.onBackPressed();}

    private int autoPlayTrackIndex = -1;

    private int lastRotation = -1;

    @Override
    public void onPause()
    {
        super.onPause();
        // Each pause stores the first fully visible row together with the playlist's player state
        // and current index, and restoreListPosition later reads the row back.
        saveListPosition();

        retainedInstance = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    /**
     * Undoes onStart. It saves an expandable list unless the manager is already saving or
     * expanding, cancels the cache check, unbinds both services and unregisters the three
     * receivers.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable)
            if (!Audio297079_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();

        if (cacheUpdateTask != null)
        {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (serviceBound || bindingInProgress)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so they are looked up again. A null trackTitleView also
        // makes updateControls rewrite the title from the service the next time it runs.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDestroy()
    {
        // The metadata task is cancelled here so it does not report into a destroyed activity
        // after the screen is gone.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        // The time blink keeps ticking on the main thread until stopped.
        if (blinker != null)
            blinker.stop();

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Asks Audio297079_PlaylistManager to expand the playlist described by resources. A template
     * playlist with the same path, modes and id as in onCreate is handed to the manager first, and
     * the intent carries the four array ids and the JSON file name. The local variable shadows the
     * field, so the displayed list stays unchanged until PLAYLIST_EXPANDED arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev706301.app778554.Audio297079.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio297079_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio297079" + "/" + "playlist_3";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist playlist = builder.build();
        Audio297079_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra(
            "com.mivorio.dev706301.app778554.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio297079_track_files);
        intent.putExtra(
            "com.mivorio.dev706301.app778554.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio297079_track_titles);
        intent.putExtra(
            "com.mivorio.dev706301.app778554.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio297079_track_descriptions);
        intent.putExtra(
            "com.mivorio.dev706301.app778554.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio297079_track_types);
        // This file name matches the one used by loadPlaylist, savePlaylist and the load intent
        // built for cache-and-play.
        intent.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.FILENAME",
            "Audio297079" + "_" + "playlist.json");
        // The manager is asked to store the expanded list itself, which is why the
        // PLAYLIST_EXPANDED branch of the receiver does not call savePlaylist.
        intent.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it, and
        // onStop also hides it.
        showRefreshAction();
    }

    /**
     * Puts the current playlist into the RecyclerView, creating the adapter on first use, and then
     * restores the saved scroll position. It then handles a pending auto-play. For example, with
     * autoPlayTrackIndex 2 and the service paused on this same list, no track starts, but the
     * index is still cleared.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio297079));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        // The && binds tighter than ||. Playback starts when the service is idle, or when it is
        // paused on a different playlist, so a paused service already on this list is not
        // restarted.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isIdle() || audioService.isPaused() && !isSamePlaylist)
                    playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            }
            else if (pendingPlay)
            {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isIdle() || audioService.isPaused() && !isSamePlaylist)
                    playTrack(0);
            }
            else
                return;
            pendingPlay = false;
        }
    }

    @Override
    public final void onItemClick(int index)
    {
        // A negative index is ignored, so no track starts for a row without a valid position.
        if (index < 0)
            return;

        playTrack(index);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Action ids, used as context-menu group ids while the item id carries the track position.
     * Ringtone, notification and alarm also serve as permission request codes, so they must stay
     * distinct from other codes given to requestPermissions and from the activity request code 50.
     */
    private static final int TRACK_ACTIONS_MENU_RINGTONE = 1;
    private static final int TRACK_ACTIONS_MENU_NOTIFICATION_SOUND = 2;
    private static final int TRACK_ACTIONS_MENU_ALARM_SOUND = 3;
    private static final int TRACK_ACTIONS_MENU_SHARE = 4;
    private static final int TRACK_ACTIONS_MENU_TRACKINFO = 6;
    private static final int TRACK_ACTIONS_MENU_CACHE_AND_PLAY = 11;
    private static final int TRACK_ACTIONS_MENU_CACHE = 12;
    private static final int TRACK_ACTIONS_MENU_CANCEL_CACHING = 13;
    private static final int TRACK_ACTIONS_MENU_PLAY = 14;
    private static final int TRACK_ACTIONS_MENU_RESUME = 15;
    private static final int TRACK_ACTIONS_MENU_PAUSE = 16;
    private static final int TRACK_ACTIONS_MENU_STOP = 17;
    private static final int TRACK_ACTIONS_MENU_REWIND = 18;
    private static final int TRACK_ACTIONS_MENU_DELETE_CACHE = 19;

    /**
     * The action goes in as group id and the row position as item id, and onContextItemSelected
     * decodes both. Track info needs a non-null item, and ringtone also needs telephony. Positions
     * outside the playlist get no entries.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_ACTIONS_MENU_TRACKINFO, position, 0,
                    R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled && hasTelephony())
                menu.add(TRACK_ACTIONS_MENU_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(TRACK_ACTIONS_MENU_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(TRACK_ACTIONS_MENU_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(TRACK_ACTIONS_MENU_SHARE, position, 0,
                        R.string.audio_context_menu_share);
        }
    }

    private boolean hasTelephony()
    {
        // A device counts as able to ring when it reports any phone type. If no TelephonyManager
        // is available, the answer is true.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Type is 1 for ringtone, 2 for notification sound, 4 for alarm sound.
    private void setAsSound(int trackIndex, int type)
    {
        // Checks in order: storage mounted, playlist present, index valid, not a live stream, and
        // telephony for ringtones. The first failure shows a toast, naming the sound type where it
        // applies. When all checks pass, the item, the playlist folder (needed to resolve asset
        // paths) and the type go to SetRingtoneService, which reports back to SetRingtoneReceiver.
        if (!isExternalStorageMounted())
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).
                show();
        else
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(trackIndex)?
                        playlist.getItem(trackIndex):
                        null;
                if (item != null)
                {
                    if (item.streamType.isLive())
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).
                                show();
                    else
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).
                                show();
                    else
                    {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev706301.app778554.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev706301.app778554.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev706301.app778554.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                }
                else
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).
                            show();
            }
            else
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).
                        show();
        }
    }

    /**
     * Only the three RingtoneManager types map to names, and any other value throws
     * IllegalArgumentException. setAsSound passes only those three.
     */
    private String getSoundTypeName(int type)
    {
        String message;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                message = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                message = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                message = getString(R.string.alarm_sound);
                break;

            default:
            {
                throw new IllegalArgumentException(
                        "Invalid type: " + String.valueOf(type));
            }
        }
        return message;
    }

    private static boolean isExternalStorageMounted()
    {
        String externalStorageState = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, which is Android's state for read-write storage.
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    /**
     * The item id is the track position set by populateContextMenu, and the group id is the
     * action. An id of -1, or a group not listed here, is passed to the base class. The sound
     * actions go through two permission steps, write-settings first and then storage.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            case TRACK_ACTIONS_MENU_TRACKINFO:
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null)
                    {
                        // The item is stored before showDialog, because onPrepareDialog reads it
                        // to start the lookup.
                        trackInfoItem = trackItem;
                        showDialog(FETCH_METADATA_DIALOG);
                    }
                }
                break;

            case TRACK_ACTIONS_MENU_RINGTONE:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        ensureStoragePermission(TRACK_ACTIONS_MENU_RINGTONE, trackIndex);
                    else
                        requestWriteSettings(TRACK_ACTIONS_MENU_RINGTONE, trackIndex);
                }
                break;

            case TRACK_ACTIONS_MENU_NOTIFICATION_SOUND:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        ensureStoragePermission(TRACK_ACTIONS_MENU_NOTIFICATION_SOUND, trackIndex);
                    else
                        requestWriteSettings(TRACK_ACTIONS_MENU_NOTIFICATION_SOUND, trackIndex);
                }
                break;

            case TRACK_ACTIONS_MENU_ALARM_SOUND:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        ensureStoragePermission(TRACK_ACTIONS_MENU_ALARM_SOUND, trackIndex);
                    else
                        requestWriteSettings(TRACK_ACTIONS_MENU_ALARM_SOUND, trackIndex);
                }
                break;

            case TRACK_ACTIONS_MENU_SHARE:
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null)
                        {
                            String message = buildNowPlayingText(trackItem);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to,
                                        AppUtils.getBrandName(this, themeColor));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).
                                    show();
                    }
                    else
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).
                                show();
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            // Starts a download and attaches a PendingIntent for the play request that names the
            // track index, playlist id, manager prefix and optional title. Live streams and items
            // that cannot be downloaded are skipped.
            case TRACK_ACTIONS_MENU_CACHE_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.streamType.isLive())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator.next().
                        // PendingIntents with equal intents and codes are reused, so sharing a
                        // code would merge the load and play intents.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev706301.app778554.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev706301.app778554.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev706301.app778554.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev706301.app778554.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev706301.app778554.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio297079_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev706301.app778554.extra.TITLE", title);
                        // A PendingIntent that loads the saved playlist file travels inside the
                        // play intent, with its own request code.
                        Intent loadIntent = Audio297079_PlaylistManager.createLoadIntent(this,
                                "Audio297079_playlist.json");
                        playIntent.putExtra("com.mivorio.dev706301.app778554.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            // With the cache service bound, the download is queued directly with
                            // the play PendingIntent. Otherwise the same request goes out as a
                            // DOWNLOAD intent with AUTOPLAY set to true.
                            if (cacheService != null)
                                cacheService.enqueueDownload(trackItem.url, false, true, playPendingIntent);
                            else
                            {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev706301.app778554.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev706301.app778554.extra.FROM_URI",
                                        trackItem.url);
                                downloadIntent.putExtra("com.mivorio.dev706301.app778554.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev706301.app778554.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).
                                    show();
                    }
                }
                break;

            // Download only: no play intent, and AUTOPLAY is false on the fallback intent.
            case TRACK_ACTIONS_MENU_CACHE:
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.streamType.isLive())
                    {
                        if (cacheService != null)
                            cacheService.download(trackItem.url);
                        else
                        {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev706301.app778554.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev706301.app778554.extra.FROM_URI",
                                    trackItem.url);
                            downloadIntent.putExtra("com.mivorio.dev706301.app778554.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case TRACK_ACTIONS_MENU_CANCEL_CACHING:
                // Cancelling a download needs the bound cache service, because unlike caching and
                // deleting it has no intent fallback.
                if (playlist != null && cacheService != null)
                {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null)
                        cacheService.cancelDownload(trackItem.url);
                }
                break;

            case TRACK_ACTIONS_MENU_PLAY:
            case TRACK_ACTIONS_MENU_RESUME:
                playTrack(trackIndex);
                buildEventName();
                getActivityTitleForAnalytics();
                break;

            case TRACK_ACTIONS_MENU_PAUSE:
                // Pause and stop act only when the service holds this playlist and that row is its
                // current track. Otherwise the choice has no effect.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case TRACK_ACTIONS_MENU_STOP:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case TRACK_ACTIONS_MENU_REWIND:
                // When the service is on this track, it seeks to 0 and the stored progress is
                // zeroed too. For any other track, only the stored progress is zeroed, which needs
                // the cache service. The list is redrawn only if something was reset.
                if (audioService != null && playlist != null)
                {
                    boolean rewound = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.urlAt(trackIndex), 0);
                        rewound = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.urlAt(trackIndex), 0);
                        rewound = true;
                    }
                    if (rewound)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case TRACK_ACTIONS_MENU_DELETE_CACHE:
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null)
                    {
                        // With the cache service bound it deletes directly; otherwise a DELETE
                        // intent carries the url.
                        if (cacheService != null)
                            cacheService.deleteCache(trackItem.url);
                        else
                        {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev706301.app778554.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev706301.app778554.extra.FROM_URI",
                                    trackItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the event as consumed, even when its conditions left nothing
        // to do.
        return true;
    }

    /**
     * Despite its name, checks only that both exist and that the service's list matches ours by
     * Playlist.matches, whatever the playback state.
     */
    private boolean isServicePlayingPlaylist()
    {
        return (playlist != null && audioService != null)
            && playlist.matches(audioService.getPlaylist());
    }

    // Hands the new playlist to the service, keeping the track it is currently on.
    private void adoptPlaylist(Playlist newPlaylist)
    {
        // Callers assign the new list to the field before calling, so sameAs compares the
        // service's list with the new one. If they differ and do not match, nothing is handed
        // over. Otherwise the index comes from the service's list if it still points at the
        // service's current item, or is looked up in the new list by item and then by url. For
        // example, if the current item sits at index 5 of the new list, index 5 becomes current.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Set up before sameAs() below; keep the two calls together and in this order.
                Playlist.prepareComparison();
                if (!servicePlaylist.sameAs(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;
                    int index = servicePlaylist.currentIndex();
                    if (index == -1
                        || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUrl(currentItem.url);
                        }
                        else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The player state is copied even when the lists are the same, so the rows show
                // the service's state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {}
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Reacts to the service's broadcasts only while the service holds this playlist, so events
     * about another list leave the screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            boolean isPlayingPlaylist = isServicePlayingPlaylist();
            if (!isPlayingPlaylist)
                return;

            if ("com.mivorio.dev706301.app778554.broadcast.STATE_CHANGED".equals(action))
            {
                String playbackStateValue =
                    intent.getStringExtra("com.mivorio.dev706301.app778554.extra.STATE");
                intent.getIntExtra("com.mivorio.dev706301.app778554.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant. valueOf throws for
                // any other name and for a missing extra.
                AudioService.PlaybackState playbackState =
                    AudioService.PlaybackState.valueOf(playbackStateValue);

                switch (playbackState)
                {
                    // Preparing shows the service title and the pause button, zeroes the progress
                    // and starts the time blink.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTitle());
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        // A stopped player clears the title unless it already shows the no-track
                        // text, so that text is kept.
                        if (statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        // Playing refreshes everything through updateControls, which also restarts
                        // the once-a-second progress updates.
                        updateControls();
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.stop();
                        break;
                }

                // The list is redrawn after any state change so each row's indicator follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev706301.app778554.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int currentPosition = intent.getIntExtra(
                        "com.mivorio.dev706301.app778554.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
            }
            else
            if ("com.mivorio.dev706301.app778554.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra(
                    "com.mivorio.dev706301.app778554.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. While the service is stopped, a new text
                // is blanked unless the title currently shows the no-track string or is null.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (   audioService != null
                         && audioService.getState() == AudioService.PlaybackState.Stopped)
                    if (   statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev706301.app778554.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev706301.app778554.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Turns SetRingtoneService's result into a toast. The type defaults to ringtone, so a missing
     * extra still maps to a valid name in getSoundTypeName.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            int type = intent.getIntExtra("com.mivorio.dev706301.app778554.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            if ("com.mivorio.dev706301.app778554.SetRingtoneService.RINGTONE_SET".equals(action))
                showToast(getString(R.string.sound_set, getSoundTypeName(type)));
            else if ("com.mivorio.dev706301.app778554.SetRingtoneService.ERROR".equals(action))
                showToast(getString(R.string.unable_to_set_sound, getSoundTypeName(type),
                        intent.getStringExtra("com.mivorio.dev706301.app778554.SetRingtoneService.ERROR_MESSAGE")));
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Receives the manager's results. LOADED and EXPANDED swap in the new list, reapply the stored
     * modes, hand it to the service and redraw. NOT_LOADED falls back to expandPlaylist. Of the
     * error statuses, only ERROR_EXPANDING changes the screen, by hiding the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean isPlayingPlaylist = false;
            if ("com.mivorio.dev706301.app778554.Audio297079.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced, so it tells whether the service held
                // nothing or held the old list.
                isPlayingPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                // Modes are read before the swap and put onto the loaded list, so the stored
                // preference wins over whatever the file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist updated = Audio297079_PlaylistManager.getCurrentPlaylist();
                if (updated != null) {
                    playlist = updated;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back with the current modes.
                    savePlaylist();
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    if (audioService != null)
                        if (isServicePlayingPlaylist())
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                                if (blinker != null)
                                    blinker.stop();
                }
            }
            else if ("com.mivorio.dev706301.app778554.Audio297079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev706301.app778554.Audio297079.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                isPlayingPlaylist = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updated =
                    Audio297079_PlaylistManager.getCurrentPlaylist();
                if (updated != null)
                {
                    playlist = updated;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev706301.app778554.Audio297079.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {}
            else if ("com.mivorio.dev706301.app778554.Audio297079.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.STATUS");
                // valueOf throws for a status that is not a PlaylistStatus name, and a missing
                // status is skipped.
                if (status != null)
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
            }
        }
    }

    /**
     * Share is forced onto the action bar when enabled and removed otherwise. The refresh item is
     * kept, and remembered for the spinner, only when needRefreshAction is set. A spinner
     * requested before the menu existed appears now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshAction();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false /* includeDefaultMenus */);
    }

    private MenuItem refreshItem;

    /**
     * Checks the submenu entries that match the current modes. Any repeat mode other than
     * ALL_TRACKS or ONE_TRACK checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null)
        {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkedItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL?
                        R.id.shuffle_mode_off:
                        R.id.shuffle_mode_on;
                MenuItem checkedItem = subMenu.findItem(checkedItemId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedItemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedItemId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The repeat choices are consumed only when a playlist exists; without one, they fall through
     * to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retValue = true;
        switch (item.getItemId())
        {
            case R.id.share:
            {
                String shareText = "";

                // Prefers the service's track. A real title gives listening_to formatted with it,
                // and a url-showing item adds a space and its url. Without a service track, the
                // playlist's current item is used, and with neither, the brand name.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                        if (currentItem.showsUrl())
                        {
                            if (shareText.length() > 0)
                                shareText += " ";
                            shareText += currentItem.url;
                        }
                }
                else if (playlist != null && playlist.currentIndex() != -1)
                    shareText = buildNowPlayingText(playlist.getCurrentItem());

                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to,
                        AppUtils.getBrandName(this, themeColor));

                Intent shareintent = new Intent(Intent.ACTION_SEND);
                shareintent.setType("text/plain");
                shareintent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareintent);
            }
            break;

            case R.id.stop:
            {
                if (audioService != null)
                    startService(new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The shuffle choices are handled here and still passed on.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                retValue = false;
            }
            break;

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                retValue = false;
            }
            break;

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    retValue = false;
            }
            break;

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    retValue = false;
            }
            break;

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    retValue = false;
            }
            break;

            case R.id.refresh:
            {
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
            }
            break;

            default:
                retValue = false;
                break;
        }

        return retValue || super.onOptionsItemSelected(item);
    }

    private void restoreListPosition()
    {
        // Defaults to row 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // Falls back to row 0 when no row is fully visible (-1), for example when one row is
            // taller than the list.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString(
                            "playerState", playlist.playerState.name());
                        editor.putInt(
                            "currentTrack", playlist.currentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to the service, the playlist and the icon. It then stores it under
     * REPEAT_MODE in the named preferences file, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Shuffling reorders our list. The service's list is shuffled separately only when it does not
     * hold the same items, so a list shared by both is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null?
                audioService.getPlaylist():
                null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                if (playlist == null || !servicePlaylist.hasSameItems(playlist))
                    servicePlaylist.shuffle();
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored under PLAYLIST_MODE, the key loadShuffleModePref reads.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The stored preference wins. loadRepeatModePref returns null only when getPrefs does, and the
     * playlist, service and OFF fallbacks apply just then. With nothing stored, OFF comes from the
     * preference default.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode retValue = loadRepeatModePref();
        if (retValue == null)
            if (playlist != null)
                retValue = playlist.repeatMode;
            else if (audioService != null)
                retValue = audioService.getRepeatMode();
            else
                retValue = Playlist.RepeatMode.OFF;
        return retValue;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the preference default and as the last
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode retValue = loadShuffleModePref();
        if (retValue == null)
            if (playlist != null)
                retValue = playlist.shuffleMode;
            else if (audioService != null)
                retValue = audioService.getShuffleMode();
            else
                retValue = Playlist.ShuffleMode.SEQUENTIAL;
        return retValue;
    }

    private Playlist.RepeatMode loadRepeatModePref()
    {
        Playlist.RepeatMode retValue = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String repeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws if the stored name is not a RepeatMode constant.
            retValue = Playlist.RepeatMode.valueOf(repeatMode);
        }
        return retValue;
    }

    private Playlist.ShuffleMode loadShuffleModePref()
    {
        Playlist.ShuffleMode retValue = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String shuffleMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            retValue = Playlist.ShuffleMode.valueOf(shuffleMode);
        }
        return retValue;
    }

    /**
     * A named file, kept apart from the activity-private preferences that hold the list position.
     */
    private SharedPreferences getPrefs()    {
        return getSharedPreferences("com.mivorio.dev706301.app778554.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primaryColor. Every other mode resets the
     * drawable and tints it secondaryColor, so on and off differ by tint alone.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(
                            secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(
                            primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(
                            secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. ONE_TRACK and ALL_TRACKS end tinted
     * primaryColor, while OFF and any other mode are tinted secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
            switch (repeatMode)
            {
                case OFF:
                    repeatImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(
                            secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(
                            primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(
                            ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(
                            primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(
                            secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    private Toast toast = null;

    /**
     * One Toast is reused for every message and updated with setText. Null or empty messages show
     * nothing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String totalTime)
    {
        // The view is looked up lazily and cached, so these setters work even before the controls
        // were found.
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * The last text passed to setTrackTitle, kept even when no view exists. It is compared with
     * the no-track string to decide whether the title may be overwritten, and it is saved across
     * rotation.
     */
    private String statusText;

    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * Always returns listening_to formatted with the text, even for a null item, in which case the
     * text is empty. Example: title "Song", artist "A", year "1999" and no album give "Song (A,
     * 1999)", then a space and the url if the item shows urls. Without a title, the url alone is
     * used.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Append the known details in parentheses, separated by commas.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (hasYear)
                        details = details + year;
                    title = details + ")";
                }
                text = item.showsUrl()
                        ? (title.length() > 0 ? title + " " : title) + item.url
                        : title;
            }
            else
            {
                String url = item.url;
                if (url != null && url.length() > 0)
                    text = item.url;
            }
        }
        return getString(R.string.listening_to, text);
    }

    private boolean blinkVisible = false;
    /**
     * Created together with the activity on the main thread, so its Runnables run on the main
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current-time label between visible and invisible. The timing of the
     * ticks is up to BlinkHandler.
     */
    private BlinkHandler blinker = new BlinkHandler(new Runnable(){
             @Override
             public void run(){
                 if (currentTimeView != null)
                 {
                     if (blinkVisible)
                         currentTimeView.setVisibility(View.VISIBLE);
                     else
                         currentTimeView.setVisibility(View.INVISIBLE);
                     blinkVisible = !blinkVisible;
                 }
             }
         });

    private void startTimeBlink()
    {
        // The blink starts only once the time view has been cached, and the label is made visible
        // at the start.
        if (blinker != null && currentTimeView != null)
        {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only when playback is on and the service holds this list. For
        // example, with playing true but the service on another list, play stays visible.
        boolean servicePlayingList = playing && isServicePlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            if (servicePlayingList)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            if (servicePlayingList)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * Polls the service position and reschedules itself on the seek bar every 1000 ms while the
     * service plays. updateControls restarts it. A position of -1 goes to the seek bar unchanged,
     * while the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
        {
            @Override
            public void run()
            {
                final Audio297079 activity = Audio297079.this;
                if (activity.audioService != null)
                {
                    if (activity.seekBar != null)
                    {
                        int currentPosition = activity.audioService.getPosition();
                        if (currentPosition != -1)
                        {
                            activity.seekBar.setProgress(currentPosition);
                            activity.setCurrentTime(
                                    TimeFormatter.format(currentPosition));
                        }
                        else
                        {
                            activity.seekBar.setProgress(currentPosition);
                            activity.setCurrentTime("0:00");
                        }

                        // Keep updating once a second while playing.
                        if (activity.audioService.isPlaying())
                            activity.seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };

    /**
     * When the service holds this list, syncs the seek bar maximum (duration), progress, times,
     * title and buttons. Otherwise it shows an idle state with the no-track title and a blinking
     * time. The title is overwritten only when the view was dropped, the text is null or it shows
     * no-track, so an error message stays.
     */
    void updateControls()
    {
        // The seek bar is looked up again on every call, because onStop drops the cached
        // reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isServicePlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getTitle());

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1)
                        setTotalTime(TimeFormatter.format(totalTime));
                    else
                        setTotalTime("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener(){
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
                                // Only a user drag seeks, and only while the service holds this
                                // list, but the time label follows the drag in either case.
                                if (fromUser && audioService != null)
                                {
                                    if (isServicePlayingPlaylist())
                                        audioService.seekTo(progress);
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar){}
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar){}
                    });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Results arrive in PlaylistManagerReceiver: PLAYLIST_LOADED swaps the list in, and
     * PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev706301.app778554.Audio297079.PlaylistManager.action.LOAD", null,
            this, Audio297079_PlaylistManager.class);
        intent.putExtra(
            "com.mivorio.dev706301.app778554.PlaylistManager.extra.FILENAME", "Audio297079" + "_" + "playlist.json");
        intent.putExtra(
            "com.mivorio.dev706301.app778554.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev706301.app778554.Audio297079.PlaylistManager.action.SAVE", null,
            this, Audio297079_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.FILENAME",
            "Audio297079" + "_" + "playlist.json");
        // The list goes to the manager through its static holder before the intent is sent,
        // because the intent carries only the file name.
        Audio297079_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets the current index, then reads the item through the adapter. Nothing starts unless the
     * adapter has an item at that index and the service reference exists. If the connection is
     * gone while the reference remains, it binds again with the play intent; otherwise the
     * controls update at once.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        AudioItem trackItem = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            trackItem = ((PlaylistAdapter)adapter).getItem(trackIndex);

        if (trackItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev706301.app778554.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the cached title view makes the next updateControls rewrite the title for
            // the new track.
            trackTitleView = null;
            if (!serviceBound)
            {
                bindingInProgress = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateControls();
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes at the playlist's current index, or at 0 when there is no
                    // playlist.
                    int trackIndex =
                        playlist != null?
                        playlist.currentIndex():
                        0;
                    intent.putExtra("com.mivorio.dev706301.app778554.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev706301.app778554.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // While the service holds this list, prev goes through the service. Otherwise only
                // the playlist's current index moves back and the rows are redrawn, with no
                // playback.
                if (isServicePlayingPlaylist())
                {
                    startService(new Intent(
                            audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).
                            show();
            }
            else if (id == R.id.next)
            {
                // Mirrors prev: the service skips ahead when it holds this list; otherwise the
                // playlist advances manually and the rows are redrawn.
                if (isServicePlayingPlaylist())
                {
                    startService(new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).
                            show();
            }
            // Toggle between linear playback and random playback.
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
            // Toggle between no repeat, single repeat, and whole set repeat.
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF,
                // with a toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Puts a progress layout in place of the refresh icon. If the menu does not exist yet,
     * progressPending defers this to onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    /**
     * Restores the plain refresh icon and also cancels any deferred spinner.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        progressPending = false;
    }
}
