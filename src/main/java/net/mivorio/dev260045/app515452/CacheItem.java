package net.mivorio.dev260045.app515452;

/**
 * One track's record in an audio cache: the name of its file in the cache folder, whether that
 * file is downloaded, the track's state and its playback position.
 */
public class CacheItem {
    private static final CacheItem EMPTY = new CacheItem();

    public String fileName = "";
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public int position;

    /** The one item that stands for "not in the cache". */
    public static CacheItem empty() {
        return EMPTY;
    }

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }
}
