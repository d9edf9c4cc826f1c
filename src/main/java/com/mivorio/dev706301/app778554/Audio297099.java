/*
 * Lists a playlist in a RecyclerView and offers each row's track info through the row's context
 * menu. onCreate registers a local receiver for the playlist manager's broadcasts, then asks the
 * manager to LOAD the saved JSON file. A NOT_LOADED answer leads to expandPlaylist; any other
 * answer puts the manager's current playlist into the adapter. Choosing the menu entry stores the
 * row's item in pendingItem and shows dialog 3, whose onPrepareDialog starts the lookup that fits
 * the item. A result ends, as in handleDownloadResult, by filling the info fields, setting
 * trackInfoReady and showing dialog 2, whose onPrepareDialog copies the fields into its views.
 */
package com.mivorio.dev706301.app778554;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * The Audio297099 track list: its playlist comes from Audio297099_PlaylistManager, and a row's
 * context menu shows the track's info (dialog 3 while it is read, then dialog 2).
 */
public class Audio297099 extends MivorioActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Created with the activity on the main thread, so posted helpers run there, after
     * onPrepareDialog has returned rather than inside it.
     */
    private final Handler handler = new Handler();
    private PlaylistAdapter adapter;
    private Playlist playlist;

    AudioItem pendingItem;
    /**
     * Kept so that onDestroy can cancel a lookup still running; resetTrackInfo clears it once a
     * result is handled.
     */
    MetadataTask pendingTask;
    /** The url of a live stream whose status page could not be read; it is not asked again. */
    String downloadError;

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    /** The stream server's status, one entry a line. */
    String infoComment;
    String infoDescription;
    /** Set once the info fields are complete; dialog 2 is filled only then. */
    boolean trackInfoReady;
    /**
     * Inflated by onCreateDialog(2) and null until dialog 2 is first created, hence the null check
     * in applyTrackInfo.
     */
    private View trackInfoView;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // No fresh saved list: the manager builds one from the track arrays and saves it.
            if ("com.mivorio.dev706301.app778554.Audio297099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intent.getAction()))
                expandPlaylist();
            else {
                // Any other action, LOADED or EXPANDED, means the manager holds a ready playlist,
                // which becomes this screen's list and the adapter's.
                playlist = Audio297099_PlaylistManager.getCurrentPlaylist();
                adapter.setPlaylist(playlist);
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio297099_activity_title);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio297082);
        recyclerView.setAdapter(adapter);

        // The receiver is registered before the LOAD request is started, so the manager's answer
        // cannot arrive while nothing is listening.
        IntentFilter filter = new IntentFilter("com.mivorio.dev706301.app778554.Audio297099.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.mivorio.dev706301.app778554.Audio297099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.mivorio.dev706301.app778554.Audio297099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // The saved list is used for 24 hours (86,400,000 ms); an older one is expanded again.
        Intent intent = new Intent("com.mivorio.dev706301.app778554.Audio297099.PlaylistManager.action.LOAD", null, this, Audio297099_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.FILENAME", "Audio297099_playlist.json");
        intent.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        startService(intent);
    }

    private void expandPlaylist() {
        // A playlist built from only this path and this class's name as id is registered with the
        // manager before EXPAND is sent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio297099/playlist_2";
        builder.id = getClass().getName();
        Audio297099_PlaylistManager.setCurrentPlaylist(builder.build());

        Intent intent = new Intent("com.mivorio.dev706301.app778554.Audio297099.PlaylistManager.action.EXPAND", null, this, Audio297099_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.FILES_RES_ID", R.array.Audio297099_track_files);
        intent.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio297099_track_titles);
        intent.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio297099_track_descriptions);
        intent.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio297099_track_types);
        // Same file name as the LOAD request, so once the expanded list is saved, the next LOAD
        // finds it.
        intent.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.FILENAME", "Audio297099_playlist.json");
        intent.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    @Override
    public void onStop() {
        super.onStop();
        // While the manager expands, it saves the new list itself.
        if (!Audio297099_PlaylistManager.isSavingOrExpanding(this)) {
            Intent intent = new Intent("com.mivorio.dev706301.app778554.Audio297099.PlaylistManager.action.SAVE", null, this, Audio297099_PlaylistManager.class);
            intent.putExtra("com.mivorio.dev706301.app778554.PlaylistManager.extra.FILENAME", "Audio297099_playlist.json");
            // The manager saves whichever list is registered with it.
            Audio297099_PlaylistManager.setCurrentPlaylist(playlist);
            startService(intent);
        }
    }

    @Override
    public void onDestroy() {
        // A lookup still running would open its dialog on a screen that is gone.
        if (pendingTask != null)
            pendingTask.cancel(true);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /** Rows play nothing here: this screen has no player. */
    @Override
    public final void onItemClick(int position) {
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        menu.setHeaderTitle(playlist.getItem(position).title);
        // The row position becomes the menu item's id so that onContextItemSelected can find the
        // item again; group 6 marks the entry as this screen's.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != 6)
            return super.onContextItemSelected(item);
        // Dialog 3 is the progress dialog; its onPrepareDialog starts the lookup for pendingItem.
        pendingItem = playlist.getItem(item.getItemId());
        showDialog(3);
        return true;
    }

    /** A live stream's status has been read, or is empty: dialog 2 shows it. */
    void handleDownloadResult(AudioItem item, DownloadResult result) {
        // Dialog 3 is removed, not just dismissed, so the progress dialog is built anew for the
        // next lookup.
        removeDialog(3);
        resetTrackInfo();
        // With a description of, say, "Live", the title becomes the item's title, a blank line,
        // then "Live"; an empty description leaves the plain title.
        infoTitle = result.getDescription().length() > 0 ? item.title + "\n\n" + result.getDescription() : item.title;
        // Concatenation binds tighter than ?:, so all five status lines together form the
        // non-empty branch; only the shared empty result, compared by reference, gives an empty
        // comment.
        infoComment = result == DownloadResult.empty() ? "" : getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + "\n" + getString(R.string.metadata_current_listeners, result.currentListeners, result.totalListeners)
                + "\n" + getString(R.string.metadata_peak_listeners, result.peakListeners)
                + "\n" + getString(R.string.metadata_max_listeners, result.maxListeners)
                + "\n" + getString(R.string.metadata_bitrate, result.bitrate);
        // Blanked here, so showInfoRow hides the artist, album and year rows for a stream.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
        applyTrackInfo();
        // Must stay before showDialog(2), because that call runs onPrepareDialog, which reads this
        // flag.
        trackInfoReady = true;
        showDialog(2);
    }

    /** A lookup has ended: no task or item is pending any more. */
    void resetTrackInfo() {
        // Clearing the task keeps onDestroy from cancelling a lookup that has already finished.
        // Clearing the item means that a later preparation of dialog 3 without a new selection
        // posts the toast.
        pendingTask = null;
        pendingItem = null;
    }

    /** The info fields are filled: dialog 2 opens scrolled to the top. */
    void applyTrackInfo() {
        if (trackInfoView != null)
            trackInfoView.scrollTo(0, 0);
    }

    /** The screen's controls are its rows. */
    void updateControls() {
        adapter.notifyDataSetChanged();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once and reused until removed; the info view is kept in a
        // field so that onPrepareDialog and applyTrackInfo can reach it.
        if (id == 2) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            // Indeterminate, so it shows only that work is under way, with no progress value.
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is left untouched until trackInfoReady is set. The title row is always shown,
        // with a placeholder text when the title is empty.
        if (id == 2 && trackInfoReady) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
            showInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
            showInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
            showInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, infoYear);
            showInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoComment);
            showInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, infoDescription);
        } else if (id == 3) {
            // The lookup fits the item: the server's status for a live stream, the tags of an
            // asset (folder/url) or of a file or url. Its helper shows dialog 2, or the toast
            // when there is no item.
            AudioItem item = pendingItem;
            if (item == null) {
                handler.post(new Audio297099UnableToastRunnable(this));
            } else if (item.streamType.isLive() && item.url.equals(downloadError)) {
                handler.post(new Audio297099ShowTrackInfoRunnable(this, item));
            } else if (item.streamType.isLive()) {
                Downloader downloader = new Downloader(new Audio297099DownloadListener(this, item));
                pendingTask = downloader;
                downloader.execute(item.url);
            } else if (item.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(new Audio297099TrackInfoListener(this, item));
                // openFd is evaluated before execute, so if it throws, the task never starts,
                // pendingTask keeps its old value and the fallback is posted instead.
                try {
                    // The asset path is the playlist's folder, a slash, then the item's url; for
                    // folder "f" and url "a.mp3" that is "f/a.mp3".
                    assetTask.execute(getAssets().openFd(playlist.folder + "/" + item.url));
                    pendingTask = assetTask;
                } catch (IOException e) {
                    handler.post(new Audio297099ShowTrackInfoRunnable(this, item));
                }
            } else {
                // Anything neither live nor an asset is handed to FileMetadataTask by its url.
                FileMetadataTask fileTask = new FileMetadataTask(new Audio297099TrackInfoListener(this, item));
                pendingTask = fileTask;
                fileTask.execute(item.url);
            }
        }
    }

    /** Shows a row of dialog 2 (heading, line and text) with its value, or hides it when empty. */
    private void showInfoRow(int heading, int line, int text, String value) {
        // Null and empty both count as empty: for "" the heading, line and text all become GONE.
        // The text is still set, so no older value stays in the hidden view.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(heading).setVisibility(visibility);
        trackInfoView.findViewById(line).setVisibility(visibility);
        ((TextView) trackInfoView.findViewById(text)).setText(value);
        trackInfoView.findViewById(text).setVisibility(visibility);
    }
}
