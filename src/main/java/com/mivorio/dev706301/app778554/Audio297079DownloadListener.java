/*
 * Ties a download request to its owner and to the item chosen when the request began, so a result
 * arriving later is reported for that item even if another row is selected by then; errors other
 * than the two listed codes leave the owner untouched.
 */
package com.mivorio.dev706301.app778554;

/**
 * Hands the download result back to the outer object, together with the item that was selected
 * when the request was made.
 */
final class Audio297079DownloadListener implements Downloader.DownloadListener {
    final Audio297079 owner;
    final AudioItem itemSelectedForTrackInfo;

    Audio297079DownloadListener(Audio297079 audio, AudioItem audioItem) {
        this.owner = audio;
        this.itemSelectedForTrackInfo = audioItem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        owner.onTrackInfoLoaded(this.itemSelectedForTrackInfo, result);
    }

    @Override
    public final void onDownloadError(String url, int code) {
        // Only these two error codes record the failed url
        if (code == Downloader.ERROR_BAD_ANSWER || code == Downloader.ERROR_NO_ANSWER) {
            owner.lastBadHtml = url;
        }
    }
}
