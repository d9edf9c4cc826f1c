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
    public final void onDownloadError(String s, int i) {
        // Remember the message for error statuses
        if (i == -3 || i == -1) {
            audio.downloadError = s;
        }
    }
}
