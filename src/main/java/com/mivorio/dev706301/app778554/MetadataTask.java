/*
 * Lets the screens hold Downloader and FileMetadataTask as one type. As AsyncTask subclasses they
 * use AsyncTask's own execute and cancel, because class methods take precedence over these
 * defaults.
 */
package com.mivorio.dev706301.app778554;

import android.os.AsyncTask;

/**
 * A background task the screens keep while it fetches a track's details: the tasks get execute()
 * and cancel() from AsyncTask. AudioCacheService shares only its StatusListener type.
 */
interface MetadataTask<Params> {
    interface StatusListener {
        void onStatusChange(String key, CacheItem.CacheState status);
    }

    default AsyncTask<Params, ?, ?> execute(Params... params) {
        return null;
    }

    default boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }
}
