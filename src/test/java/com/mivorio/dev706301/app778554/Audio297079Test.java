/*
 * Runs every shared screen test from AudioScreenJobs against Audio297079. It gives the asset
 * folder and first two titles, and reads the playlist and its status through
 * Audio297079_PlaylistManager's current playlist.
 */
package com.mivorio.dev706301.app778554;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio297079Test extends AudioScreenJobs<Audio297079> {
    public Audio297079Test() {
        super(Audio297079.class, "Audio297079", "Audio297079/playlist_3", "River theme", "Forest theme");
    }

    @Override
    Playlist managerPlaylist() {
        return Audio297079_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    PlaylistStatus managerStatus() {
        return Audio297079_PlaylistManager.readStatus(screen);
    }
}
