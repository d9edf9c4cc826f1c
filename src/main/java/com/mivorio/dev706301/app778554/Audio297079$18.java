package com.mivorio.dev706301.app778554;

final class Audio297079$18 implements Runnable {
    final Audio297079 this$0;
    final AudioItem itemSelectedForTrackInfo;

    Audio297079$18(Audio297079 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.itemSelectedForTrackInfo = audioItem;
    }

    @Override
    public final void run() {
        // Fallback that shows only the selected item's title and description. Here
        // updateControls runs before the fields are filled in, unlike in the listener
        // path.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.updateControls();
        this$0.trackInfoTitle = this.itemSelectedForTrackInfo.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.itemSelectedForTrackInfo.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
