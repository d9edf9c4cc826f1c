/*
 * Holds one parsed status line and cannot be changed. The constructor takes the values in the
 * line's order, so totalListeners receives the line's fifth value and description receives the
 * remaining text.
 */
package com.mivorio.dev706301.app778554;

/**
 * A stream server's status as Downloader reads it from the server's status line: online flag,
 * current and unique listeners, peak, max, bitrate and the current song title (the description).
 */
final class DownloadResult {
    /**
     * All zeros and an empty title. A real all-zero status with no title is a different object, so
     * identity, not content, marks a missing status.
     */
    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int totalListeners;
    final int bitrate;
    private final String description;

    DownloadResult(int currentListeners, int online, int peakListeners, int maxListeners,
                   int totalListeners, int bitrate, String description) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.totalListeners = totalListeners;
        this.bitrate = bitrate;
        this.description = description;
    }

    /**
     * The one result that stands for "no status"; the screens compare with it by identity.
     */
    static DownloadResult empty() {
        return EMPTY;
    }

    String getDescription() {
        return description;
    }
}
