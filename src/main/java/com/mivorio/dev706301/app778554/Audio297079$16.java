package com.mivorio.dev706301.app778554;

/**
 * Hands the download result back to the outer object, together with the item that was selected
 * when the request was made.
 */
final class Audio297079$16  implements Downloader.DownloadListener {
    final Audio297079 this$0;
    final AudioItem itemSelectedForTrackInfo;

    Audio297079$16(Audio297079 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.itemSelectedForTrackInfo = audioItem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        this$0.onTrackInfoLoaded(this.itemSelectedForTrackInfo, result);
    }

    @Override
    public final void onDownloadError(String filename, int error) {
        // Only these two error codes record the failed filename
        if (error == -3 || error == -1) {
            this$0.lastBadHtml = filename;
        }
    }
}
