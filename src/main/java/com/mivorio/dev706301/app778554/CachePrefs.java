/*
 * Answers the cache's three switches with constants: each method returns true, so a caller's test
 * of any of them always passes.
 */
package com.mivorio.dev706301.app778554;

/**
 * The cache's switches. No preference or other setting changes them anywhere in the app, so each
 * stays on.
 */
final class CachePrefs {
    private CachePrefs() {
    }

    /**
     * Downloads into the cache, and deletions from it, may run.
     */
    static boolean isDownloadAllowed() {
        return true;
    }

    /**
     * Kept files count as cached; when off, every entry loses its keep flag on the screens' pass.
     */
    static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Queued downloads are started again on the screens' pass.
     */
    static boolean isQueueEnabled() {
        return true;
    }
}
