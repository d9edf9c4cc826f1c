/*
 * Describes one playlist track by its url, texts and StreamType, and moves it between components
 * as a Parcel. The stream type and the url's scheme decide how a player opens it and whether it
 * counts as downloadable and worth showing. The parcel form is one string array that
 * createFromParcel reads back by position, so the two methods must change together.
 */
package com.mivorio.dev706301.app778554;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {
    /**
     * One instance serves every empty() call; its url is empty, so isDownloadable() is false for
     * it.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", StreamType.FILE);

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public StreamType streamType;

    public AudioItem(String url, String title, String description, StreamType streamType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.streamType = streamType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** An asset lies under its playlist's folder. */
    public boolean isAsset() {
        return streamType == StreamType.ASSET;
    }

    /** A track on a web server, which the cache can download. */
    public boolean isDownloadable() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** A web address is worth showing and sharing; an asset name or a local path is not. */
    public boolean showsUrl() {
        return isDownloadable();
    }

    /**
     * False when either item or the first url is null; otherwise only urls are compared, so equal
     * urls with different titles count as the same track.
     */
    public static boolean isSameTrack(AudioItem first, AudioItem second) {
        return first != null && second != null && first.url != null && first.url.equals(second.url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The array order is the index map createFromParcel uses: 0 url, 1 title, 2 description, 3
        // artist, 4 album, 5 year, 6 the stream type's enum name.
        out.writeStringArray(new String[]{url, title, description, artist, album, year, streamType.name()});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] values = in.createStringArray();
            // The three fields the constructor does not take are set after it.
            AudioItem item = new AudioItem(values[0], values[1], values[2], StreamType.valueOf(values[6]));
            item.artist = values[3];
            item.album = values[4];
            item.year = values[5];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
