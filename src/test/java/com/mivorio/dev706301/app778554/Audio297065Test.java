/*
 * Runs every shared screen test from AudioScreenJobs against Audio297065. It gives the asset
 * folder and first two titles, and reads the playlist and its status through
 * Audio297065_PlaylistManager's loaded playlist.
 */
package com.mivorio.dev706301.app778554;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio297065Test extends AudioScreenJobs<Audio297065> {
    public Audio297065Test() {
        super(Audio297065.class, "Audio297065", "Audio297065/playlist_0", "Morning theme", "Evening theme");
    }

    @Override
    Playlist managerPlaylist() {
        return Audio297065_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    PlaylistStatus managerStatus() {
        return Audio297065_PlaylistManager.readStatus(screen);
    }
}
