package net.mivorio.dev260045.app515452;

import java.util.Locale;

/**
 * What a track of a station's arrays is: the names in a station's {@code _track_types} array are
 * these constants in lower case.
 */
public enum TrackType {
    /** A file bundled in the app's assets. */
    ASSET,
    /** An audio file on a server. */
    FILE,
    /** A live stream. */
    STREAM,
    /** A playlist file (.pls or .m3u) on a server, expanded into its streams. */
    PLAYLIST,
    /** A podcast feed on a server, expanded into its episodes. */
    FEED;

    public boolean isLiveStream() {
        return this == STREAM;
    }

    /** True for the types that stand for other tracks and are expanded before they can play. */
    public boolean isExpandable() {
        return this == PLAYLIST || this == FEED;
    }

    /** The type named in a station's array; an unknown or missing name is read as a plain file. */
    public static TrackType fromName(String name) {
        if (name != null) {
            for (TrackType type : values()) {
                // Locale.ROOT keeps "playlist" matching in locales whose upper case of "i"
                // differs. Surrounding spaces and letter case are ignored.
                if (type.name().equals(name.trim().toUpperCase(Locale.ROOT))) {
                    return type;
                }
            }
        }
        // A null, empty or misspelt name becomes FILE and does not throw.
        return FILE;
    }
}
