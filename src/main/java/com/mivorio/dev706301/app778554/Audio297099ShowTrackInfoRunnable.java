/*
 * Fills the track-info fields using only the item's title and description, clearing artist, album,
 * year and comment, and then shows dialog 2.
 */
package com.mivorio.dev706301.app778554;

final class Audio297099ShowTrackInfoRunnable implements Runnable {
    final Audio297099 audio;
    final AudioItem item;

    Audio297099ShowTrackInfoRunnable(Audio297099 audioService, AudioItem audioItem) {
        audio = audioService;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.updateControls();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        // The fields are applied and trackInfoReady is set before showDialog(2), so the dialog can
        // read them when it is built.
        audio.applyTrackInfo();
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }
}
