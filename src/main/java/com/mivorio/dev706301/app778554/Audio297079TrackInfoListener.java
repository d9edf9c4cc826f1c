/*
 * Receives a tag lookup's result for the item fixed at construction and writes it into the owner's
 * track info fields. It then refreshes the owner's views and controls and, having removed the
 * fetch dialog first, opens the track info dialog.
 */
package com.mivorio.dev706301.app778554;

final class Audio297079TrackInfoListener implements TrackInfoListener {
    final Audio297079 owner;
    final AudioItem itemSelectedForTrackInfo;

    Audio297079TrackInfoListener(Audio297079 audio, AudioItem audioItem) {
        this.owner = audio;
        this.itemSelectedForTrackInfo = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Title and description always come from the selected item. When info is null, artist,
        // album and year are set to empty strings, so values from an earlier track do not remain.
        owner.removeDialog(Audio297079.FETCH_METADATA_DIALOG);
        owner.clearTrackInfo();
        owner.trackInfoTitle = this.itemSelectedForTrackInfo.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Blanked whichever branch ran, so a Shoutcast value left over from an earlier item never
        // shows with this one.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.itemSelectedForTrackInfo.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // Controls are refreshed only after the fields and the showing flag are set.
        owner.updateControls();
        owner.showDialog(Audio297079.TRACK_INFO_DIALOG);
    }
}
