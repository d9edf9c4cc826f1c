/*
 * Runs on AsyncTask: doInBackground reads only the first descriptor passed to execute, points a
 * MediaMetadataRetriever at it and turns the retriever's tags into a TrackInfo through
 * TrackInfo.read. onPostExecute then hands that result, or null, to the listener on the main
 * thread.
 */
package com.mivorio.dev706301.app778554;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of an asset the screen has opened in the background, closes the descriptor and
 * hands the tags (or null when there are none or the asset cannot be read) to the listener on the
 * main thread.
 */
final class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements MetadataTask<AssetFileDescriptor> {
    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are passed because an asset descriptor marks a slice of a larger
            // file, not a file of its own.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws for data it cannot parse.
            return null;
        } finally {
            // Runs after both the normal return and the null return, so the task closes the
            // descriptor it was given either way.
            try {
                retriever.release();
                afd.close();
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
