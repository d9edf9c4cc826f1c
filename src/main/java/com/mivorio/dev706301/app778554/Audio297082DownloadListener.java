/*
 * Binds a download request to its owner and to the item it was made for, so the result or a
 * recorded failing url reaches that owner, whatever item is selected by then.
 */
package com.mivorio.dev706301.app778554;

final class Audio297082DownloadListener
        implements Downloader.DownloadListener {
    final Audio297082 owner;
    final AudioItem   item;

    Audio297082DownloadListener(Audio297082 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        // The completed result is passed to the owner together with the item that was downloaded.
        this.owner.onMetadataLoaded(this.item, result);
    }

    @Override
    public final void onDownloadError(String url, int code) {
        // Only these two codes keep the url in lastBadHtml; other errors are ignored.
        if ((code == Downloader.ERROR_BAD_ANSWER) || (code == Downloader.ERROR_NO_ANSWER)) {
            this.owner.lastBadHtml = url;
        }
    }
}
