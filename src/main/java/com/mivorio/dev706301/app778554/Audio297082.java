/*
 * Shows a list of audio tracks, drives a bound playback service through play, pause, seek and mode
 * controls, and offers per-track actions such as setting a sound, sharing and cache downloads. The
 * playlist is built directly from resource arrays, or, when those arrays are expandable, is loaded
 * or expanded by a playlist manager service; results come back as local broadcasts to
 * PlaylistManagerReceiver, which swaps in the new list and hands it to the playback service. The
 * shared state is the playlist field, the bound audioService and cacheService, and the
 * serviceBound/serviceBinding flags. onCreate builds views and starts any load, onStart binds both
 * services and registers three receivers, and onStop saves, unbinds and unregisters them. Setting
 * a ringtone runs as a chain: the write-settings page, then the storage permission, then
 * setAsSound, which starts a service whose result comes back to SetRingtoneReceiver.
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
import android.support.v4.view.MenuItemCompat;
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
 * Besides being the activity, it listens for its own control clicks and receives the adapter's
 * row-click and context-menu callbacks, so the adapter needs no other link to the playback
 * service.
 */
public class Audio297082 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean flagEnabled = true;

    /**
     * -1 means not yet resolved; onCreate replaces it with the brand color, and it is later passed
     * to AppUtils.getBrandName when share text falls back to the brand.
     */
    int themeColor = -1;

    /**
     * Holds the last text given to setTrackTitle, even when no title view was found. It is written
     * to the saved-state bundle, and updatePlaybackUi and the receivers compare it with the
     * no_track string to decide whether to replace it.
     */
    private String statusText;

    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
    private LocalBroadcastManager broadcastManager;

    /**
     * Always returns "audio_event": the fixed type string is lowercased and "_event" is appended.
     */
    private static String eventName()
    {
        String activityType = "Audio";
        return activityType.toLowerCase() + "_event";
    }

    /**
     * Asks the shared helper, with the key "material", whether the parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio297082_activity_title);
    }

    /**
     * The empty body makes no super call, so nothing runs when the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Supplies audio_main as the layout for this screen.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the views in a fixed order: the controls stub is inflated first, because the button
     * lookups below find nothing until it is. The saved state is then restored, and the playlist
     * is loaded or built at the end.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must be set before onStart, which uses it to register the three receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio297082_activity_title);

        // With View.NO_ID set, the inflated root keeps its own id. If inflation returns null, the
        // stub is hidden so that no empty space is left.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (null != controlsStub) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View stubInflated = controlsStub.inflate();
            if (null == stubInflated)
                controlsStub.setVisibility(View.GONE);
        }

        // The button fields may already hold views; they are looked up only when still null.
        // updatePlayButtons uses the same lazy lookup.
        if (null == playButton)
            playButton = (ImageButton) findViewById(R.id.play);
        if (null != playButton)
            playButton.setOnClickListener(this);

        if (null == pauseButton)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (null != pauseButton)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (null != imageButton)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.next);
        if (null != imageButton)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != imageButton)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != imageButton)
            imageButton.setOnClickListener(this);

        // No null check is made here. refreshList, playTrack and several handlers call
        // recyclerView.getAdapter() and rely on this lookup succeeding.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // This keeps any value that was already set, and the brand color replaces only the -1
        // sentinel.
        if (themeColor == -1)
            themeColor = AppUtils.getBrandColor(this);

        // Becomes true when a track-info lookup was still running at save time. It then forces the
        // playlist load below to use a zero age limit.
        boolean gettingTrackInfo = false;
        // The keys read here match those written in onSaveInstanceState. Missing keys give false,
        // null or 0, so a bundle saved without a pending item leaves pendingItem null.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Pushes the restored status back into the title view, so the title line survives a
            // rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // An AutoPlayTrack extra of -1, or none at all, means that nothing should auto-play. Any
        // other index is kept until both the playlist and the service exist, and is then used by
        // refreshList or onServiceConnected.
        Intent intent = this.getIntent();
        if (intent != null) {
            // These may come from notifications.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Starts no second load while the manager is busy. Otherwise an expandable playlist is
        // requested from the manager, and a plain one is built here at once from four resource
        // arrays.
        if (!Audio297082_PlaylistManager.isBusy(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio297082_track_types, R.array.Audio297082_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Age limit in milliseconds. It is 0 when the info dialog is showing or a lookup
                // was pending, and otherwise 86,400,000 ms, which is 24 hours. For example, a
                // rotation during a lookup passes 0L.
                loadPlaylist(trackInfoShowing || gettingTrackInfo ? 0L : 86400000L);
            } else {
                // Builds the non-expandable list directly. Shuffle and repeat come from the saved
                // preferences, so the user's last choice wins over the resource defaults.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio297082/playlist_1";
                Playlist.PlaylistBuilder trackBuilder = builder.withTracks(this, R.array.Audio297082_track_files, R.array.Audio297082_track_titles, R.array.Audio297082_track_descriptions, R.array.Audio297082_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                // The id is the class's full name. expandPlaylist sets the same id, so lists built
                // either way share it.
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // The manager is busy, so no new load starts. Only a fresh start recomputes
            // playlistExpandable; after a rotation the values come from the bundle.
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio297082_track_types, R.array.Audio297082_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Shows the spinner for an expansion that is already running. If the menu does not
            // exist yet, startRefreshAnimation only sets refreshPending.
            if (Audio297082_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);

        // rotation stays at -1 when there is no default display.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 tells applyThemeColors to take its colors from the toolbar theme rather than from a
        // given value.
        applyThemeColors(-1);
    }

    /**
     * Set only by onToolbarSwatchReady, from a swatch value other than -1.
     */
    private int accentColor;
    /**
     * An ARGB white with alpha 0xdf (223 of 255). It is kept when the toolbar theme cannot be
     * resolved.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Tints the playback controls. primaryColor goes to play, pause, prev, next and the time and
     * title texts, and secondaryColor goes to the shuffle and repeat indicators. An argument of -1
     * means the color is read from the toolbar theme, so opaque white (0xffffffff, which equals -1
     * as an int) can never be passed in as a real color. When the theme attribute does not
     * resolve, the previous primaryColor stays.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, toolbarTheme));
            }
        } else {
            primaryColor = color;
        }

        // secondaryColor defaults to primaryColor, and is derived from the theme only when the
        // toolbar theme resolves.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, toolbarTheme), primaryColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(primaryColor);
        titleView = (TextView) findViewById(R.id.time_current);
        if (titleView != null)
            titleView.setTextColor(primaryColor);
        view = (ImageView) findViewById(R.id.prev);
        if (view != null)
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.next);
        if (view != null)
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // Both indicators get secondaryColor here whatever mode is active. updateShuffleIcon and
        // updateRepeatIcon apply primaryColor to active modes when they run later.
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        titleView = (TextView) findViewById(R.id.time_total);
        if (titleView != null)
            titleView.setTextColor(primaryColor);
    }

    /**
     * Called with the toolbar's swatch colors. An accent of -1 leaves the controls' background
     * alone, and a primary of -1 falls back to the theme color in applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int accentColor, int primaryColor)
    {
        if (accentColor != -1) {
            this.accentColor = accentColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.accentColor);
        }

        applyThemeColors(primaryColor);
    }

    /**
     * Runs before each visible period. It binds the services, registers the receivers, and then
     * draws the playback UI from whatever state is known.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read again on each start, so a changed preference takes effect after the activity
        // returns to the front.
        playerType = PodcastPreferences.getStreamType(this);

        // serviceBinding blocks a second bindService while the first is still waiting for
        // onServiceConnected. onStop clears both flags.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent svcIntent = new Intent("com.mivorio.dev706301.app778554.audio.action.START", null, this, AudioService.class);
            svcIntent.putExtra("com.mivorio.dev706301.app778554.extra.PLAYER_TYPE", 0);
            bindService(svcIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding has no pending flag. cacheBound becomes true only in
        // onServiceConnected.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only while its field is null. onStop unregisters it and sets
        // the field back to null, so each start and stop pair registers it exactly once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev706301.app778554.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev706301.app778554.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev706301.app778554.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev706301.app778554.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev706301.app778554.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev706301.app778554.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev706301.app778554.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev706301.app778554.Audio297082.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev706301.app778554.Audio297082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev706301.app778554.Audio297082.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev706301.app778554.Audio297082.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev706301.app778554.Audio297082.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // On the first start audioService is still null, so this shows the idle state.
        // onServiceConnected redraws once the bind completes.
        updatePlaybackUi();
    }

    /**
     * On return to the front, an expandable list is brought up to date from the manager's last
     * status. EXPANDED expands again, SAVED loads with the 24-hour limit, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio297082_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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

    /**
     * The list position is saved here, on every pause, because restoreListPosition reads it back
     * whenever refreshList runs.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again when the
        // instance is being retained.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
    }

    /**
     * Undoes onStart in reverse: it saves the list, cancels cache work, unbinds both services,
     * unregisters receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is still working, which leaves a running load or
        // expansion alone.
        if (playlistExpandable && !Audio297082_PlaylistManager.isWorking(this))
            savePlaylist();

        // Interrupts the background reconciliation, which reads activity fields that are cleared
        // after this point.
        if (updateCacheTask != null) {
            updateCacheTask.cancel(true);
            updateCacheTask = null;
        }

        // Unbinding, also of a bind still pending or disconnected, resets both flags so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are looked up again by setTrackTitle and updatePlaybackUi after the next
        // start. currentTimeView and totalTimeView are kept.
        titleView = null;
        seekBar = null;

        // Also clears refreshPending, so a spinner is not restored after the stop.
        stopRefreshAnimation();
    }

    /**
     * onSaveInstanceState runs before this, so pendingItem is already in the bundle when it is
     * cleared here, and the lookup restarts after re-creation.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // The field is cleared here, but onStop has already unbound the service.
        audioService = null;
        // The time blink keeps ticking on the main thread until stopped.
        if (blinker != null)
            blinker.stop();

        super.onDestroy();
    }

    /**
     * true between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Only the flag is recorded; the superclass result is returned unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back. The pending item is stored only when it is
     * non-null.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is taken live from the open dialog. When the dialog is not showing, no
        // offset is stored and onCreate falls back to 0.
        if (trackInfoShowing && trackInfoView != null) {
            // Save current scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saved when the info dialog closes by rotation, and applied after layout by onPrepareDialog
     * for dialog 2.
     */
    int trackInfoScrollY;

    /**
     * Content of the track-info dialog (id 2). onMetadataLoaded fills these, onSaveInstanceState
     * writes them, and onPrepareDialog hides each section whose value is empty or null.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. Context-menu group 6 sets it, onPrepareDialog for id 3
     * consumes it, and completion, cancel or destroy clears it.
     */
    AudioItem pendingItem;
    /**
     * The running lookup. The progress dialog's cancel and onDestroy cancel it with interruption.
     */
    MetadataTask pendingTask;

    /**
     * Compared by isNewBadHtml with a live item's URL, which decides whether a fresh download
     * starts. It is volatile, so writes made on another thread are seen here.
     */
    volatile String lastBadHtml;

    private boolean autoPlayPending;

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and to save the result.
     * The trackless shell built here carries the path, modes and id that the result should have.
     * The reply arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both stop the
     * spinner started at the end.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev706301.app778554.Audio297082.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio297082_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio297082/playlist_1";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist listToExpand = builder.build();

        // Published through a static setter before startService, so the shell is in place when the
        // intent is sent.
        Audio297082_PlaylistManager.setCurrentPlaylist(listToExpand);

        intent.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.FILES_RES_ID", R.array.Audio297082_track_files);
        intent.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio297082_track_titles);
        intent.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio297082_track_descriptions);
        intent.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio297082_track_types);
        intent.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.FILENAME", "Audio297082_playlist.json");
        // With this flag set to true, the manager is asked to write the expanded list to
        // Audio297082_playlist.json, the same file that loadPlaylist and savePlaylist name.
        intent.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    // RecyclerView and supporting parts.
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The menu item that hosts the spinner. It is null before the menu exists or when the refresh
     * item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * spinner later.
     */
    private boolean refreshPending;
    /**
     * Decides whether the refresh item stays in the menu. It is true only for expandable
     * playlists.
     */
    private boolean refreshNeeded;

    /**
     * Binds the current playlist to the list and may start a pending auto-play. The adapter is
     * created once and later only given the new playlist, which keeps the RecyclerView's adapter
     * instance.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio297082));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row that saveListState stored, even when the playlist was only
        // swapped.
        restoreListPosition();

        // Auto-play needs both the playlist and the service. If either is missing, autoPlayTrack
        // is kept, and onServiceConnected plays it once the bind completes.
        if (null != playlist && null != audioService) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is idle, or
                // when it is paused on a different playlist. A service paused on this same
                // playlist is left paused.
                if (audioService.isIdle() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when nothing played. For example, with AutoPlayTrack=3 and the
                // service paused on this same list, nothing plays, and later refreshes do not
                // retry.
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                // Same precedence as above: play from row 0 while the service is idle, or while
                // it is paused on another playlist.
                if (audioService.isIdle() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local cursor to the row, then tells the service to play it. The item is looked up
     * through the adapter, which holds this same playlist; a row with no item, or an unbound
     * service, leaves only the cursor moved.
     */
    private void playTrack(int position) {
        if (null != playlist)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem playItem = adapter != null ? adapter.getItem(position) : null;
        if (null != playItem) {
            if (null != audioService) {
                // The service gets the local playlist before the play intent, so TRACK_INDEX
                // refers to this list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev706301.app778554.extra.TRACK_INDEX", position);
                startService(intent);
                // Cleared so that setTrackTitle finds the title view again on its next call.
                titleView = null;
                // When the bind is gone, this binds again with the same play intent, and
                // onServiceConnected later refreshes the UI; otherwise the UI is refreshed at
                // once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * A named preference file for the shuffle and repeat modes. It is separate from
     * getPreferences, which stores the list position per activity.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev706301.app778554.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere in turn: service, local playlist, icon, then the
     * preference. commit() writes synchronously. The options menu passes null, so it shows no
     * toast; the indicator button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (null != audioService)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (null != toastMessage && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list. The service list is
     * shuffled on its own only when there is no local list or hasSameItems does not report a
     * match.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist serviceList = null != audioService ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameItems(playlist)))
                serviceList.shuffle();
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (null != toastMessage && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * readSavedRepeatMode falls back to OFF when nothing is stored, so the playlist and service
     * fallbacks below are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (null == repeatMode) {
            if (null != playlist)
                repeatMode = playlist.repeatMode;
            else if (null != audioService)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * As with repeat, an unsaved preference already yields SEQUENTIAL, so the fallbacks below
     * apply only when there are no preferences.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (null != playlist)
                shuffleMode = playlist.shuffleMode;
            else if (null != audioService)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode readSavedRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        // Enum.valueOf throws IllegalArgumentException when the stored name is not a RepeatMode
        // constant.
        return null != prefs ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode readSavedShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        // Enum.valueOf throws IllegalArgumentException when the stored name is not a ShuffleMode
        // constant.
        return null != prefs ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListPosition()
    {
        // Reads the activity's own preferences. With nothing saved, the list scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row and the playlist's player state and current index.
     * Nothing is written when the layout manager is missing.
     */
    private void saveListState()
    {
        int topItem = 0;
        if (layoutManager != null) {
            topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, which happens for example when the list is empty or no row fits fully,
            // is stored as row 0.
            if (topItem == RecyclerView.NO_POSITION)
                topItem = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled, the share item is forced into the toolbar with its own icon;
        // otherwise it is removed.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item exists only for expandable lists. A spinner that was requested before
        // the menu existed is started now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each showing of the menu, so the checked radio items always follow the current
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem;
        SubMenu subItemsMenu;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subItemsMenu = menuItem.getSubMenu();
            if (subItemsMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the on item.
                menuItem = subItemsMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subItemsMenu = menuItem.getSubMenu();
            if (subItemsMenu != null) {
                // Starts at the off item, so OFF and any other mode check repeat_mode_off.
                int repeatChoice = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatChoice = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatChoice = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subItemsMenu.findItem(repeatChoice);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true only for the cases that set handled. The shuffle items leave it false, so
     * super.onOptionsItemSelected also runs for them, and the repeat items count as handled only
     * when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Always answers with the no_current_track message; no playback state is checked.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved first, so refreshList after PLAYLIST_EXPANDED scrolls
            // back to it.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Counted as handled even while the service is unbound and no stop is sent.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            // Builds the share text from the playing track when the service has one, otherwise
            // from the local current item, and otherwise from the brand name. For example, service
            // title "Song A" with a URL-showing item u gives the listening_to text for "Song A", a
            // space, then u.
            case R.id.share:
                String shareText = "";
                if (null != audioService && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    // A title equal to the no_track string is treated as having no title.
                    if (null != title && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (null != currentItem) {
                        if (currentItem.showsUrl()) {
                            if (shareText.length() > 0)
                                shareText += " ";
                            shareText += currentItem.url;
                        }
                    }
                } else {
                    // Reached when the service has no track. currentIndex() of -1 means the local
                    // list has no selection.
                    if (playlist != null && playlist.currentIndex() != -1) {
                        shareText = describeTrack(playlist.getCurrentItem());
                    }
                }

                // Last fallback: listening_to filled with the brand name.
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppUtils.getBrandName(this, themeColor));
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(sharingIntent);
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    // True when the service is playing this activity's playlist.
    private boolean isCurrentPlaylist()
    {
        // Both references must be non-null before matches is called. The service's playlist itself
        // may be null, and it is passed to matches as it is.
        return null != audioService && null != playlist && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Each entry's item id is the row position and its group id the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 info). onContextItemSelected reads both back.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The info entry is offered only when the row has an item. Otherwise the header
                // uses the generic title and only the enabled sound and share entries follow.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry is also hidden on devices without telephony, for which
            // hasTelephony returns false.
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The row position comes back as the item id, because populateContextMenu stored it there.
        int trackIndex = item.getItemId();
        boolean handled = false;

        if (trackIndex != -1) {
            // Each known group returns true even when its guards do nothing. Unknown groups go to
            // super.
            switch (item.getGroupId()) {
                // Sound groups 1 to 3 start the permission chain. Without write-settings access,
                // requestWriteSettings comes first and onActivityResult later resumes at
                // requestStoragePermission.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(1, trackIndex);
                        else
                            requestWriteSettings(1, trackIndex);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(2, trackIndex);
                        else
                            requestWriteSettings(2, trackIndex);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(3, trackIndex);
                        else
                            requestWriteSettings(3, trackIndex);
                    }
                    break;
                // A missing playlist or item gives an error toast and no share intent.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (null != playlist) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (null != audioItem) {
                                String shareText = describeTrack(audioItem);
                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to, AppUtils.getBrandName(this, themeColor));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (null != intent)
                            startActivity(intent);
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (null != audioItem) {
                            // Save in case we're rotated while getting info.
                            pendingItem = audioItem;
                            // The list item is stored first. onPrepareDialog for id 3 reads
                            // pendingItem to start the lookup, so the order matters.
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads a downloadable, non-live track and arranges for it to play once
                // cached. A PLAY intent for AudioService carrying the index, player type 0,
                // playlist id, manager prefix, title and a pending playlist-load intent is wrapped
                // as a PendingIntent and handed to the cache.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (null != audioItem && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                            // A fresh request code from IdGenerator keeps this PendingIntent apart
                            // from earlier ones, since PendingIntent matching ignores extras.
                            int notificationId = IdGenerator.next();
                            Playlist autoPlaylist = playlist;
                            String autoPlayTitle = audioItem.title;

                            Intent autoPlayIntent = new Intent("com.mivorio.dev706301.app778554.audio.action.PLAY", null, this, AudioService.class);

                            autoPlayIntent.putExtra("com.mivorio.dev706301.app778554.extra.TRACK_INDEX", trackIndex);
                            autoPlayIntent.putExtra("com.mivorio.dev706301.app778554.extra.PLAYER_TYPE", 0);

                            if (null != autoPlaylist)
                                autoPlayIntent.putExtra("com.mivorio.dev706301.app778554.extra.PLAYLIST_ID", autoPlaylist.id);
                            autoPlayIntent.putExtra("com.mivorio.dev706301.app778554.extra.PLAYLIST_MANAGER_PREFIX", Audio297082_PlaylistManager.getActionPrefix());

                            if (null != autoPlayTitle && !autoPlayTitle.isEmpty())
                                autoPlayIntent.putExtra("com.mivorio.dev706301.app778554.extra.TITLE", autoPlayTitle);

                            // The load intent is wrapped as its own PendingIntent, with another
                            // fresh code, and travels inside the play intent.
                            Intent loadIntent = Audio297082_PlaylistManager.createLoadIntent(this, "Audio297082_playlist.json");
                            autoPlayIntent.putExtra("com.mivorio.dev706301.app778554.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, autoPlayIntent, 0);
                            if (null != pendingIntent) {
                                // When the cache service is bound it is called directly; otherwise
                                // a DOWNLOAD intent with AUTOPLAY=true carries the same
                                // PendingIntent.
                                if (null != cacheService)
                                    cacheService.enqueueDownload(audioItem.url, false, true, pendingIntent);
                                else {
                                    Intent svcIntent = new Intent("com.mivorio.dev706301.app778554.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    svcIntent.putExtra("com.mivorio.dev706301.app778554.extra.FROM_URI", audioItem.url);
                                    svcIntent.putExtra("com.mivorio.dev706301.app778554.extra.AUTOPLAY", true);
                                    svcIntent.putExtra("com.mivorio.dev706301.app778554.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(svcIntent);
                                }

                                eventName();
                                getActivityTitleForAnalytics();
                            } else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Plain download with no auto-play. Live and non-downloadable items are skipped,
                // and the fallback intent sets AUTOPLAY=false.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (null != audioItem && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                            if (null != cacheService)
                                cacheService.download(audioItem.url);
                            else {
                                Intent svcIntent = new Intent("com.mivorio.dev706301.app778554.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.mivorio.dev706301.app778554.extra.FROM_URI", audioItem.url);
                                svcIntent.putExtra("com.mivorio.dev706301.app778554.extra.AUTOPLAY", false);
                                startService(svcIntent);
                            }
                        }
                    }
                    break;
                // Cancelling requires the bound cache service; unlike download and delete there is
                // no intent fallback.
                case 13:
                    if (playlist != null && null != cacheService) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (null != audioItem) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                // Groups 14 and 15 act the same: the row is played through playTrack.
                case 14:
                    playTrack(trackIndex);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(trackIndex);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause applies only when the row is the current track of the service's playlist;
                // any other row is ignored.
                case 16:
                    if (null != audioService && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Stop has the same guard as pause: only the service's current track on this
                // playlist.
                case 17:
                    if (null != audioService && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Rewinds a track. The current track is seeked to 0 and its cached progress reset.
                // For any other row only the cached progress is reset, which needs the cache
                // service. The list is redrawn only when something was reset.
                case 18:
                    if (null != audioService && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (null != cacheService)
                                cacheService.setProgress(playlist.urlAt(trackIndex), 0);
                            handled = true;
                        } else if (null != cacheService) {
                            cacheService.setProgress(playlist.urlAt(trackIndex), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached file, through the bound service when there is one, or through
                // a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (null != audioItem) {
                            if (null != cacheService)
                                cacheService.deleteCache(audioItem.url);
                            else {
                                Intent svcIntent = new Intent("com.mivorio.dev706301.app778554.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.mivorio.dev706301.app778554.extra.FROM_URI", audioItem.url);
                                startService(svcIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Requests storage permission, then sets the selected track as the given sound type.
     */
    private void requestStoragePermission(final int type, final int track)
    {
        // Stored first because the permission result returns only the request code. The request
        // code is the type (1 to 3), which maps back to the sound kind.
        pendingRequestType = type;
        pendingRequestTrack = track;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a dialog asks first. OK sends the real request with
            // pendingRequestType as its code, and Cancel or back clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio297082.this, new
                                        String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        } else {
            // Permission already granted: the sound is set at once and the pending pair cleared. A
            // type outside 1 to 3 sets nothing.
            switch (type) {
                case 1:
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Shows a dialog to confirm a request.
     *
     * @param message  Message to show in dialog
     * @param listener Click listener for buttons
     * @param cancelListener Listener called when the dialog is cancelled
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves both buttons and tells them apart by the which argument.
        // Dismissing by back or by touching outside goes only to cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 come from requestStoragePermission. An empty grantResults, which
     * happens when the request was interrupted, sets nothing. The pending pair is cleared for
     * every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Asks before sending the user to the system write-settings page for this package. OK launches
     * the page with request code 50, and onActivityResult resumes the chain; Cancel or back clears
     * the pending pair.
     */
    private void requestWriteSettings(int type, int track)
    {
        pendingRequestType = type;
        pendingRequestTrack = track;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev706301.app778554"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private boolean canWriteSettings()
    {
        // Before API 23 (M) no runtime check exists, so writing is treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Completes a lookup. The pending fields are cleared at once, and the UI work is posted to the
     * handler so it runs on the thread that created the activity.
     */
    void onMetadataLoaded(final AudioItem item, final DownloadResult info)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog rather than dismissing it, so the next
                    // showDialog(3) creates and prepares a new one.
                    removeDialog(3);
                    // A result that is null or the empty() instance, compared by reference, gives
                    // title-only info. Otherwise the title gets the stream description after a
                    // blank line, and the status block lists online state, listeners, peak,
                    // maximum and bitrate, one per line.
                    if (info != null && info != DownloadResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (info.getDescription().length() > 0)
                            trackInfoTitle = item.title + newline + newline + info.getDescription();
                        else
                            trackInfoTitle = item.title;
                        trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Live-stream results carry no tag fields, so these sections stay hidden in
                    // the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    // With trackInfoShowing set, onPrepareDialog fills dialog 2 from the fields
                    // above.
                    showDialog(2);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /** A tag lookup has ended: no task or item is pending any more. */
    void resetTrackInfo()
    {
        pendingTask = null;
        pendingItem = null;
    }

    /** The track-info fields are filled: the info dialog opens scrolled to the top. */
    void applyTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    private boolean isNewBadHtml(String url)
    {
        // A null URL gives false, so a live item with no URL shows empty info without a download.
        // A URL equal to lastBadHtml also gives false.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code that requestWriteSettings uses. resultCode is not consulted; the
        // permission is checked again. With access now granted and a pending pair, the chain goes
        // on to the storage permission; without access the pair is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestTrack != -1)
                    requestStoragePermission(pendingRequestType, pendingRequestTrack);
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony. A missing TelephonyManager is treated as
     * telephony being present.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            return false;
        return true;
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and
     * telephony for a ringtone. Each failure shows its own toast and stops. On success
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type, and its
     * result broadcast reaches SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int type)
    {
        if (isStorageMounted()) {
            if (null != playlist) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (null != audioItem) {
                    if (audioItem.streamType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev706301.app778554.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev706301.app778554.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev706301.app778554.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException, and setAsSound's callers in this class pass only these three.
     */
    private String soundTypeName(int type)
    {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; for example a read-only mount returns false.
        if (Environment.MEDIA_MOUNTED.equals(state))
            return true;
        return false;
    }

    /**
     * Builds "title (artist, album, year)" with the empty parts left out, adds the URL when the
     * item shows it, and wraps the result in listening_to. For example, title "T", artist "A", no
     * album, year "Y" gives "T (A, Y)". Without a title only the URL is used, and a null item
     * gives listening_to with an empty string.
     */
    private String describeTrack(AudioItem audioItem)
    {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (null != title && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = null != artist && artist.length() > 0;
                boolean hasAlbum = null != album && album.length() > 0;
                boolean hasYear = null != year && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    description = title + " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                } else
                    description = title;

                if (audioItem.showsUrl())
                    description += (description.length() > 0 ? " " : "") + audioItem.url;
            } else {
                String url = audioItem.url;
                if (null != url && url.length() > 0)
                    description = audioItem.url;
            }
        }
        // The listening_to wrapper is applied even to an empty description.
        return getString(R.string.listening_to, description);
    }

    /**
     * Play, pause and stop go to the service. Prev and next go to the service only when it plays
     * this list, and otherwise only move the local cursor. Shuffle toggles between its two modes,
     * and repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets the local list before the play intent. TRACK_INDEX is the
                    // local current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev706301.app778554.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.mivorio.dev706301.app778554.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else if (id == R.id.prev) {
                if (isCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // The service is not playing this list, so only the local selection moves and
                    // the list is redrawn to show it.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * serviceBound is set in onServiceConnected and cleared on disconnect or in onStop.
     * serviceBinding stays true from the first bindService until onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set on connect. onServiceDisconnected keeps the reference and clears only serviceBound;
     * onDestroy sets it to null.
     */
    private AudioService audioService;
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Connects the activity to the playback service. After the UI redraw, the local and
        // service lists are reconciled: a non-empty service list that matches the local one
        // replaces it, so both sides share one object, while an empty or missing service list is
        // replaced by the local one. Auto-play then runs whatever the service state.
        @Override
        public void onServiceConnected(ComponentName className, IBinder b) {
            // The service is taken from the binder's serviceReference, so this cast works only
            // with a ServiceBinder from the same process.
            audioService = (AudioService)((ServiceBinder)b).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            // A service already paused on this list makes the time blink, as a STATE_CHANGED
            // Paused broadcast would.
            if (null != audioService && isCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlink();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                if (serviceList != null && serviceList.size() != 0) {
                    // Adopt the service's list when it matches ours.
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Unlike refreshList, this plays the pending index without checking whether the
                // service is idle or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are set last, after the playlist and service modes are settled.
            updateModeIcons();
        }

        // Only the bound flag changes; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect, the cache file is chosen and the old one merged in before reconciliation
        // starts, so the task reads the merged records.
        @Override
        public void onServiceConnected(ComponentName className, IBinder b) {
            cacheService = (AudioCacheService)((ServiceBinder)b).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio297082_cache.dat");
            // With the cache chosen, its records are checked against the files and the player.
            updateCacheTask = new UpdateCacheTask();
            updateCacheTask.activity = Audio297082.this;
            updateCacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService keeps its reference; only the flag and the session are cleared.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Each tick swaps currentTimeView between visible and invisible. Nothing happens while the
     * view is unknown. startBlink runs it on pause, and stopBlink ends it with the view forced
     * visible.
     */
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            // Blink the current time display.
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * -1 means no auto-play is pending; otherwise it is the row index to play.
     */
    private int autoPlayTrack = -1;
    /**
     * Both are -1 when no sound request is pending; type 1, 2 or 3 selects ringtone, notification
     * or alarm.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;

    private int rotation = -1;

    private boolean blinkOn = false;

    boolean trackInfoShowing;

    private View trackInfoView;

    /**
     * Created without a Looper argument on the thread that builds the activity, so posted
     * runnables run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Reconciles each playlist row's cache record with the files on disk and with the player, on a
     * background thread that reads the activity's fields directly. It returns Boolean true when it
     * changed any record, so the list is redrawn only then.
     */
    final class UpdateCacheTask extends AsyncTask {
        /**
         * Must be set before execute(); onServiceConnected does this.
         */
        Audio297082 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean something_changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // With verification off, no keep flag survives, and DOWNLOADED records are reset
                // to NONE.
                boolean verify = CachePrefs.isCacheEnabled();
                boolean queueEnabled = CachePrefs.isQueueEnabled();
                if (null != activity.audioService) {
                    boolean playlistMatches = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item makes isCurrent false
                    // for every row.
                    AudioItem currentItem = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = AudioItem.isSameTrack(item, currentItem);
                            // Check if the current status is valid.
                            if (activity.cacheService.isDownloaded(url)) {
                                // The record is fetched only after isDownloaded succeeds for the
                                // URL.
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A kept entry survives only when verification is on and its file
                                // still exists. With caching off, every keep flag is cleared.
                                if (cacheItem.keep) {
                                    if (!(verify && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setKeepFlag(url, false);
                                        something_changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A plain DOWNLOADED record with its file present becomes
                                    // kept; with the file missing or verification off, it is reset
                                    // to NONE. Either way this counts as a change.
                                    if (verify && activity.cachedFileExists(cacheItem.fileName))
                                        activity.cacheService.setKeepFlag(url, true);
                                    else
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    something_changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With queueing on, a queued remote, non-live item is
                                // handed to download again.
                                if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.streamType.isLive())
                                        activity.cacheService.download(item.url);
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistMatches || !isCurrent)) {
                                    // For example, a record still marked PLAYING for a row that is
                                    // no longer the service's current track becomes STOPPED.
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    something_changed = true;
                                }
                            }

                            // Reflect the service's playback state on the current track.
                            if (playlistMatches && isCurrent) {
                                // The current track's record follows the service: STREAMING or
                                // PLAYING while it plays, PAUSED while it is paused.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                } else {
                                    // Neither playing nor paused, for example stopped: the record
                                    // is left as it is and no change is counted.
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                something_changed = true;
                            }
                        }
                    }
                } else {
                    // No service is bound: only keep flags and DOWNLOADED records are reconciled,
                    // and play states are left alone.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.keep) {
                                    // A kept record whose file still exists needs no change, and
                                    // the loop moves on without flagging one.
                                    if (verify && activity.cachedFileExists(cacheItem.fileName))
                                        continue;
                                    activity.cacheService.setKeepFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (verify && activity.cachedFileExists(cacheItem.fileName))
                                        activity.cacheService.setKeepFlag(url, true);
                                    else
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                something_changed = true;
                            }
                        }
                    }
                }
            }
            return something_changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean returned by doInBackground comes back here on the main thread.
            Boolean changed = (Boolean)result;
            // A cancelled task redraws nothing, even if it changed records before it was stopped.
            if (!this.isCancelled()) {
                // Only refresh if we know something changed.
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private UpdateCacheTask updateCacheTask;
    private boolean playlistExpandable;

    /**
     * Replaced by the manager's list on PLAYLIST_LOADED or PLAYLIST_EXPANDED, and by the service's
     * own list in onServiceConnected when the two match.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheSession;

    /**
     * onStop sets this to null. progressUpdater then stops rescheduling, and updatePlaybackUi
     * looks the view up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Puts the progress view into the refresh item, or, before the menu exists, only sets
     * refreshPending so onCreateOptionsMenu can apply it.
     */
    private void startRefreshAnimation()
    {
        if (null != refreshItem) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);

            refreshPending = false;
        } else
            refreshPending = true;
    }

    /**
     * Also clears a spinner request that was not yet applied, so a later menu creation does not
     * start one.
     */
    private void stopRefreshAnimation()
    {
        if (null != refreshItem)
            MenuItemCompat.setActionView(refreshItem, null);

        refreshPending = false;
    }

    /**
     * Draws the seek bar, times, title and buttons from the service. Everything is enabled only
     * when the service plays this list; otherwise the idle state is shown and the list redrawn.
     * The seek bar is looked up again on each call, since onStop clears it.
     */
    void updatePlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != seekBar) {
            if (null != audioService && isCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is known yet, or when the
                    // status is unset or no_track, so text set by NOW_PLAYING_TEXT_CHANGED is
                    // kept.
                    if (null == titleView || null == statusText || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getTitle());
                    int position = audioService.getPosition();
                    // A position or duration of -1 is shown as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the one-second progressUpdater loop, which keeps rescheduling itself
                    // while the service plays.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this list. The current-time label
                        // follows the drag even when no seek is sent.
                        if (fromUser) {
                            if (null != audioService) {
                                if (isCurrentPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the saved list from Audio297082_playlist.json under the given age
     * limit in ms. It answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev706301.app778554.Audio297082.PlaylistManager.action.LOAD", null, this, Audio297082_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.FILENAME", "Audio297082_playlist.json");
        intent.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The list is published through the static setter before the SAVE intent starts. The
     * PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev706301.app778554.Audio297082.PlaylistManager.action.SAVE", null, this, Audio297082_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.FILENAME", "Audio297082_playlist.json");
        Audio297082_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayButtons(boolean playing) {
        // The pause button shows only while the service plays this list. For example, playback of
        // another list leaves the play button visible.
        boolean isPlaying = playing && isCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * One toast is reused, so quick repeated taps replace its text instead of queueing several
     * toasts.
     */
    private Toast toast = null;

    private void showToast(String message) {
        if (null != message && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SEQUENTIAL and any other mode reset the drawable and use secondaryColor. SHUFFLE keeps the
     * current drawable and uses primaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode newMode)
    {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != view) {
            switch (newMode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat drawable.
     * Active modes are tinted primaryColor and OFF secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode newMode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != view) {
            switch (newMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Reads the modes through the getters, so the saved preferences decide which icons are shown.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Looks the view up on first use and keeps it; nothing is shown when the layout has no such
     * view.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * statusText is updated even when no title view exists, so the text is still saved and can be
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    private void startBlink() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Runs only once currentTimeView is known. It forces the view visible, so a blink stopped
     * during its off phase cannot leave the time hidden.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean cachedFileExists(String fileName)
    {
        // False for a null or empty name or an unbound cache; otherwise checks that the file
        // exists under the cache path.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(), fileName).exists();
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Keeps the service's track selected when its list is replaced. When the service list is
        // not sameAs the local one, the new list must match it, or the method returns without
        // handing anything over. The index is then carried across.
        if (audioService != null && newPlaylist != null) {
            Playlist lastPlaylist = audioService.getPlaylist();
            if (lastPlaylist != null) {
                // Called right before the sameAs check.
                Playlist.prepareComparison();
                // At both call sites the playlist field has just been set to newPlaylist, so this
                // compares the service's list with the new one.
                if (!lastPlaylist.sameAs(playlist)) {
                    if (!lastPlaylist.matches(newPlaylist))
                        return;
                    int newIndex = lastPlaylist.currentIndex();
                    // The service list's own index is kept when it still points at the service's
                    // current item. Otherwise the item is searched for in the new list, first with
                    // indexOf, then by URL. For example, a playing item that moved from row 4 to
                    // row 2 becomes index 2.
                    if (newIndex == -1 || !AudioItem.isSameTrack(lastPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1)
                                newIndex = newPlaylist.indexOfUrl(currentItem.url);
                        } else
                            newIndex = -1;
                    }
                    // When no valid index was found, the new list keeps its own current index.
                    if (newPlaylist.isValidIndex(newIndex))
                        newPlaylist.setCurrentIndex(newIndex);
                }
                // Copies the service's playback state into the new list whenever the service had a
                // list, whichever branch above ran.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Refreshes the seek bar and time once a second while the service plays. It stops once
     * playback ends or seekBar is null, which happens after onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            int position;
            if (seekBar != null) {
                position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    // A position of -1 is passed straight to setProgress, which clamps it into the
                    // bar's range, and the label shows "0:00".
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Defaults to STREAM until onStart reads the preference.
     */
    private StreamType playerType = StreamType.STREAM;

    /**
     * Builds the two managed dialogs once per id; onPrepareDialog fills them each time they are
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        View view;

        switch (id) {
            case 2: // Track info
                view = LayoutInflater.from(Audio297082.this).inflate(R.layout.audio_track_info, null);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and its scroll position.
                trackInfoView = view;
                return new AlertDialog.Builder(Audio297082.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(view)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear trackInfoShowing, so the closed dialog's
                            // scroll position is no longer saved.
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
            case 3: // Getting track info dialog
                ProgressDialog dialog = new ProgressDialog(Audio297082.this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog. Nothing is done when
                // no task is running.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Case 2 copies the track-info fields into the dialog. Case 3 starts the lookup for
     * pendingItem: a download for live streams, an asset read for asset items, and a file read
     * otherwise. Each task reports back through a listener tied to this activity.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        View view;
        View heading;
        View line;
        TextView contentView;

        switch (id) {
            case 2: // Track info
                // The fields are written only while trackInfoShowing is set and the view exists.
                // Each optional section is hidden completely, with heading and divider, when its
                // text is empty.
                if (trackInfoShowing && trackInfoView != null) {
                    view = trackInfoView;
                    contentView = (TextView) view.findViewById(R.id.title_text);
                    if (contentView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            contentView.setText(trackInfoTitle);
                        else
                            contentView.setText(getString(R.string.track_has_no_title));
                    }

                    heading = view.findViewById(R.id.artist_heading);
                    line = view.findViewById(R.id.artist_line);
                    contentView = (TextView) view.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (null != heading)
                            heading.setVisibility(View.VISIBLE);
                        if (null != line)
                            line.setVisibility(View.VISIBLE);
                        if (null != contentView) {
                            contentView.setText(trackInfoArtist);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading)
                            heading.setVisibility(View.GONE);
                        if (null != line)
                            line.setVisibility(View.GONE);
                        if (null != contentView)
                            contentView.setVisibility(View.GONE);
                    }

                    heading = view.findViewById(R.id.album_heading);
                    line = view.findViewById(R.id.album_line);
                    contentView = (TextView) view.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (null != heading)
                            heading.setVisibility(View.VISIBLE);
                        if (null != line)
                            line.setVisibility(View.VISIBLE);
                        if (null != contentView) {
                            contentView.setText(trackInfoAlbum);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading)
                            heading.setVisibility(View.GONE);
                        if (null != line)
                            line.setVisibility(View.GONE);
                        if (null != contentView)
                            contentView.setVisibility(View.GONE);
                    }

                    heading = view.findViewById(R.id.year_heading);
                    line = view.findViewById(R.id.year_line);
                    contentView = (TextView) view.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (null != heading)
                            heading.setVisibility(View.VISIBLE);
                        if (null != line)
                            line.setVisibility(View.VISIBLE);
                        if (null != contentView) {
                            contentView.setText(trackInfoYear);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading)
                            heading.setVisibility(View.GONE);
                        if (null != line)
                            line.setVisibility(View.GONE);
                        if (null != contentView)
                            contentView.setVisibility(View.GONE);
                    }

                    heading = view.findViewById(R.id.shoutcast_heading);
                    line = view.findViewById(R.id.shoutcast_line);
                    contentView = (TextView) view.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (null != heading)
                            heading.setVisibility(View.VISIBLE);
                        if (null != line)
                            line.setVisibility(View.VISIBLE);
                        if (null != contentView) {
                            contentView.setText(trackInfoShoutcast);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading)
                            heading.setVisibility(View.GONE);
                        if (null != line)
                            line.setVisibility(View.GONE);
                        if (null != contentView)
                            contentView.setVisibility(View.GONE);
                    }

                    heading = view.findViewById(R.id.description_heading);
                    line = view.findViewById(R.id.description_line);
                    contentView = (TextView) view.findViewById(R.id.description_text);
                    // The description section is the only place where the saved scroll offset is
                    // applied, so without a description the scroll position is not restored.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (null != heading)
                            heading.setVisibility(View.VISIBLE);
                        if (null != line)
                            line.setVisibility(View.VISIBLE);
                        if (null != contentView) {
                            contentView.setText(trackInfoDescription);
                            contentView.setVisibility(View.VISIBLE);
                            // Posted so the scroll runs after layout, when the content height is
                            // known.
                            final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (null != heading)
                            heading.setVisibility(View.GONE);
                        if (null != line)
                            line.setVisibility(View.GONE);
                        if (null != contentView)
                            contentView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3: // Getting track info dialog
                // Without a pending item, only the unable-to-get-info toast is posted.
                if (pendingItem != null) {
                    AudioItem item = pendingItem;
                    if (item.streamType.isLive()) {
                        // A live URL equal to lastBadHtml skips the download and shows empty info
                        // at once through onMetadataLoaded.
                        if (isNewBadHtml(item.url)) {
                            Audio297082DownloadListener callback = new Audio297082DownloadListener(this, item);
                            Downloader downloader = new Downloader(callback);
                            pendingTask = downloader;
                            downloader.execute(new String[]{item.url});
                        } else {
                            onMetadataLoaded(item, DownloadResult.empty());
                        }
                    } else {
                        Audio297082TrackInfoListener callback = new Audio297082TrackInfoListener(this, item);
                        // Assets are opened as file descriptors under the playlist folder. For
                        // example, folder "sounds" and url "a.mp3" give "sounds/a.mp3"; a null or
                        // empty folder uses the url alone.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            pendingTask = assetTask;
                            try {
                                String url = item.url;
                                // Only the asset path reads playlist here; after a rotation it
                                // may still be loading, and then there is no folder.
                                String folder = playlist != null ? playlist.folder : null;
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the pending state is cleared
                                // and the info is shown without the lookup.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null)
                                    handler.post(new Audio297082ShowTrackInfoRunnable(this, item));
                            }
                        } else {
                            FileMetadataTask fileTask = new FileMetadataTask(callback);
                            pendingTask = fileTask;
                            fileTask.execute(new String[]{item.url});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Audio297082UnableToastRunnable(this));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies playback broadcasts to the controls. Every broadcast is ignored while the service
     * plays another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore messages while the service plays another playlist.
            if (!isCurrentPlaylist())
                return;

            if ("com.mivorio.dev706301.app778554.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev706301.app778554.extra.STATE");
                intent.getIntExtra("com.mivorio.dev706301.app778554.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for a missing
                // or unknown name.
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    // Paused shows the play button and starts the time blink.
                    case Paused:
                        Audio297082.this.updatePlayButtons(false);
                        startBlink();
                        break;
                    // Playing redraws everything first, then shows pause and stops the blink.
                    case Playing:
                        updatePlaybackUi();
                        Audio297082.this.updatePlayButtons(true);
                        stopBlink();
                        break;
                    // Preparing shows the new title and the pause button, and resets the time to
                    // "0:00" before the position is known.
                    case Preparing:
                        if (null != audioService)
                            setTrackTitle(audioService.getTitle());
                        Audio297082.this.updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar and time. The title is cleared to "" unless it
                    // already reads no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        Audio297082.this.updatePlayButtons(false);
                        stopBlink();
                        if (null != statusText && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change, whatever the state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev706301.app778554.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra moves the bar to 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev706301.app778554.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev706301.app778554.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev706301.app778554.extra.NOW_PLAYING_TEXT");
                if (null != nowPlayingText && nowPlayingText.length() != 0) {
                    // While the service is stopped, a real title already shown is replaced by ""
                    // instead of the new text.
                    if (null != audioService && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (null != statusText && !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else
                    // If length is 0, there isn't anything going on, so "No Track"
                    setTrackTitle(getString(R.string.no_track));
            } else if ("com.mivorio.dev706301.app778554.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev706301.app778554.broadcast.ERROR".equals(action)) {
                // The error text takes the place of the title; a null message changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev706301.app778554.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    private AudioServiceReceiver audioReceiver;

    /**
     * Each flag controls one context-menu entry or the toolbar share action. Nothing in this class
     * changes them after construction.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Reports the result of SetRingtoneService with a toast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A missing type extra is taken as TYPE_RINGTONE, so soundTypeName always gets a value
            // it accepts.
            int type = intent.getIntExtra("com.mivorio.dev706301.app778554.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            if ("com.mivorio.dev706301.app778554.SetRingtoneService.RINGTONE_SET".equals(action)) {
                showToast(getString(R.string.sound_set, soundTypeName(type)));
            } else if ("com.mivorio.dev706301.app778554.SetRingtoneService.ERROR".equals(action)) {
                showToast(getString(R.string.unable_to_set_sound, soundTypeName(type), intent.getStringExtra("com.mivorio.dev706301.app778554.SetRingtoneService.ERROR_MESSAGE")));
            }
        }
    }

    /**
     * Applies the playlist manager's replies. A loaded or expanded list replaces the local one,
     * keeps the user's modes, and is handed to the service when appropriate; a failed load turns
     * into an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev706301.app778554.Audio297082.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local list is replaced. It is true when the service has no
                // list, or when its list matches the old local one, so a service that was playing
                // something else keeps its list.
                boolean serviceMatched = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The modes are read before the swap, so the user's saved choices override those
                // of the loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio297082_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // The newly loaded list is written straight back through the manager.
                    savePlaylist();
                    if (serviceMatched) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev706301.app778554.Audio297082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list is available, the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev706301.app778554.Audio297082.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded list, but without the save and the UI redraw. The
                // spinner stops even when the manager had no list.
                boolean matched = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio297082_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (matched) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev706301.app778554.Audio297082.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev706301.app778554.Audio297082.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.STATUS");
                if (null != status) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // has an effect, which is to stop the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private Audio297082.SetRingtoneReceiver ringtoneReceiver;
    private Audio297082.PlaylistManagerReceiver playlistReceiver;

    /**
     * Ignores every broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
