/*
 * Passes a finished download for one AudioItem back to the owning Audio297099, and records the URL
 * of some failed downloads.
 */
package com.mivorio.dev706301.app778554;

final class Audio297099DownloadListener implements Downloader.DownloadListener {
    final Audio297099 audio;
    final AudioItem item;

    Audio297099DownloadListener(Audio297099 audioService, AudioItem audioItem) {
        audio = audioService;
        item = audioItem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        audio.handleDownloadResult(item, result);
    }

    @Override
    public final void onDownloadError(String url, int code) {
        // Remember the message for error statuses
        if (code == Downloader.ERROR_BAD_ANSWER || code == Downloader.ERROR_NO_ANSWER) {
            // Only these two error codes store the URL. Any other code leaves downloadError
            // unchanged.
            audio.downloadError = url;
        }
    }
}
