/*
 * Moves a tag lookup's result for the item fixed at construction into the owner. It removes dialog
 * 3 and resets, takes title and description from the item and artist, album and year from the
 * result, then applies the fields, sets the showing flag, updates the playback UI and shows dialog
 * 2.
 */
package com.mivorio.dev706301.app778554;

final class Audio297082TrackInfoListener
        implements TrackInfoListener {
    final Audio297082 owner;
    final AudioItem   item;

    Audio297082TrackInfoListener(Audio297082 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Fills the track-info fields from the lookup result, then shows dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year empty instead of null.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for this item type.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.applyTrackInfo();
        this.owner.trackInfoShowing = true;
        // The playback UI is refreshed only after the fields are applied and the flag is set.
        this.owner.updatePlaybackUi();
        this.owner.showDialog(2);
    }
}
