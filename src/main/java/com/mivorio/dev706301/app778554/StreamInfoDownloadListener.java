/*
 * Download callback for one audio item. A completed download is passed with that item to
 * owner.loadTrackInfo. An error stores the failing url in owner.lastBadHtml, but only for the
 * bad-answer and no-answer codes.
 */
package com.mivorio.dev706301.app778554;

final class StreamInfoDownloadListener implements Downloader.DownloadListener {
    final Audio297065 owner;
    final AudioItem item;

    StreamInfoDownloadListener(Audio297065 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    public final void onDownloadComplete(DownloadResult streamInfo) {
        this.owner.loadTrackInfo(this.item, streamInfo);
    }

    public final void onDownloadError(String url, int code) {
        // Only these two codes record the url. Other failures are ignored.
        if (code == Downloader.ERROR_BAD_ANSWER || code == Downloader.ERROR_NO_ANSWER){
            this.owner.lastBadHtml = url;
        }
    }
}
