package net.mivorio.dev260045.app515452;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. For an asset the uri is the file's name under the playlist's folder in
 * the assets; otherwise it is the track's address.
 */
public class AudioItem implements Parcelable {
    /**
     * A FILE-type item with every field empty.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public final String uri;
    public final String title;
    public final String description;
    public final TrackType trackType;
    public String album;
    public String artist;
    public String year;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        // Null arguments become "", so uri, title and description are never null. album, artist
        // and year may still be.
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.trackType = trackType;
    }

    /** The one item that stands for "no track"; it matches no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** True for a track that is fetched from a server rather than read from the app. */
    public boolean isRemote() {
        return !isAsset() && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A remote file can be downloaded into the cache; a live stream has no end to download. */
    public boolean isDownloadable() {
        return isRemote() && !trackType.isLiveStream();
    }

    /** Two items are the same track when they play the same address the same way. */
    public boolean isSameTrack(AudioItem other) {
        return areSame(this, other);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // EMPTY matches nothing, not even itself, so "no track" never counts as the track that is
        // playing.
        if (a == null || b == null || a == EMPTY || b == EMPTY) {
            return false;
        }
        // Title, description and tags take no part in the match.
        return a.uri.equals(b.uri) && a.trackType == b.trackType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // Written as the enum name, so reading needs a TrackType of that name, or valueOf throws.
        out.writeString(trackType.name());
        // album, artist and year may be null; writeString carries null and readString gives it
        // back.
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads take uri, title, description
            // and type in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
