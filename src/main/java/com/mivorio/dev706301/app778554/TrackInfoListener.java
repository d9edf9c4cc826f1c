/*
 * A callback with a single method, so a lambda can implement it.
 */
package com.mivorio.dev706301.app778554;

/**
 * Gets the result of AssetInfoTask or FileMetadataTask on the main thread: the tags, or null.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
