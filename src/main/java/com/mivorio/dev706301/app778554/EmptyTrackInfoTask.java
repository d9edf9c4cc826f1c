package com.mivorio.dev706301.app778554;

final class EmptyTrackInfoTask implements Runnable {
    final Audio297065 owner;
    final AudioItem item;

    EmptyTrackInfoTask(Audio297065 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    public final void run() {
        // Same end state as a null track-info result, but here updateSeekBar runs before the fields
        // are filled.
        owner.removeDialog(Audio297065.DIALOG_GETTING_TRACK_INFO);
        owner.resetTrackInfo();
        owner.updateSeekBar();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio297065.DIALOG_TRACK_INFO);
    }
}
