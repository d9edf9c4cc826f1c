/*
 * Handles a track-info lookup result. The title and description come from the item, and artist,
 * album and year come from the result. The fields are then applied and dialog 2 is shown.
 */
package com.mivorio.dev706301.app778554;

final class Audio297099TrackInfoListener implements TrackInfoListener {
    final Audio297099 audio;
    final AudioItem item;

    Audio297099TrackInfoListener(Audio297099 audioService, AudioItem audioItem) {
        audio = audioService;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.infoTitle = item.title;

        // A null result is treated like a missing tag: artist, album and year become empty
        // strings.
        if (info != null) {
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
            audio.infoYear = info.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }

        audio.infoComment = "";
        audio.infoDescription = item.description;
        audio.applyTrackInfo();
        audio.trackInfoReady = true;
        // Unlike the runnable variant, updateControls runs after trackInfoReady is set, so the
        // controls see the new state.
        audio.updateControls();
        audio.showDialog(2);
    }
}
