package net.mivorio.dev260045.app515452;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags, as Android's MediaMetadataRetriever reads them; a missing tag reads "".
 * {@link #empty()} stands for "no tags" and is compared by identity.
 */
public class AudioInfo {
    /**
     * Compared by identity, so callers must return this instance. new AudioInfo(null, null, null,
     * null) has the same fields but is not empty().
     */
    private static final AudioInfo EMPTY = new AudioInfo("", "", "", "");

    private final String title;
    private final String artist;
    private final String album;
    private final String year;

    AudioInfo(String title, String artist, String album, String year) {
        // Each null tag becomes "", so the getters never return null.
        this.title = orEmpty(title);
        this.artist = orEmpty(artist);
        this.album = orEmpty(album);
        this.year = orEmpty(year);
    }

    /** The one "no tags" instance. */
    public static AudioInfo empty() {
        return EMPTY;
    }

    /** The tags of the retriever's data source. */
    static AudioInfo of(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a missing tag, and the constructor turns it into "".
        return new AudioInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    private static String orEmpty(String value) {
        return value != null ? value : "";
    }
}
