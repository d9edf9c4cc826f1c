/*
 * Track-info callback that fills the owner's track-info fields from the item and the result, then
 * shows the track-info dialog. resetTrackInfo runs before the fields are set. The fields are
 * applied before the seek bar update and before the dialog is shown.
 */
package com.mivorio.dev706301.app778554;

final class TrackInfoLoadListener implements TrackInfoListener {
    final Audio297065 owner;
    final AudioItem item;

    TrackInfoLoadListener(Audio297065 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(Audio297065.DIALOG_GETTING_TRACK_INFO);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result gives empty artist, album and year. The title and description always come
        // from the item, and shoutcast is always empty here.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        owner.updateSeekBar();
        owner.showDialog(Audio297065.DIALOG_TRACK_INFO);
    }
}
