/*
 * Owns at most one MediaPlayer at a time and walks the held Playlist with it. Commands arrive
 * through onStartCommand. play() builds a player and prepares it asynchronously, and onPrepared,
 * onCompletion and onError move it on. Every change goes through setState, which copies the state
 * into the playlist, broadcasts it and runs a once-a-second position broadcast while Playing. A
 * static instance lets playlist managers hand over loaded playlists through onPlaylistLoaded,
 * which also completes a PLAY that had to wait for its playlist. The handler and the posted
 * runnables use the main looper.
 */
package com.mivorio.dev706301.app778554;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. Screens bind to it, hand it their playlist and
 * drive it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it reports by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev706301.app778554.";
    private static final long POSITION_INTERVAL = 1000L;
    /**
     * Set in onCreate and read by onPlaylistLoaded; it is null while no service exists.
     */
    private static AudioService instance;

    /** The track PLAY starts when its intent names none. */
    public int startIndex;
    /**
     * autoPlay and autoPlayId mark a PLAY that is waiting for the playlist with that id;
     * onPlaylistLoaded consumes them.
     */
    private boolean autoPlay;
    private String autoPlayId;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Broadcasts the position and then reposts itself; it stops rescheduling on its own once the
     * state is anything but Playing.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", getPosition()));
                handler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        release();
        // Cleared only if it still points to this service, so a newer instance that was already
        // created keeps its slot.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // -1 means no track was named; the later branches treat it as the current track or
            // fall back to startIndex.
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            // Loading is requested when a load intent came and either no playlist is held or the
            // held playlist's id differs; TextUtils.equals treats two nulls as equal.
            if (loadIntent != null && (playlist == null || !android.text.TextUtils.equals(playlistId, playlist.id))) {
                // The track's playlist isn't here yet: its manager loads it, then it plays.
                autoPlay = true;
                autoPlayId = playlistId;
                startIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The load cannot happen, so the pending autoplay is dropped and nothing
                    // plays.
                    autoPlay = false;
                }
            } else if (state == PlaybackState.Paused && (index == -1 || playlist.isCurrent(index))) {
                player.start();
                setState(PlaybackState.Playing);
            } else if (playlist != null) {
                // An invalid index, -1 included, plays startIndex instead.
                play(playlist.isValidIndex(index) ? index : startIndex);
            }
        } else if (getPauseAction().equals(action)) {
            // PAUSE during Preparing is ignored, so the track still starts once it is prepared.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // When next() returns false, this service changes nothing.
            if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL))
                play(playlist.currentIndex());
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous())
                play(playlist.currentIndex());
        }
        // START_NOT_STICKY: after its process is killed, the system does not restart the service
        // until a new command arrives.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    /** A playlist manager loaded a playlist: it replaces this one when it is the same list. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main looper, and instance is read when the runnable runs rather than when
        // it is posted.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service == null || loaded == null)
                    return;
                // A waiting PLAY for this id wins: the list is adopted and startIndex is played,
                // or track 0 if startIndex is -1 or out of range.
                if (service.autoPlay && loaded.id != null && loaded.id.equals(service.autoPlayId)) {
                    service.autoPlay = false;
                    service.playlist = loaded;
                    service.play(loaded.isValidIndex(service.startIndex) ? service.startIndex : 0);
                } else if (loaded.matches(service.playlist)) {
                    if (service.currentItem != null)
                        loaded.setCurrentIndex(loaded.indexOfUrl(service.currentItem.url));
                    service.playlist = loaded;
                }
            }
        });
    }

    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private void play(int index) {
        // Releases any previous player first, so at most one exists; an index with no item returns
        // after that release.
        release();
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset names are relative to the playlist's folder: folder "music" and url
                // "a.mp3" open "music/a.mp3", and a null or empty folder opens "a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(folder != null && !folder.isEmpty() ? folder + "/" + item.url : item.url);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.url);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getTitle()));
        setState(PlaybackState.Preparing);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // AUTOMATIC tells the playlist the track ended on its own; with no next track the service
        // stops and clears its current item.
        if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC))
            play(playlist.currentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would advance the playlist.
        return true;
    }

    private void fail() {
        // The message is built before stop(), because stop() clears currentItem and getTitle()
        // would then return an empty string.
        String message = getString(R.string.unable_to_play_track, getTitle());
        stop();
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void stop() {
        release();
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    private void release() {
        // The position updater is cancelled along with the player, so no position broadcast
        // follows a release.
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        // Every change is broadcast with the state's enum name, for example "Paused".
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name()).putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
        // Cancelling and then reposting keeps exactly one position loop running, and only in
        // Playing.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing)
            handler.post(positionUpdater);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isIdle() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /** Playing from a web server. */
    public boolean isStreaming() {
        // Playing implies a current item, because play() sets it before any state change and
        // stop() clears it when it leaves Playing.
        return isPlaying() && currentItem.isDownloadable();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    /** The track's length in ms, or -1 before it is prepared. */
    public int getDuration() {
        // Only a prepared player is asked: Preparing and Stopped return -1 without touching
        // player.
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getDuration() : -1;
    }

    /** The position in the track in ms, or -1 before it is prepared. */
    public int getPosition() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (state == PlaybackState.Playing || state == PlaybackState.Paused)
            player.seekTo(position);
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, repeat reads OFF and shuffle reads SEQUENTIAL, and setRepeatMode
        // does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
