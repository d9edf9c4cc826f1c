package com.mivorio.dev706301.app778554;

final class StreamInfoDownloadListener implements Downloader.DownloadListener {
    final Audio297065 owner;
    final AudioItem item;

    StreamInfoDownloadListener(Audio297065 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    /**
     * Forwards the result to the owner together with the item this listener was created for.
     */
    public final void onDownloadComplete(DownloadResult streamInfo) {
        this.owner.loadTrackInfo(this.item, streamInfo);
    }

    public final void onDownloadError(String html, int status) {
        // Only statuses -3 and -1 record the html. Other failures are ignored.
        if (status == -3 || status == -1){
            this.owner.lastBadHtml = html;
        }
    }
}
