/*
 * Posted as a Runnable, it removes the fetch dialog, calls clearTrackInfo, and opens the track
 * info dialog showing only the item's own title and description, with artist, album, year and
 * Shoutcast blanked.
 */
package com.mivorio.dev706301.app778554;

final class Audio297079ShowTrackInfoRunnable implements Runnable {
    final Audio297079 owner;
    final AudioItem itemSelectedForTrackInfo;

    Audio297079ShowTrackInfoRunnable(Audio297079 audio, AudioItem audioItem) {
        this.owner = audio;
        this.itemSelectedForTrackInfo = audioItem;
    }

    @Override
    public final void run() {
        // Fallback that shows only the selected item's title and description. Here
        // updateControls runs before the fields are filled in, unlike in the listener
        // path.
        owner.removeDialog(Audio297079.FETCH_METADATA_DIALOG);
        owner.clearTrackInfo();
        owner.updateControls();
        owner.trackInfoTitle = this.itemSelectedForTrackInfo.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.itemSelectedForTrackInfo.description;
        owner.updateTrackInfoViews();
        // The flag is raised only after every field is set and updateTrackInfoViews has run, and
        // showing the dialog is the last step.
        owner.showingTrackInfo = true;
        owner.showDialog(Audio297079.TRACK_INFO_DIALOG);
    }
}
