/*
 * Always answers STREAM, whatever the context, as the stream type for podcast episodes.
 */
package com.mivorio.dev706301.app778554;

import android.content.Context;

/**
 * The listener's podcast settings: episodes are streamed; the app offers no other choice.
 */
final class PodcastPreferences {
    static StreamType getStreamType(Context context) {
        return StreamType.STREAM;
    }
}
