package com.mivorio.dev706301.app778554;

final class Audio297079$17 implements TrackInfoListener {
    final Audio297079 this$0;
    final AudioItem itemSelectedForTrackInfo;

    Audio297079$17(Audio297079 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.itemSelectedForTrackInfo = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Title and description always come from the selected item. When info is null, artist,
        // album and year are set to empty strings, so values from an earlier track do not remain.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = this.itemSelectedForTrackInfo.title;
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.itemSelectedForTrackInfo.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.updateControls();
        this$0.showDialog(2);
    }
}
