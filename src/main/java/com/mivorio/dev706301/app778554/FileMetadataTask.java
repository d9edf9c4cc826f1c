/*
 * Opens a track with MediaMetadataRetriever on an AsyncTask worker, lets TrackInfo.read turn it
 * into a TrackInfo and passes that to the listener on the main thread.
 */
package com.mivorio.dev706301.app778554;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a file's or a remote track's tags in the background and hands them (or null when there
 * are none or the source cannot be read) to the listener on the main thread.
 */
final class FileMetadataTask extends AsyncTask<String, Void, TrackInfo> implements MetadataTask<String> {
    private final TrackInfoListener listener;

    FileMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        // params[0] must not be null, because startsWith is called on it directly.
        String url = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A remote track goes in as a URI; anything else is a file path.
            if (url.startsWith("http://") || url.startsWith("https://"))
                retriever.setDataSource(url, new HashMap<String, String>());
            else
                retriever.setDataSource(url);
            // The retriever is released in the finally block whether reading succeeded or threw.
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws for a source it cannot open or parse.
            return null;
        } finally {
            try {
                // A failure to release is only printed; it does not replace the TrackInfo or null
                // returned above.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
