/*
 * Posted as a fallback: it removes dialog 3 and calls resetTrackInfo and updatePlaybackUi. It then
 * fills the owner's fields from the item alone, applies them and shows dialog 2.
 */
package com.mivorio.dev706301.app778554;

final class Audio297082ShowTrackInfoRunnable
        implements Runnable {
    final Audio297082 owner;
    final AudioItem   item;

    Audio297082ShowTrackInfoRunnable(Audio297082 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows track info with only the item's title and description; the artist, album, year and
     * Shoutcast fields are blanked.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        // This runs before the fields are filled, unlike the order in the lookup listener.
        this.owner.updatePlaybackUi();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.applyTrackInfo();
        // The showing flag is set after applyTrackInfo and before showDialog(2), which is the last
        // call.
        this.owner.trackInfoShowing = true;
        this.owner.showDialog(2);
    }
}
