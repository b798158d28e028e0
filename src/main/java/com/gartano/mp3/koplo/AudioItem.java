/*
 * Describes a playable track by text metadata, a URL and a SourceType, and travels between
 * components as a Parcelable. The source type decides how the player opens it (asset path or URL)
 * and whether it may be downloaded or shared. Matching goes by source type, URL and title only,
 * ignoring artist, album, year and description.
 */
package com.gartano.mp3.koplo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset in the playlist's folder, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * Where the audio comes from. Live streams cannot be downloaded or set as sounds.
     */
    public enum SourceType {
        /**
         * Only REMOTE_FILE counts as downloadable; only LIVE_STREAM counts as live.
         */
        ASSET, REMOTE_FILE, LIVE_STREAM;

        public boolean isLive() {
            return this == LIVE_STREAM;
        }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /** Stream/file URL, or for an asset the path relative to the playlist folder. */
    public String url;
    /**
     * Defaults to ASSET, so an item built by the no-argument constructor is opened as a path in
     * the app's assets.
     */
    public SourceType dataSource = SourceType.ASSET;

    public AudioItem() {
    }

    public AudioItem(String url, String title, String description, SourceType dataSource) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.dataSource = dataSource;
    }

    /** A non-null item that matches no row. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    public boolean isAsset() {
        return dataSource == SourceType.ASSET;
    }

    public boolean isDownloadable() {
        return dataSource == SourceType.REMOTE_FILE;
    }

    /** True when the URL can be shared, i.e. it is not a path inside the app's assets. */
    public boolean hasShareableSource() {
        // Example: a REMOTE_FILE or LIVE_STREAM item with a non-empty url is shareable; an ASSET
        // item never is.
        return !isAsset() && !TextUtils.isEmpty(url);
    }

    public boolean isSameItem(AudioItem item) {
        // TextUtils.equals counts two nulls as equal, so two untitled items with the same url and
        // source match.
        return item != null && dataSource == item.dataSource && TextUtils.equals(url, item.url)
                && TextUtils.equals(title, item.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same; null and a non-null item are not, in either order.
        return a == b || (a != null && a.isSameItem(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(url);
        // The order here must match createFromParcel; the enum travels by its name.
        dest.writeString(dataSource.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.url = in.readString();
            // valueOf throws IllegalArgumentException for a name that is not a SourceType
            // constant.
            item.dataSource = SourceType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
