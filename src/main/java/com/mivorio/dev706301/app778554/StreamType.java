/*
 * Constants are looked up by name with valueOf, so renaming one breaks saved and resource types.
 */
package com.mivorio.dev706301.app778554;

/**
 * Where a track plays from, named by the playlist's track types ("asset", "file", "stream", "live").
 */
public enum StreamType {
    ASSET, FILE, STREAM, LIVE;

    public boolean isLive() {
        return this == LIVE;
    }
}
