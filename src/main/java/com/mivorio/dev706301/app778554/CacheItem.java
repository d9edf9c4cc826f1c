/*
 * Holds mutable per-track cache data, with state starting at NONE; empty() returns one shared
 * instance rather than a new one on each call.
 */
package com.mivorio.dev706301.app778554;

/**
 * One cached track: whether its file is kept, the file's name, its state and its playback position.
 */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, STOPPED, STREAMING, PLAYING, PAUSED }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean keep;
    public String fileName;
    public CacheState state = CacheState.NONE;
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
