package com.mivorio.dev706301.app778554;

final class EmptyTrackInfoTask implements Runnable {
    final Audio297065 owner;
    final AudioItem item;

    EmptyTrackInfoTask(Audio297065 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    public final void run() {
        // Same end state as a null track-info result, but here access$4700 runs before the fields
        // are filled.
        owner.removeDialog(3);
        Audio297065.access$4500(owner);
        Audio297065.access$4700(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio297065.access$4300(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
