/*
 * Shows a list of audio tracks and drives a bound player service from it, with play, pause, next,
 * previous, shuffle, repeat and seek controls. The playlist is either built at once from resource
 * arrays or, when the tracks are expandable, loaded, expanded and saved by a playlist manager
 * service that reports back through local broadcasts. onStart binds the player and cache services
 * and registers three local receivers, and onStop unbinds and unregisters them. Once the player is
 * bound the activity hands it the playlist, which may start a track. From then on the player's
 * broadcasts keep the seek bar, times, title and play/pause buttons current. Long-pressing a row
 * offers track info, sharing, and setting the track as ringtone, notification or alarm sound,
 * which first passes through write-settings and storage permission steps.
 */
package com.mivorio.dev706301.app778554;

import android.os.Build;
import android.view.View;

/**
 * The activity is its own click listener, playlist item listener and context-menu listener, and it
 * passes itself three times to the PlaylistAdapter. Row taps then reach onItemClick, long presses
 * reach populateContextMenu, and the control buttons reach onClick.
 */
public class Audio297065 extends com.mivorio.dev706301.app778554.MivorioActivity implements android.view.View.OnClickListener, com.mivorio.dev706301.app778554.PlaylistAdapter.ItemClickListener, com.mivorio.dev706301.app778554.PlaylistAdapter.ContextMenuListener {
    // instance fields
    int brandColor = -1;
    /**
     * Holds the context-menu group of a sound request while a permission dialog or the system
     * settings screen is open, so the choice survives the round trip; -1 means no request is
     * pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Track position that goes with permissionRequestCode; both are reset to -1 on every way out
     * of the permission flow: grant, denial, dialog cancel and settings refusal.
     */
    private int permissionTrackIndex = -1;
    /**
     * Refreshed from the podcast preferences on each onStart.
     */
    private com.mivorio.dev706301.app778554.StreamType streamMode = com.mivorio.dev706301.app778554.StreamType.STREAM;
    /**
     * A single Toast is created lazily and reused by showToast, so a new message replaces the text
     * of one still on screen instead of queuing behind it.
     */
    private android.widget.Toast toast = null;


    /**
     * Background colour of the music controls, taken from the toolbar swatch only when that swatch
     * is not white.
     */
    private int controlColor;
    /**
     * Mirrors the text last written to the title view, even when the view was missing. It is saved
     * across recreation, and code compares it with the no_track string to decide whether a real
     * title is shown.
     */
    private String statusText;
    /**
     * Colour for play, pause, prev, next and the time texts; the alpha byte 0xdf is 223 of 255, so
     * until applyToolbarColors runs it is a mostly opaque white.
     */
    private int toolbarColor = 0xdfffffff;
    /**
     * Colour for the shuffle and repeat indicators when their mode is off; the indicators switch
     * to toolbarColor when their mode is on.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; most controls do nothing
     * while it is null.
     */
    private com.mivorio.dev706301.app778554.AudioService audioService;
    /**
     * Non-null only between onStart and onStop; the null check in onStart stops a second
     * registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * True from onServiceConnected until the service disconnects or onStop unbinds.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared only in onStop. It keeps onStart from binding
     * twice and makes onStop unbind even if the connection never came up.
     */
    private boolean bindPending = false;
    /**
     * The enable flags below decide which long-press entries populateContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean optionsShareEnabled = true;
    /**
     * Flipped on each blink tick; the current value decides whether the tick shows or hides the
     * current-time text.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here touch
     * views on the UI thread.
     */
    private final android.os.Handler handler = new android.os.Handler();
    /**
     * Display rotation read once in onCreate; -1 if no display was returned.
     */
    private int rotation = -1;
    /**
     * True when the resource tracks must be expanded by the playlist manager instead of being
     * built directly; it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are ready;
     * onServiceConnected and refreshPlaylistView clear it after acting.
     */
    private boolean startPlayback;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It wins over
     * startPlayback and is consumed by the first path that has both playlist and service.
     */
    private int autoPlayTrack = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configRetained;
    /**
     * onCreate assumes the layout has R.id.recycler; several methods call getAdapter on it without
     * a null check.
     */
    protected android.support.v7.widget.RecyclerView recyclerView;
    protected android.support.v7.widget.LinearLayoutManager layoutManager;
    private android.widget.ImageButton playButton;
    private android.widget.ImageButton pauseButton;
    /**
     * The refresh menu item, or null while the menu is not built or the item was removed; the
     * refresh spinner is attached to it.
     */
    private android.view.MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * spinner when it finds this set.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and saved across recreation.
     */
    private boolean refreshNeeded;
    private com.mivorio.dev706301.app778554.AudioCacheService cacheService;
    /**
     * True between the cache connection coming up and onStop or a disconnect.
     */
    private boolean cacheBound;
    /**
     * The running cache check, cancelled and dropped in onStop.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * True while the track-info dialog is meant to be visible, so the dialog can be refilled after
     * recreation; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It can be swapped for the service's instance when the two match,
     * and for the manager's result on load or expand.
     */
    private com.mivorio.dev706301.app778554.Playlist playlist;
    private com.mivorio.dev706301.app778554.CacheSession cacheObserver;
    /**
     * Looked up again by updateSeekBar and nulled in onStop, so the one-second progress loop stops
     * once the activity is stopped.
     */
    private android.widget.SeekBar seekBar;
    private android.widget.TextView currentTimeView;
    private android.widget.TextView totalTimeView;
    /**
     * Nulling this view forces updateSeekBar to rewrite the title from the service the next time
     * it runs.
     */
    private android.widget.TextView titleView;


    // Bind (indirect) the audio player service to this activity instance.
    private android.content.ServiceConnection playerConnection = new android.content.ServiceConnection() {
        // Called when the connection with the service is established.
        @Override
        public final void onServiceConnected(android.content.ComponentName className,
                android.os.IBinder service) {

            // Get the instance of the service.
            com.mivorio.dev706301.app778554.ServiceBinder serviceBinder =
                    (com.mivorio.dev706301.app778554.ServiceBinder)service;
            // The binder only carries a reference to the service object; if get() returns null,
            // audioService stays null and the handoff below is skipped.
            audioService = (com.mivorio.dev706301.app778554.AudioService)serviceBinder.serviceReference.get();
            // bindPending is left set here; onStop clears both flags together when it unbinds.
            serviceBound = true;
            // This runs before the playlist handoff below, so it reflects whatever playlist the
            // service already held when the connection came up.
            updateSeekBar();

            // A service that already holds this playlist but is paused should show a steady time,
            // so the blinker is stopped.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == com.mivorio.dev706301.app778554.AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.stop();
                    }
                }
            }

            // inform the service of our playlist
            if (playlist != null && audioService != null) {
                com.mivorio.dev706301.app778554.Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist takes ours as is. startIndex 0 and autoplay
                // off keep the handoff itself from starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service holds an equivalent playlist, its instance is adopted
                    // because it carries the live current index and player state, and the adapter
                    // is pointed at it. A different playlist in the service is left alone.
                    if (playlist.matches(servicePlaylist)) {
                        // data may have changed
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // update playlist
                        com.mivorio.dev706301.app778554.PlaylistAdapter adapter = (com.mivorio.dev706301.app778554.PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // may need to start playing a track
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayback = false;
                }
                else if (startPlayback) {
                    playTrack(0);
                    startPlayback = false;
                }
            }

            // The indicators are redrawn here because getShuffleMode and getRepeatMode can fall
            // back to the playlist, which may have just been replaced.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Called when the connection with the service disconnects unexpectedly.
        @Override
        public final void onServiceDisconnected(android.content.ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value and bindPending stays
            // set, so onStart does not rebind, while onStop still unbinds.
            serviceBound = false;
        }
    };

    /**
     * Second connection, for the cache service; it chooses the cache file and then starts the
     * background check that reconciles cache records with the playlist.
     */
    private android.content.ServiceConnection cacheConnection = new android.content.ServiceConnection() {
        @Override
        public final void onServiceConnected(android.content.ComponentName className,
                android.os.IBinder service) {
            com.mivorio.dev706301.app778554.ServiceBinder serviceBinder =
                    (com.mivorio.dev706301.app778554.ServiceBinder)service;
            // Like the player binder, this one carries a reference to the service object, and the
            // calls below assume it is not null.
            cacheService = (com.mivorio.dev706301.app778554.AudioCacheService)serviceBinder.serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected before mergeAndDelete is given the
            // activity-specific file name, and the refresh task starts only after both calls have
            // returned.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio297065_cache.dat");
            // With the cache chosen, its records are checked against the files and the player.
            cacheRefreshTask = new CacheRefreshTask();
            // The task reads the playlist and both services through this field from its background
            // thread, so the field must be set before execute.
            cacheRefreshTask.activity = Audio297065.this;
            cacheRefreshTask.execute();
        }

        @Override
        public final void onServiceDisconnected(android.content.ComponentName className) {
            // The cache observer is dropped together with the flag, so nothing keeps using the
            // lost connection.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static PARENT_CHECKER with the fixed key "material".
        return PARENT_CHECKER.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The title used for analytics is the same string resource that onCreate shows in the
        // toolbar.
        return getString(R.string.Audio297065_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must be set before onStart, which registers every receiver through it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio297065_activity_title);

        android.view.ViewStub vs = (android.view.ViewStub)findViewById(R.id.music_controls);
        if (vs != null) {
            // With an inflated id of View.NO_ID, the inflated controls keep the id from their
            // own layout instead of taking the stub's.
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden so it takes no space.
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached by setPlayPauseVisible; either way onClick receives
        // their taps and tells them apart by view id.
        if (playButton == null) {
            playButton = (android.widget.ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (android.widget.ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        android.widget.ImageButton ib = (android.widget.ImageButton)findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (android.widget.ImageButton)findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (android.widget.ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (android.widget.ImageButton)findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // The recycler is assumed to exist; fixed size tells RecyclerView that adapter content
        // changes do not alter its own size, so it need not re-measure for them.
        recyclerView = (android.support.v7.widget.RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while still at the -1 default, so a value set earlier in this instance is
        // kept.
        if (brandColor == -1) {
            brandColor = com.mivorio.dev706301.app778554.AppUtils.getBrandColor(this);
        }

        // Becomes true when a track-info lookup was in progress at save time; it changes the
        // playlist load age below to 0.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // Each key read here is written in onSaveInstanceState, and renaming one side without
            // the other silently loses that value.
            showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml =
                savedInstanceState.getString("LastBad7Html");
            pendingItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle =
                savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title view is rewritten at once so the restored text shows before the service
            // connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags shape the options menu and the refresh spinner, and are read
            // before the playlist logic below runs.
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        android.content.Intent intent = getIntent();
        if (intent != null) {
            // -1 means the intent asked for no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Only autoPlayTrack can start playback from a fresh onCreate, because startPlayback is
        // always false at this point.
        startPlayback = false;

        // While the manager is already loading or expanding, a new request is not sent; its
        // broadcast will deliver the playlist instead.
        if (!Audio297065_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = com.mivorio.dev706301.app778554.Playlist.isExpandable(
                this,
                com.mivorio.dev706301.app778554.R.array.Audio297065_track_types,
                com.mivorio.dev706301.app778554.R.array.Audio297065_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. When the track-info dialog was
                // showing or being fetched, 0 is passed instead.
                long maxAgeMillis =
                    (!showingTrackInfo && !gettingTrackInfo)
                        ? 86400000L
                        : 0L;
                requestPlaylistLoad(maxAgeMillis);
            }
            else {
                // Non-expandable tracks come straight from the four parallel resource arrays of
                // files, titles, descriptions and types, which must list the tracks in the same
                // order.
                com.mivorio.dev706301.app778554.Playlist.PlaylistBuilder builder =
                        new com.mivorio.dev706301.app778554.Playlist.PlaylistBuilder(this);
                builder.path = "Audio297065/playlist_0";
                builder = builder.withTracks(
                    this,
                    com.mivorio.dev706301.app778554.R.array.Audio297065_track_files,
                    com.mivorio.dev706301.app778554.R.array.Audio297065_track_titles,
                    com.mivorio.dev706301.app778554.R.array.Audio297065_track_descriptions,
                    com.mivorio.dev706301.app778554.R.array.Audio297065_track_types);
                builder.loadMode = com.mivorio.dev706301.app778554.Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The class name serves as the playlist id, the same id expandPlaylist gives its
                // seed playlist.
                builder.id = getClass().getName();
                playlist = builder.build();
                // This binds or updates the adapter, and can start an autoplay track if the
                // service is already connected.
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start the expandable flag and refresh need are computed here; after
            // recreation the values restored from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = com.mivorio.dev706301.app778554.Playlist.isExpandable(
                    this,
                    com.mivorio.dev706301.app778554.R.array.Audio297065_track_types,
                    com.mivorio.dev706301.app778554.R.array.Audio297065_track_files);
                refreshNeeded = playlistExpandable;
            }
            // A running expansion gets the spinner. Because the menu is not built yet, this
            // usually only sets startProgressWhenReady.
            if (Audio297065_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then change the music stream while this activity is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        com.mivorio.dev706301.app778554.AdLoader.loadBanner(this,
            (android.widget.LinearLayout)findViewById(R.id.contentAdLayout));

        // determine the device rotation
        android.view.Display d = ((android.view.WindowManager)
                getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null, in which case rotation stays -1.
        if (d != null) {
            rotation = d.getRotation();
        }

        // White is the sentinel that tells applyToolbarColors to use the toolbar theme's primary
        // colour.
        applyToolbarColors(android.graphics.Color.WHITE);
    }

    /**
    * Apply colors needed for music controls
    * @param swatchClr
    * - main color
     */
    private void applyToolbarColors(int swatchClr) {

        // For white, toolbarColor comes from the toolbar theme. If the attribute does not resolve
        // (resId 0), the previous value is kept, which is 0xdfffffff on first use.
        if (swatchClr == android.graphics.Color.WHITE) {
            int resId = com.mivorio.dev706301.app778554.ThemeUtils.resolveThemeRes(this, com.mivorio.dev706301.app778554.R.attr.toolbar_theme);
            if (resId != 0) {
                toolbarColor = com.mivorio.dev706301.app778554.ThemeUtils.getPrimaryColor(
                        com.mivorio.dev706301.app778554.ThemeUtils.getTheme(this, resId));
            }
        }
        else {
            this.toolbarColor = swatchClr;
        }

        // The accent falls back to toolbarColor and is replaced by the theme's secondary colour
        // when the theme resolves, with toolbarColor given as that call's fallback.
        this.accentColor = this.toolbarColor;
        int resId = com.mivorio.dev706301.app778554.ThemeUtils.resolveThemeRes(this, com.mivorio.dev706301.app778554.R.attr.toolbar_theme);
        if (resId != 0) {
            this.accentColor = com.mivorio.dev706301.app778554.ThemeUtils.getSecondaryColor(
                    com.mivorio.dev706301.app778554.ThemeUtils.getTheme(this, resId), this.toolbarColor);
        }

        // SRC_IN keeps only the icon's shape and fills it with the colour, so every icon is tinted
        // uniformly whatever its drawable colour.
        android.widget.ImageView iv = (android.widget.ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.toolbarColor,
                android.graphics.PorterDuff.Mode.SRC_IN);
        }
        iv = (android.widget.ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.toolbarColor,
                android.graphics.PorterDuff.Mode.SRC_IN);
        }
        android.widget.TextView tv = (android.widget.TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.toolbarColor);
        }
        tv = (android.widget.TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.toolbarColor);
        }
        iv = (android.widget.ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(this.toolbarColor,
                android.graphics.PorterDuff.Mode.SRC_IN);
        }
        iv = (android.widget.ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(this.toolbarColor,
                android.graphics.PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat use the accent colour here. The indicator updates switch them to
        // toolbarColor when their mode is on, and that contrast is what shows the state.
        iv = (android.widget.ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(this.accentColor,
                android.graphics.PorterDuff.Mode.SRC_IN);
        }
        iv = (android.widget.ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(this.accentColor,
                android.graphics.PorterDuff.Mode.SRC_IN);
        }
        tv = (android.widget.TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.toolbarColor);
        }
    }


    @Override
    protected void onToolbarSwatchReady(int swatchClr, int toolbarSwatch) {
        // The controls background changes only for a non-white swatch, so a white swatch leaves
        // any earlier background in place.
        if (swatchClr != android.graphics.Color.WHITE) {
            controlColor = swatchClr;
            android.widget.LinearLayout ll = (android.widget.LinearLayout)findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(controlColor);
            }
        }
        // The second swatch goes through the same white rule, so a white toolbar swatch means the
        // theme colours.
        applyToolbarColors(toolbarSwatch);
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-read on each start, so preference changes made elsewhere take effect when the user
        // returns.
        streamMode = com.mivorio.dev706301.app778554.PodcastPreferences.getStreamType(this);

        // Bind to the audio service
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // The START action and player type 0 go with the bind, and BIND_AUTO_CREATE creates
            // the service if it is not running.
            android.content.Intent intent = new android.content.Intent(
                    "com.mivorio.dev706301.app778554.audio.action.START", null, this,
                    com.mivorio.dev706301.app778554.AudioService.class);
            intent.putExtra("com.mivorio.dev706301.app778554.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, android.content.Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound each start unless already connected; onStop unbinds it.
        if (!cacheBound) {
            bindService(new android.content.Intent(this, com.mivorio.dev706301.app778554.AudioCacheService.class), cacheConnection, android.content.Context.BIND_AUTO_CREATE);
        }

        // The receivers listen only on the local broadcast manager, so they hear broadcasts sent
        // inside this app, and each is registered once per start.
        if (audioServiceReceiver == null) {
            // create an intent filter for the player service
            android.content.IntentFilter filter = new android.content.IntentFilter(
                    "com.mivorio.dev706301.app778554.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev706301.app778554.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev706301.app778554.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev706301.app778554.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev706301.app778554.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // create an intent filter for the set ringtone service
            android.content.IntentFilter filter = new android.content.IntentFilter(
                    "com.mivorio.dev706301.app778554.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev706301.app778554.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // create an intent filter for the playlist manager service
            android.content.IntentFilter filter = new android.content.IntentFilter(
                    "com.mivorio.dev706301.app778554.Audio297065.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev706301.app778554.Audio297065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev706301.app778554.Audio297065.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev706301.app778554.Audio297065.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev706301.app778554.Audio297065.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The service may not be bound yet; in that case the seek bar shows the idle state until
        // onServiceConnected updates it again.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reconsidered on restart, based on the status the playlist
        // manager last recorded.
        if (playlistExpandable) {
            com.mivorio.dev706301.app778554.AdLoader.refresh();

            com.mivorio.dev706301.app778554.PlaylistStatus status = com.mivorio.dev706301.app778554.Audio297065_PlaylistManager.readStatus(this);

            // A recorded EXPANDED status starts a fresh expansion, while a SAVED one reloads the
            // saved file with the same one-day age limit onCreate uses.
            if (status == com.mivorio.dev706301.app778554.PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == com.mivorio.dev706301.app778554.PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and player state are written here, so they are stored even if the
        // activity is killed after pausing.
        saveListPosition();
        configRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        com.mivorio.dev706301.app778554.AdLoader.loadBanner(this,
            (android.widget.LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding, so a second
        // request is not sent.
        if (playlistExpandable && !Audio297065_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheRefreshTask != null) {
            // Cancelling with interruption lets the task's loops stop through their isCancelled
            // checks, and its onPostExecute then skips the redraw.
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // A bind still pending, or one whose service disconnected, is unbound too. bindPending is
        // reset here, so the next onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Receivers are unregistered and nulled so the next onStart registers them again, with no
        // broadcasts delivered in between.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views stops the one-second progress loop and forces the title to be
        // rewritten after the next start.
        titleView = null;
        seekBar = null;
        // Removes any spinner and clears the pending spinner request.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running metadata lookup is cancelled so it does not report back into a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        // Dropping the reference means late callbacks that check audioService do nothing.
        audioService = null;
        // The time blink keeps ticking on the main thread until stopped.
        if (progressBlinker != null) {
            progressBlinker.stop();
        }

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this destruction is a configuration change; the flag is cleared again at the
        // next onPause.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(android.os.Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // track info
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo",
                    pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog view only while it is showing; otherwise
        // the key is not written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            android.view.View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // onCreate writes this text straight back into the title view when it is not null.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(android.os.Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        // Starts an expansion of the resource tracks in the playlist manager, which later
        // broadcasts PLAYLIST_EXPANDED or an ERROR status.
        android.content.Intent intent = new android.content.Intent(
                "com.mivorio.dev706301.app778554.Audio297065.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                com.mivorio.dev706301.app778554.Audio297065_PlaylistManager.class);

        // The seed playlist has no tracks, only path, load mode, modes and id, which are the same
        // values as the directly built playlist.
        com.mivorio.dev706301.app778554.Playlist.PlaylistBuilder builder =
                new com.mivorio.dev706301.app778554.Playlist.PlaylistBuilder(this);
        builder.path = "Audio297065/playlist_0";
        builder.loadMode = com.mivorio.dev706301.app778554.Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        com.mivorio.dev706301.app778554.Playlist seedPlaylist = builder.build();

        // The seed is handed over through the manager's static slot before startService, so the
        // service finds it when it handles the intent.
        com.mivorio.dev706301.app778554.Audio297065_PlaylistManager.setLoadedPlaylist(seedPlaylist);

        // The manager receives the four resource array ids, the file to save to, and a request to
        // save once expansion finishes.
        intent.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.FILES_RES_ID",
            com.mivorio.dev706301.app778554.R.array.Audio297065_track_files);
        intent.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.TITLES_RES_ID",
            com.mivorio.dev706301.app778554.R.array.Audio297065_track_titles);
        intent.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            com.mivorio.dev706301.app778554.R.array.Audio297065_track_descriptions);
        intent.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            com.mivorio.dev706301.app778554.R.array.Audio297065_track_types);
        intent.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.FILENAME",
            "Audio297065_playlist.json");
        intent.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner keeps running until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        // Nothing can be shown before onCreate has found the recycler.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as its listeners; later calls only swap
        // its playlist.
        if (recyclerView.getAdapter() == null) {
            com.mivorio.dev706301.app778554.PlaylistAdapter adapter =
                    new com.mivorio.dev706301.app778554.PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio297065);
            recyclerView.setAdapter(adapter);
        }
        else {
            com.mivorio.dev706301.app778554.PlaylistAdapter adapter = (com.mivorio.dev706301.app778554.PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position saved in onPause is reapplied after every rebind.
        restoreListPosition();

        // Playback starts only when the service is idle, or paused on a different playlist. If the
        // service is playing, or paused on this same playlist, the request is dropped instead of
        // interrupting it.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isIdle()
                    || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // The autoplay request is consumed even when the service state kept it from
                // playing.
                autoPlayTrack = -1;
            }
            else if (startPlayback) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isIdle()
                    || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // With no autoplay or start request there is nothing left to do.
                return;
            }

            startPlayback = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The local index moves first, so the row highlight follows even when the service is
            // not connected.
            playlist.setCurrentIndex(index);
        }

        com.mivorio.dev706301.app778554.PlaylistAdapter adapter = (com.mivorio.dev706301.app778554.PlaylistAdapter)recyclerView.getAdapter();
        // The track is looked up through the adapter, so index must be an adapter position.
        com.mivorio.dev706301.app778554.AudioItem track = adapter != null ? adapter.getItem(index) : null;

        if (track != null && audioService != null) {
            // inform the service of our playlist
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The play command is delivered by startService with the service's own play action,
            // independent of the binding.
            android.content.Intent playIntent = new android.content.Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            playIntent.putExtra("com.mivorio.dev706301.app778554.extra.TRACK_INDEX",
                index);
            startService(playIntent);

            titleView = null;       // force the title to update

            // Without a connection, the same intent is used to bind, and the seek bar is updated
            // later from onServiceConnected.
            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent, playerConnection, android.content.Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private android.content.SharedPreferences getPrefs() {
        // A named, app-private preferences file that holds the shuffle and repeat modes; it is
        // separate from getPreferences, which stores the list position.
        return getSharedPreferences("com.mivorio.dev706301.app778554.AudioActivity",
                android.content.Context.MODE_PRIVATE);
    }

    private void setRepeatMode(com.mivorio.dev706301.app778554.Playlist.RepeatMode mode, String message) {
        // The mode goes to the service, the playlist, the indicator and the preferences, so it
        // survives restarts even with no playlist loaded.
        if (audioService != null) {
             audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        android.content.SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so getRepeatMode reads the new value right away.
                editor.commit();
            }
        }

        // Menu selections pass null and stay silent; the indicator button passes text to toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(com.mivorio.dev706301.app778554.Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Choosing SHUFFLE reshuffles the local playlist each time; SEQUENTIAL only changes
            // the mode field.
            if (mode == com.mivorio.dev706301.app778554.Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        com.mivorio.dev706301.app778554.Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == com.mivorio.dev706301.app778554.Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is reshuffled separately only when there is no local
                // playlist or hasSameItems reports false for the pair.
                if (playlist == null || !servicePlaylist.hasSameItems(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        android.content.SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private com.mivorio.dev706301.app778554.Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins. The playlist, then the service, then OFF are used only when
        // loadRepeatPref returns null.
        com.mivorio.dev706301.app778554.Playlist.RepeatMode mode = loadRepeatPref();
        if (mode == null) {
            mode = playlist != null
                ? playlist.repeatMode
                : (audioService != null
                    ? audioService.getRepeatMode()
                    : com.mivorio.dev706301.app778554.Playlist.RepeatMode.OFF);
        }
        return mode;
    }

    private com.mivorio.dev706301.app778554.Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: stored preference, then playlist, then service, then
        // SEQUENTIAL.
        com.mivorio.dev706301.app778554.Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null) {
            mode = playlist != null
                    ? playlist.shuffleMode
                    : (audioService != null
                    ? audioService.getShuffleMode()
                    : com.mivorio.dev706301.app778554.Playlist.ShuffleMode.SEQUENTIAL);
        }
        return mode;
    }

    private com.mivorio.dev706301.app778554.Playlist.RepeatMode loadRepeatPref() {
        android.content.SharedPreferences prefs = getPrefs();
        // A missing key gives "OFF". A stored name that is not a RepeatMode constant makes valueOf
        // throw IllegalArgumentException.
        return prefs != null
            ? com.mivorio.dev706301.app778554.Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE",
                    com.mivorio.dev706301.app778554.Playlist.RepeatMode.OFF.name()))
            : null;
    }

    private com.mivorio.dev706301.app778554.Playlist.ShuffleMode loadShufflePref() {
        android.content.SharedPreferences prefs = getPrefs();
        // A missing key gives "SEQUENTIAL"; an unknown stored name makes valueOf throw, as for
        // repeat.
        return prefs != null
            ? com.mivorio.dev706301.app778554.Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE",
                    com.mivorio.dev706301.app778554.Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;
    }

    private void restoreListPosition() {
        // getPreferences is private to this activity class; with no saved value, the list scrolls
        // to 0.
        android.content.SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored. NO_POSITION, for example with an empty list,
            // is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == android.support.v7.widget.RecyclerView.NO_POSITION) {
                index = 0;
            }

            android.content.SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
            if (prefs != null) {
                android.content.SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state name and current index are written next to the scroll
                        // position in the same commit.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        android.view.MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is always shown in the action bar with its own
        // icon; otherwise it is removed.
        if (optionsShareEnabled) {
            android.view.MenuItem sharing = menu.findItem(R.id.share);
            if (sharing != null) {
                sharing.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                sharing.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh makes sense, and a spinner requested before
        // the menu existed is started on it now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // This three-argument overload is the base activity's; the third argument is passed as
        // false here.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        android.view.MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            android.view.SubMenu sub = mi.getSubMenu();
            // Shuffle checks the "off" entry for SEQUENTIAL and the "on" entry for any other mode.
            mi = sub != null
                ? sub.findItem(getShuffleMode() == com.mivorio.dev706301.app778554.Playlist.ShuffleMode.SEQUENTIAL
                ? R.id.shuffle_mode_off
                : R.id.shuffle_mode_on)
                : null;
            if (mi != null) {
                mi.setChecked(true);
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            android.view.SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                com.mivorio.dev706301.app778554.Playlist.RepeatMode repeatMode = getRepeatMode();

                // Repeat maps ONE_TRACK to single and ALL_TRACKS to all; OFF and any other value
                // check the off entry.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                mi = sub.findItem(itemId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can return
                // to it when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
            {
                String nowPlayingText = "";
                // When the service has a track, the text comes from its title, unless that title
                // is the no_track placeholder, with the track URL appended after a space when the
                // item shows its URL.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText =
                            getString(R.string.listening_to, title);
                    }

                    com.mivorio.dev706301.app778554.AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.showsUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += track.url;
                    }
                }
                else if (playlist != null && playlist.currentIndex() != -1) {
                    nowPlayingText =
                        buildNowPlayingText(playlist.getCurrentItem());
                }

                // An empty text falls back to the listening_to string filled with the brand name.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            com.mivorio.dev706301.app778554.AppUtils.getBrandName(this, brandColor));
                }

                android.content.Intent shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                handled = true;
            }
            break;
            case R.id.goto_current_track:
                android.widget.Toast.makeText(this, R.string.no_current_track,
                    android.widget.Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new android.content.Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            // Repeat changes are taken only when a playlist exists; otherwise handled stays false
            // and the item goes to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(com.mivorio.dev706301.app778554.Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(com.mivorio.dev706301.app778554.Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(com.mivorio.dev706301.app778554.Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(com.mivorio.dev706301.app778554.Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(com.mivorio.dev706301.app778554.Playlist.ShuffleMode.SHUFFLE, null);
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a playlist that matches ours, whether audio is playing,
        // paused or stopped.
        return
            audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The group ids select the action in onContextItemSelected, and GROUP_RINGTONE,
     * GROUP_NOTIFICATION and GROUP_ALARM also serve as permission request codes in
     * onRequestPermissionsResult.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_INFO = 6;
    private static final int GROUP_PLAY_COMMAND = 11;
    private static final int GROUP_DOWNLOAD_COMMAND = 12;
    private static final int GROUP_CANCEL_DOWNLOAD_COMMAND = 13;
    private static final int GROUP_ITEM_COMMAND = 14;
    private static final int GROUP_PLAY_MODE = 15;
    private static final int GROUP_PLAY_COMMAND_PLAYER = 16;
    private static final int GROUP_STOP_COMMAND_PLAYER = 17;
    private static final int GROUP_PROGRESS = 18;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_DELETE_FILE = 19;

    @Override
    public final void populateContextMenu(android.view.ContextMenu menu, int position) {
        // An invalid position or a missing playlist leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        com.mivorio.dev706301.app778554.AudioItem track = playlist.getItem(position);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            // Each item's id is the track position; onContextItemSelected reads it back as the
            // target row.
            menu.add(GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices with a phone radio; setAsSound checks this
        // again.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The item id holds the track position, and -1 marks an item that did not come from
        // populateContextMenu.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case GROUP_INFO:
                if (playlist != null) {
                    com.mivorio.dev706301.app778554.AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        // The item is stored before showDialog, because onPrepareDialog for the
                        // progress dialog starts the lookup from pendingItem.
                        pendingItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // When writing system settings is allowed, the flow goes straight to the
                    // storage permission; otherwise the settings screen is opened first, and
                    // onActivityResult continues afterwards.
                    if (canWriteSettings()) {
                        requestStoragePermission(GROUP_RINGTONE, position);
                    }
                    else {
                        requestWriteSettingsPermission(GROUP_RINGTONE, position);
                    }
                }
                break;
            case GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(GROUP_NOTIFICATION, position);
                    }
                    else {
                        requestWriteSettingsPermission(GROUP_NOTIFICATION, position);
                    }
                }
                break;
            case GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(GROUP_ALARM, position);
                    }
                    else {
                        requestWriteSettingsPermission(GROUP_ALARM, position);
                    }
                }
                break;
            case GROUP_SHARE:
                if (shareEnabled) {
                    android.content.Intent shareIntent = null;
                    if (playlist != null) {
                        com.mivorio.dev706301.app778554.AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String nowPlayingText = buildNowPlayingText(track);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        com.mivorio.dev706301.app778554.AppUtils.getBrandName(this, brandColor));
                            }
                            shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else {
                            android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    android.widget.Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        android.widget.Toast.makeText(this, R.string.error_no_playlist,
                                android.widget.Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case GROUP_DOWNLOAD_COMMAND:
                if (playlist != null) {
                    com.mivorio.dev706301.app778554.AudioItem track = playlist.getItem(position);
                    // Downloads are queued only for downloadable, non-live tracks, through the
                    // bound cache service or, if that is not bound, by a DOWNLOAD intent.
                    if (track != null && track.isDownloadable() && !track.streamType.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(track.url);
                        }
                        else {
                            android.content.Intent intent = new android.content.Intent(
                                "com.mivorio.dev706301.app778554.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), com.mivorio.dev706301.app778554.AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev706301.app778554.extra.FROM_URI",
                                track.url);
                            intent.putExtra("com.mivorio.dev706301.app778554.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case GROUP_CANCEL_DOWNLOAD_COMMAND:
                if (playlist != null && cacheService != null) {
                    com.mivorio.dev706301.app778554.AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        cacheService.cancelDownload(track.url);
                    }
                }
                break;
            case GROUP_PLAY_COMMAND:
            {
                if (playlist != null) {
                    com.mivorio.dev706301.app778554.AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.streamType.isLive()) {
                        // Separate request codes from IdGenerator keep this PendingIntent distinct
                        // from earlier ones; PendingIntents with equal intents and codes would
                        // otherwise share one instance.
                        int requestCode = com.mivorio.dev706301.app778554.IdGenerator.next();

                        String title = track.title;

                        android.content.Intent playIntent = new android.content.Intent(
                            "com.mivorio.dev706301.app778554.audio.action.PLAY", null,
                            this, com.mivorio.dev706301.app778554.AudioService.class);
                        playIntent.putExtra("com.mivorio.dev706301.app778554.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev706301.app778554.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev706301.app778554.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        // The service receives the manager's action prefix and a PendingIntent to
                        // reload the saved playlist file, so it can rebuild the playlist itself.
                        playIntent.putExtra("com.mivorio.dev706301.app778554.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio297065_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev706301.app778554.extra.TITLE", title);
                        }
                        android.content.Intent loadIntent = Audio297065_PlaylistManager.createLoadIntent(
                                this, "Audio297065_playlist.json");
                        playIntent.putExtra("com.mivorio.dev706301.app778554.extra.PLAYLIST_LOAD_INTENT",
                                android.app.PendingIntent.getService(this,
                                        com.mivorio.dev706301.app778554.IdGenerator.next(), loadIntent, 0));

                        android.app.PendingIntent pi =
                            android.app.PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pi != null) {
                            if (cacheService != null) {
                                // The cache service receives the play PendingIntent with the
                                // download; when the service is not bound, the same intent travels
                                // as the AUTOPLAY_INTENT extra.
                                cacheService.enqueueDownload(track.url, false, true, pi);
                            }
                            else {
                                android.content.Intent intent = new android.content.Intent(
                                    "com.mivorio.dev706301.app778554.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), com.mivorio.dev706301.app778554.AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev706301.app778554.extra.FROM_URI",
                                    track.url);

                                intent.putExtra("com.mivorio.dev706301.app778554.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev706301.app778554.extra.AUTOPLAY_INTENT", pi);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            android.widget.Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    android.widget.Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
            case GROUP_ITEM_COMMAND:
            {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
            case GROUP_PLAY_MODE:
            {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
            case GROUP_PLAY_COMMAND_PLAYER:
            {
                if (audioService != null && playlist != null) {
                    // Only the row that is current in a matching service playlist is affected, and
                    // the action sent is the service's pause action.
                    boolean sameItem = playlist.matches(audioService.getPlaylist());
                    if (sameItem && playlist.isCurrent(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        android.content.Intent playIntent = new android.content.Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass());
                        startService(playIntent);
                    }
                }
            }
            break;
            case GROUP_STOP_COMMAND_PLAYER:
            {
                if (audioService != null && playlist != null) {
                    boolean sameItem = playlist.matches(audioService.getPlaylist());
                    if (sameItem && playlist.isCurrent(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        android.content.Intent stopIntent = new android.content.Intent(
                                audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
            }
            break;
            case GROUP_PROGRESS:
            {
                if (audioService != null && playlist != null) {
                    boolean sameItem = playlist.matches(audioService.getPlaylist());
                    if (sameItem && playlist.isCurrent(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // For the current row the playback position returns to 0 and the cache
                        // progress is cleared. Other rows only have their cache progress cleared,
                        // which needs the cache service.
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.urlAt(position), 0);
                        }
                        // sameItem is reused here to mean that something changed and the list must
                        // be redrawn.
                        sameItem = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.urlAt(position), 0);
                        sameItem = true;
                    }
                    else {
                        sameItem = false;
                    }

                    if (sameItem) {
                        android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            case GROUP_DELETE_FILE:
            {
                if (playlist != null) {
                    com.mivorio.dev706301.app778554.AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(track.url);
                        }
                        else {
                            android.content.Intent intent = new android.content.Intent(
                                    "com.mivorio.dev706301.app778554.AudioCache.action.DELETE", null,
                                    getApplicationContext(), com.mivorio.dev706301.app778554.AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev706301.app778554.extra.FROM_URI",
                                track.url);
                            startService(intent);
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every known group counts as handled, even when its checks let nothing happen.
        return true;
    }


    private void requestStoragePermission(int group, int position) {
        // The group and position are stored first, so the rationale dialog and the permission
        // result can find them later.
        this.permissionRequestCode = group;
        this.permissionTrackIndex = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != android.content.pm.PackageManager.PERMISSION_GRANTED)
        {
            // When the rationale should be shown, the request waits for the user to confirm the
            // dialog; declining or cancelling clears the stored request.
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(android.content.DialogInterface dialog, int button) {
                        switch (button) {
                            case android.content.DialogInterface.BUTTON_POSITIVE:
                                // Prompt the user once explanation has been shown
                                android.support.v4.app.ActivityCompat.requestPermissions(Audio297065.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                                break;
                            case android.content.DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                        }
                    }
                };
                android.content.DialogInterface.OnCancelListener cancelListener = new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(android.content.DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            }
            else {
                // No explanation needed, we can request the permission.
                android.support.v4.app.ActivityCompat.requestPermissions(this,
                    new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    group);
            }
        }
        else {
            // With permission already granted, the sound is set at once; for example GROUP_ALARM
            // maps to RingtoneManager.TYPE_ALARM.
            switch (group) {
                case GROUP_RINGTONE:
                    setAsSound(position, android.media.RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUP_NOTIFICATION:
                    setAsSound(position, android.media.RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_ALARM:
                    setAsSound(position, android.media.RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener listener,
        android.content.DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the button constant.
        android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();

        alertDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case GROUP_RINGTONE:
            {
                // The request code is the context-menu group. An empty result array, or a first
                // result that is not PERMISSION_GRANTED, leaves the sound unchanged.
                if (grantResults.length > 0
                    && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted, set the ringtone
                    setAsSound(permissionTrackIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case GROUP_NOTIFICATION:
            {
                if (grantResults.length > 0
                    && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted, set the notification sound
                    setAsSound(permissionTrackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case GROUP_ALARM:
            {
                if (grantResults.length > 0
                    && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted, set the alarm sound
                    setAsSound(permissionTrackIndex, android.media.RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The stored request is cleared for every request code, including ones passed to super.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Request code for the system settings screen, kept apart from the group codes 1 to 19.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;


    private void requestWriteSettingsPermission(int group, int position) {
        this.permissionRequestCode = group;
        this.permissionTrackIndex = position;

        android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
            @Override
            public final void onClick(android.content.DialogInterface dialog, int button) {
                switch (button) {
                    case android.content.DialogInterface.BUTTON_POSITIVE:
                    {
                        // The system screen for writing settings is opened for this app's package,
                        // and onActivityResult resumes the flow when it closes.
                        android.content.Intent intent = new android.content.Intent(
                                android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(android.net.Uri.parse("package:com.mivorio.dev706301.app778554"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                    }
                    break;
                    case android.content.DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                }
            }
        };
        android.content.DialogInterface.OnCancelListener cancelListener = new android.content.DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(android.content.DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) the answer is always true; from API 23 on, it depends on whether the
        // user granted this app write access in system settings.
        return
            Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                android.provider.Settings.System.canWrite(this);
    }

    /**
     * volatile makes a write from any thread visible to the UI thread; hasNewHtml compares URLs
     * against it, and it is saved across recreation.
     */
    volatile String lastBadHtml;


    /**
     * The track whose info is being fetched; it drives the progress dialog and is saved as
     * GettingTrackInfo.
     */
    com.mivorio.dev706301.app778554.AudioItem pendingItem;
    com.mivorio.dev706301.app778554.MetadataTask pendingTask;

    void loadTrackInfo(final com.mivorio.dev706301.app778554.AudioItem item, final com.mivorio.dev706301.app778554.DownloadResult result) {
        // Clearing both fields first marks the lookup as finished before the dialogs change.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            // Dialog and field updates run in a posted runnable on the handler's main looper,
            // whichever thread called this method.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // A null result, or the instance returned by DownloadResult.empty(), gives
                    // only the item title and an empty status block, which hides that section.
                    if (result == null || result == com.mivorio.dev706301.app778554.DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String s = System.getProperty("line.separator");
                        if (result.getDescription().length() > 0) {
                            // A description is joined to the title with two line separators, for
                            // example "Song", a blank line, then the description.
                            trackInfoTitle = item.title + s + s + result.getDescription();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // The status block is five lines: online or offline, current and total
                        // listeners, peak, maximum and bitrate, each formatted by its string
                        // resource.
                        trackInfoShoutcast =
                                getString(result.online != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                        + s
                                        + getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.totalListeners)
                                        + s
                                        + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                        + s
                                        + getString(R.string.metadata_max_listeners, result.maxListeners)
                                        + s
                                        + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // views only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    private android.view.View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /** A tag lookup has ended: no task or item is pending any more. */
    void resetTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /** The track-info fields are filled: the info dialog opens scrolled to the top. */
    void applyTrackInfo() {
        trackInfoScrollY = 0;
    }

    private boolean hasNewHtml(String url) {
        // True for a non-null URL that differs from lastBadHtml; while lastBadHtml is null, any
        // non-null URL counts.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected android.app.Dialog onCreateDialog(int id) {
        android.app.Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
            {
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = android.view.LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(android.content.DialogInterface dialog, int button) {
                            // Closing the dialog in either way clears the flag, so the dialog is
                            // not reopened after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(android.content.DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            break;
            case DIALOG_GETTING_TRACK_INFO:
            {
                android.app.ProgressDialog progressDialog = new android.app.ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(
                    getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(android.content.DialogInterface dialog) {
                        // Cancelling the progress dialog also cancels the lookup, so loadTrackInfo
                        // does not open the info dialog afterwards.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, android.app.Dialog dialog) {
        // The dialog framework calls this on each showDialog, so the views are refilled and the
        // lookup restarts every time.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Without the flag or the inflated view, the dialog is left as it is.
                if (showingTrackInfo) {
                    if (trackInfoView == null) {
                        return;
                    }

                    android.widget.TextView tv;

                    tv = (android.widget.TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        }
                        else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    android.view.View heading = trackInfoView.findViewById(R.id.artist_heading);
                    android.view.View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (android.widget.TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section below follows one rule: heading, divider line and text are
                    // visible only when their text is non-empty, and are GONE otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(android.view.View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(android.view.View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(android.view.View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(android.view.View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(android.view.View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(android.view.View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (android.widget.TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(android.view.View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(android.view.View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(android.view.View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(android.view.View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(android.view.View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(android.view.View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (android.widget.TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(android.view.View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(android.view.View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(android.view.View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(android.view.View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(android.view.View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(android.view.View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (android.widget.TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(android.view.View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(android.view.View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(android.view.View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(android.view.View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(android.view.View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(android.view.View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (android.widget.TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(android.view.View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(android.view.View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(android.view.View.VISIBLE);

                            final android.widget.ScrollView scrollView =
                                (android.widget.ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // the text; scrolling earlier would be clamped to the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(android.view.View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(android.view.View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(android.view.View.GONE);
                        }
                    }
                }
            break;
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingItem != null) {
                    final com.mivorio.dev706301.app778554.AudioItem item = pendingItem;

                    // Live streams have their stream info downloaded, unless the URL equals
                    // lastBadHtml, in which case the empty result is reported at once.
                    if (item.streamType.isLive()) {
                        if (hasNewHtml(item.url)) {
                            com.mivorio.dev706301.app778554.StreamInfoDownloadListener listener =
                                new com.mivorio.dev706301.app778554.StreamInfoDownloadListener(this, item);

                            pendingTask = new com.mivorio.dev706301.app778554.Downloader(listener);
                            pendingTask.execute(new String[]{item.url});
                        }
                        else {
                            loadTrackInfo(item, com.mivorio.dev706301.app778554.DownloadResult.empty());
                        }
                    }
                    else {
                        // get metadata from file
                        com.mivorio.dev706301.app778554.TrackInfoLoadListener listener =
                            new com.mivorio.dev706301.app778554.TrackInfoLoadListener(this, item);

                        // Asset tracks are read through an AssetFileDescriptor; other tracks pass
                        // their URL to a file metadata task.
                        if (item.isAsset()) {
                            pendingTask = new com.mivorio.dev706301.app778554.AssetInfoTask(listener);
                            try {
                                String fileName = item.url;

                                // Asset tracks are stored under the playlist folder when one is
                                // set, for example "sounds" plus "a.mp3" gives "sounds/a.mp3".
                                // After a rotation the playlist may still be loading.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                android.content.res.AssetFileDescriptor afd =
                                    getAssets().openFd(fileName);
                                pendingTask.execute(new android.content.res.AssetFileDescriptor[]{afd});
                            }
                            catch (java.io.IOException e) {
                                e.printStackTrace();
                                // When the asset cannot be opened, the pending state is cleared
                                // and a posted task reports an empty result for the item.
                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new com.mivorio.dev706301.app778554.EmptyTrackInfoTask(this, item));
                                }
                            }
                        }
                        else {
                            pendingTask = new com.mivorio.dev706301.app778554.FileMetadataTask(listener);
                            pendingTask.execute(new String[]{item.url});
                        }
                    }
                }
                else if (handler != null) {
                    // With no pending item, for example after recreation without one, a posted
                    // error task closes out the lookup.
                    handler.post(new com.mivorio.dev706301.app778554.TrackInfoErrorTask(this));
                }
            break;
        }
    }

    /**
     * Ids of the two managed dialogs used with showDialog, removeDialog and onCreateDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                // Back from the settings screen, the flow moves on to the storage permission step
                // only if writing is now allowed and a request is still stored.
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        requestStoragePermission(permissionRequestCode, permissionTrackIndex);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        android.telephony.TelephonyManager tm =
            (android.telephony.TelephonyManager)getSystemService(
                android.content.Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as GSM, so such a device still counts as having
        // telephony; only PHONE_TYPE_NONE gives false.
        int phoneType = tm == null
            ? android.telephony.TelephonyManager.PHONE_TYPE_GSM
            : tm.getPhoneType();
        return phoneType != android.telephony.TelephonyManager.PHONE_TYPE_NONE;
    }

    public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String action = intent.getAction();
            // The sound type defaults to TYPE_RINGTONE; getTypeName throws for a type outside
            // ringtone, notification and alarm.
            int type = intent.getIntExtra("com.mivorio.dev706301.app778554.SetRingtoneService.RINGTONE_TYPE", android.media.RingtoneManager.TYPE_RINGTONE);
            if ("com.mivorio.dev706301.app778554.SetRingtoneService.RINGTONE_SET".equals(action)) {
                showToast(getString(R.string.sound_set, getTypeName(type)));
            }
            else if ("com.mivorio.dev706301.app778554.SetRingtoneService.ERROR".equals(action)) {
                showToast(getString(R.string.unable_to_set_sound, getTypeName(type),
                    intent.getStringExtra("com.mivorio.dev706301.app778554.SetRingtoneService.ERROR_MESSAGE")));
            }
        }
    }

    private void setAsSound(final int position, final int type) {
        // Checks run in order: storage mounted, playlist present, valid position, not a live
        // stream, and telephony for ringtones; each failure shows its own toast.
        if (!isExternalStorageMounted()) {
            android.widget.Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    android.widget.Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist != null) {
            com.mivorio.dev706301.app778554.AudioItem track = playlist.isValidIndex(position)
                ? playlist.getItem(position)
                : null;

            if (track != null) {
                if (track.streamType.isLive()) {
                    // live stream, can't set ringtone
                    android.widget.Toast.makeText(
                        this,
                        getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                        android.widget.Toast.LENGTH_LONG).show();
                }
                else {
                    boolean telephony = hasTelephony();
                    if (!telephony && type == android.media.RingtoneManager.TYPE_RINGTONE) {
                        // no ringtone on devices without telephony
                        android.widget.Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            android.widget.Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The item, the playlist folder and the sound type go to
                        // SetRingtoneService, which replies through SetRingtoneReceiver.
                        android.content.Intent intent = new android.content.Intent(
                            this,
                            com.mivorio.dev706301.app778554.SetRingtoneService.class);
                        intent.putExtra(
                            "com.mivorio.dev706301.app778554.SetRingtoneService.AUDIO_ITEM",
                            track);
                        intent.putExtra(
                            "com.mivorio.dev706301.app778554.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra(
                            "com.mivorio.dev706301.app778554.SetRingtoneService.RINGTONE_TYPE",
                            type);
                        startService(intent);
                    }
                }
            }
            else {
                android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    android.widget.Toast.LENGTH_LONG).show();
            }
        }
        else {
            android.widget.Toast.makeText(this, R.string.error_no_playlist,
                android.widget.Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeName(int type) {
        if (type == android.media.RingtoneManager.TYPE_RINGTONE) {
            return getString(R.string.ringtone);
        }
        else if (type == android.media.RingtoneManager.TYPE_NOTIFICATION) {
            return getString(R.string.notification_sound);
        }
        else if (type == android.media.RingtoneManager.TYPE_ALARM) {
            return getString(R.string.alarm_sound);
        }
        else {
            // Only the three RingtoneManager types used in this class are accepted; any other
            // value throws.
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so storage that is mounted read-only fails this check.
        return android.os.Environment.MEDIA_MOUNTED.equals(
            android.os.Environment.getExternalStorageState());
    }

    @Override
    public void onClick(android.view.View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands our playlist to the service first, then plays its current
                // index, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                android.content.Intent playIntent = new android.content.Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev706301.app778554.extra.TRACK_INDEX",
                        playlist != null ? playlist.currentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev706301.app778554.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new android.content.Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new android.content.Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service holds our playlist, it receives the previous action; otherwise only
            // the local index moves, and the list is redrawn to show it.
            if (isCurrentPlaylistPlaying()) {
                startService(new android.content.Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                android.widget.Toast.makeText(this, R.string.error_no_playlist,
                        android.widget.Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            // Next follows the same split as prev, with a MANUAL advance on the local playlist.
            if (isCurrentPlaylistPlaying()) {
                startService(new android.content.Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(com.mivorio.dev706301.app778554.Playlist.AdvanceType.MANUAL);
                android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                android.widget.Toast.makeText(this, R.string.error_no_playlist,
                        android.widget.Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL,
            // each with its toast.
            if (getShuffleMode() == com.mivorio.dev706301.app778554.Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(com.mivorio.dev706301.app778554.Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(com.mivorio.dev706301.app778554.Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast at each step.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(com.mivorio.dev706301.app778554.Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(com.mivorio.dev706301.app778554.Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(com.mivorio.dev706301.app778554.Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }


    public class AudioServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent)
        {
            final String action = intent.getAction();

            // Broadcasts are ignored while the service holds some other playlist, so its state
            // never shows in this activity.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev706301.app778554.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra(
                    "com.mivorio.dev706301.app778554.extra.STATE");
                intent.getIntExtra(
                    "com.mivorio.dev706301.app778554.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or names no PlaybackState constant.
                com.mivorio.dev706301.app778554.AudioService.PlaybackState stateValue =
                    com.mivorio.dev706301.app778554.AudioService.PlaybackState.valueOf(state);
                switch (stateValue) {
                    // Preparing shows the title, resets position and time, and restarts the blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        setPlayPauseVisible(true);
                        resetTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        setPlayPauseVisible(true);
                        resetTimeBlink();
                        break;
                    case Stopped:
                        // Stopped looks the seek bar up again, because this broadcast can arrive
                        // before updateSeekBar has cached it.
                        if (seekBar == null) {
                            seekBar = (android.widget.SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        resetTimeBlink();

                        // A real title is blanked on stop, while the no_track placeholder is left
                        // in place.
                        if (statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                    {
                        setPlayPauseVisible(false);
                        if (progressBlinker != null) {
                            progressBlinker.stop();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the list, so row state follows the service.
                android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev706301.app778554.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while a seek bar is cached, which is from
                // updateSeekBar until onStop.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                        "com.mivorio.dev706301.app778554.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(com.mivorio.dev706301.app778554.TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev706301.app778554.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra(
                        "com.mivorio.dev706301.app778554.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. A non-empty one is blanked when the
                // service is stopped and a real title is already shown.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null
                    && audioService.getState() == com.mivorio.dev706301.app778554.AudioService.PlaybackState.Stopped
                    && statusText != null
                    && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev706301.app778554.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.mivorio.dev706301.app778554.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(
                        "com.mivorio.dev706301.app778554.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent)
        {
            final String action = intent.getAction();
            // reconnect is computed before the playlist field is replaced, so it compares the
            // service with the old playlist.
            boolean reconnect = audioService != null &&
                    (audioService.getPlaylist() == null
                            || audioService.getPlaylist().matches(playlist));

            if ("com.mivorio.dev706301.app778554.Audio297065.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The modes are read before the playlist is swapped, because getRepeatMode and
                // getShuffleMode can fall back to the playlist.
                com.mivorio.dev706301.app778554.Playlist.RepeatMode repeatMode = getRepeatMode();
                com.mivorio.dev706301.app778554.Playlist.ShuffleMode shuffleMode = getShuffleMode();
                com.mivorio.dev706301.app778554.Playlist loadedPlaylist = Audio297065_PlaylistManager.getLoadedPlaylist();
                // Without a loaded playlist, the broadcast is ignored.
                if (loadedPlaylist == null) {
                    return;
                }

                playlist = loadedPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                syncServicePlaylist(playlist);

                refreshPlaylistView();
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
                // The loaded playlist is saved back at once, so the save file and the manager's
                // static slot both hold it.
                savePlaylist();

                // Where the service had no playlist or a matching one, the new instance is handed
                // over again, after syncServicePlaylist.
                if (reconnect) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                }

                updateSeekBar();

                if (audioService != null && isCurrentPlaylistPlaying()) {
                    if (audioService.getState() == com.mivorio.dev706301.app778554.AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.stop();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev706301.app778554.Audio297065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // can't load playlist, so expand sources
                expandPlaylist();
            }
            else if ("com.mivorio.dev706301.app778554.Audio297065.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                com.mivorio.dev706301.app778554.Playlist.RepeatMode repeatMode = getRepeatMode();
                com.mivorio.dev706301.app778554.Playlist.ShuffleMode shuffleMode = getShuffleMode();
                com.mivorio.dev706301.app778554.Playlist loadedPlaylist = Audio297065_PlaylistManager.getLoadedPlaylist();
                // A missing expanded playlist leaves the current one in place, but the spinner
                // still stops.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (reconnect) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev706301.app778554.Audio297065.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            }
            else if ("com.mivorio.dev706301.app778554.Audio297065.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing STATUS extra is ignored; an unknown name makes valueOf throw.
                String statusName = intent.getStringExtra(
                    "com.mivorio.dev706301.app778554.PlaylistManager.extra.STATUS");
                if (statusName == null) {
                    return;
                }
                com.mivorio.dev706301.app778554.PlaylistStatus status =
                    com.mivorio.dev706301.app778554.PlaylistStatus.valueOf(statusName);

                switch (status) {
                    // Only a failed expansion changes the screen, by stopping the spinner.
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping its current track where possible.
    private void syncServicePlaylist(com.mivorio.dev706301.app778554.Playlist loadedPlaylist) {
        // Callers assign playlist to loadedPlaylist first, so sameAs here compares the service
        // playlist with the new one.
        if (audioService != null && loadedPlaylist != null) {
            com.mivorio.dev706301.app778554.Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                com.mivorio.dev706301.app778554.Playlist.prepareComparison();
                if (!servicePlaylist.sameAs(playlist)) {
                    // A service playlist that is different and also does not match is left alone,
                    // and the service does not receive the loaded playlist.
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }

                    int trackIndex = servicePlaylist.currentIndex();
                    // The service index is trusted only if its item is the track the service is
                    // actually playing. For example, if index 3 holds another item, the loaded
                    // list is searched for the playing track, first by item and then by URL.
                    boolean investigate = trackIndex == -1;

                    if (!investigate) {
                        com.mivorio.dev706301.app778554.AudioItem serviceTrack =
                            servicePlaylist.getItem(trackIndex);
                        com.mivorio.dev706301.app778554.AudioItem playingTrack = audioService.getCurrentItem();
                        if (!com.mivorio.dev706301.app778554.AudioItem.isSameTrack(serviceTrack, playingTrack)) {
                            investigate = true;
                        }
                    }

                    if (investigate) {
                        trackIndex = -1;

                        com.mivorio.dev706301.app778554.AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            trackIndex = loadedPlaylist.indexOf(track);
                            if (trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOfUrl(track.url);
                            }
                        }
                    }

                    // An index not found, which is -1, fails isValidIndex and leaves the loaded
                    // playlist's index unchanged.
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The player state is copied so the new instance describes the playback already in
                // progress.
                loadedPlaylist.playerState = audioService.getState();
            }

            // This line is reached with no service playlist, or after the sync above; the loaded
            // playlist becomes the service's.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void startRefreshAnimation() {
        // With no menu item yet, the request is remembered and onCreateOptionsMenu starts the
        // spinner later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Clearing the action view puts the plain refresh icon back, and the pending request
            // is dropped as well.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    private String buildNowPlayingText(com.mivorio.dev706301.app778554.AudioItem track) {
        String nowPlayingText = "";

        // The title gets a parenthesised list of artist, album and year, each only when non-empty
        // and separated by ", ". For example, "Song" with artist "A" and album "B" gives "Song (A,
        // B)".
        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String comma = ", ";
                String openParen = " (";
                String closeParen = ")";
                String title = trackTitle;
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += openParen;
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += comma + album;
                            if (hasYear) {
                                title += comma + year;
                            }
                        }
                        else if (hasYear) {
                            title += comma + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += comma + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += closeParen;
                }
                // A URL that is meant to be shown is appended after a space.
                if (track.showsUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.url;
                }

                nowPlayingText = title;
            }
            else {
                // An untitled track is described by its URL, and a track without either gives an
                // empty text.
                String url = track.url;
                if (url != null && url.length() > 0) {
                    nowPlayingText = track.url;
                }
            }
        }

        // The result is always wrapped in the listening_to string, even when the text is empty.
        return getString(R.string.listening_to, nowPlayingText);
    }

    void updateSeekBar() {
        // The seek bar is looked up again on every call, since onStop nulls the cached one.
        seekBar = (android.widget.SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only while the service holds our playlist; otherwise every display
            // is reset to the idle state.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // set the total time
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service when the title view is not cached, when
                    // statusText is null, or when it shows the no_track placeholder.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTitle());
                    }

                    // A position or duration of -1 is shown as "0:00".
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(com.mivorio.dev706301.app778554.TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(com.mivorio.dev706301.app778554.TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // While playing, progressUpdater runs one second later and then reschedules
                    // itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                    new android.widget.SeekBar.OnSeekBarChangeListener() {
                        public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
                            // not needed
                        }

                        public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
                            // not needed
                        }

                        public void onProgressChanged(android.widget.SeekBar seekBar,
                                int progress, boolean fromUser) {
                            // Only a user drag seeks, and only while the service holds our
                            // playlist; the time text follows the thumb either way.
                            if (fromUser && audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(
                                        com.mivorio.dev706301.app778554.TimeFormatter.format(progress));
                            }
                        }
                    });

                setPlayPauseVisible(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                // The idle state shows the no_track title and redraws the list.
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();

                android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void resetTimeBlink() {
        // The blink restarts only once the current-time view has been cached, and the text is made
        // visible in case a tick had hidden it.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.start();
            currentTimeView.setVisibility(android.view.View.VISIBLE);
        }
    }

    /**
     * Each tick toggles the current-time text between visible and invisible; the handler's start
     * and stop control the blinking.
     */
    private com.mivorio.dev706301.app778554.BlinkHandler progressBlinker =
        new com.mivorio.dev706301.app778554.BlinkHandler(new Runnable() {
            public void run() {
                if (currentTimeView != null) {
                    if (timeBlinkVisible) {
                        currentTimeView.setVisibility(android.view.View.VISIBLE);
                    }
                    else {
                        currentTimeView.setVisibility(android.view.View.INVISIBLE);
                    }
                    timeBlinkVisible = !timeBlinkVisible;
                }
            }
        });

    /**
     * One-second progress loop. It ends when the service is gone, when onStop nulls the seek bar,
     * or when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(
                        com.mivorio.dev706301.app778554.TimeFormatter.format(position));
                }
                else {
                    // The -1 position goes to the seek bar unchanged, while the text is forced to
                    // "0:00".
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private void setPlayPauseVisible(boolean show) {
        // Pause shows only when asked and the service holds our playlist; in every other case play
        // shows. For example, a Playing broadcast passes true and pause appears.
        boolean play = show && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (android.widget.ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(play ? android.view.View.GONE : android.view.View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (android.widget.ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(android.view.View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(android.view.View.GONE);
            }
        }
    }

    private void requestPlaylistLoad(long maxAgeMillis) {
        // Asks the playlist manager to load the saved playlist file no older than maxAgeMillis;
        // the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        android.content.Intent intent = new android.content.Intent(
                "com.mivorio.dev706301.app778554.Audio297065.PlaylistManager.action.LOAD", null,
                this,
                com.mivorio.dev706301.app778554.Audio297065_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.FILENAME",
                "Audio297065_playlist.json");
        intent.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);
    }

    private void savePlaylist() {
        android.content.Intent intent = new android.content.Intent(
                "com.mivorio.dev706301.app778554.Audio297065.PlaylistManager.action.SAVE", null,
                this,
                com.mivorio.dev706301.app778554.Audio297065_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.FILENAME",
                "Audio297065_playlist.json");

        // The playlist goes through the manager's static slot before startService, the same
        // handoff expandPlaylist uses.
        com.mivorio.dev706301.app778554.Audio297065_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void updateRepeatIndicator(com.mivorio.dev706301.app778554.Playlist.RepeatMode mode) {
        android.widget.ImageView iv = (android.widget.ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            // OFF and unknown modes show the plain repeat icon in the accent colour, ALL_TRACKS
            // the plain icon in toolbarColor, and ONE_TRACK the repeat-one icon in toolbarColor.
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(this.accentColor,
                        android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(com.mivorio.dev706301.app778554.ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(this.toolbarColor,
                        android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(this.toolbarColor,
                        android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(this.accentColor,
                        android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIndicator(com.mivorio.dev706301.app778554.Playlist.ShuffleMode mode) {
        android.widget.ImageButton ib =
            (android.widget.ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (mode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(this.accentColor,
                        android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE keeps whatever icon is set and only switches to toolbarColor, the colour
                // that marks the mode as on.
                case SHUFFLE:
                    ib.setColorFilter(this.toolbarColor,
                        android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(this.accentColor,
                        android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text) {
        // Empty or null text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private final void setCurrentTime(String time) {
        // The view is cached on first use; if the layout lacks it, the text is dropped.
        if (currentTimeView == null) {
            currentTimeView = (android.widget.TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private final void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (android.widget.TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the title view cannot be found, so later comparisons and
        // saved state still see the text.
        statusText = title;
        if (titleView == null) {
            titleView = (android.widget.TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    // True when the cached file for the given name exists on storage.
    private boolean isCachedFilePresent(String fileName) {
        // True only with a bound cache service, a non-empty name, and a file with that name inside
        // the cache directory.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new java.io.File(cacheService.getCachePath(), fileName).exists();
    }

    /**
     * Checks each playlist track's cache record against the files on storage and the player's
     * current track, and redraws the list if any record changed.
     */
    final class CacheRefreshTask extends android.os.AsyncTask {
        /**
         * The activity whose playlist and services the task reads; it must be set before execute.
         */
        Audio297065 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task skips the redraw, and the list is redrawn only when a record
            // changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                android.support.v7.widget.RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            com.mivorio.dev706301.app778554.Playlist taskPlaylist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service, the task reports no change.
            if (taskPlaylist != null && activity.cacheService != null) {
                boolean storageReadable = com.mivorio.dev706301.app778554.DeviceState.isStorageReadable();
                boolean networkAvailable = com.mivorio.dev706301.app778554.DeviceState.isNetworkAvailable();
                // With the player bound, the current track counts only when the service holds a
                // matching playlist; otherwise AudioItem.empty() stands in, so no track is
                // current.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    com.mivorio.dev706301.app778554.AudioItem currentItem = samePlaylist
                            ? activity.audioService.getCurrentItem()
                            : com.mivorio.dev706301.app778554.AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        com.mivorio.dev706301.app778554.AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            boolean isCurrent = AudioItem.isSameTrack(track, currentItem);
                            if (activity.cacheService.isCached(url)) {
                                com.mivorio.dev706301.app778554.CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A kept record whose file is gone, or whose storage is
                                // unreadable, loses its keep flag.
                                if (cacheItem.keep) {
                                    if (!(storageReadable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setKeepFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == com.mivorio.dev706301.app778554.CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setKeepFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, com.mivorio.dev706301.app778554.CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                com.mivorio.dev706301.app778554.CacheItem.CacheState status = cacheItem.state;
                                // A QUEUED download restarts when the network is up and the track
                                // is downloadable and not live. A PLAYING or STREAMING record that
                                // is not the current track is marked STOPPED.
                                if (networkAvailable && status == com.mivorio.dev706301.app778554.CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.streamType.isLive()) {
                                        activity.cacheService.download(track.url);
                                    }
                                }
                                else if ((status == com.mivorio.dev706301.app778554.CacheItem.CacheState.PLAYING
                                        || status == com.mivorio.dev706301.app778554.CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(url, com.mivorio.dev706301.app778554.CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change otherwise.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, com.mivorio.dev706301.app778554.CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, com.mivorio.dev706301.app778554.CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(url, com.mivorio.dev706301.app778554.CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the player, only the keep flag and the DOWNLOADED state are
                    // reconciled with the files.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        com.mivorio.dev706301.app778554.AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            if (activity.cacheService.isCached(url)) {
                                com.mivorio.dev706301.app778554.CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.keep) {
                                    if (storageReadable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setKeepFlag(url, false);
                                }
                                else {
                                    if (cacheItem.state != com.mivorio.dev706301.app778554.CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setKeepFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, com.mivorio.dev706301.app778554.CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result arrives in onPostExecute as a Boolean.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private static boolean initialized = true;
    /**
     * Shared by all instances; isParentReachable asks it about the "material" parent.
     */
    private static MivorioActivity.ActivityHelper PARENT_CHECKER = new MivorioActivity.ActivityHelper();
}
