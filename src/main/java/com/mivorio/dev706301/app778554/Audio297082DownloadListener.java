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
    public final void onDownloadError(String message, int code) {
        // Only codes -3 and -1 keep the message in lastBadHtml; other errors are ignored.
        if ((code == -3) || (code == -1)) {
            this.owner.lastBadHtml = message;
        }
    }
}
