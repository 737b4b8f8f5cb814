package net.mivorio.dev260045.app515452;

/**
 * One track's record in an audio cache: the name of its file in the cache folder, whether that
 * file is downloaded, the track's state and its playback position.
 */
public class CacheItem {
    private static final CacheItem EMPTY = new CacheItem();

    public String fileName = "";
    public boolean downloaded;
    public State state = State.NONE;
    public int position;

    /** The one item that stands for "not in the cache". */
    public static CacheItem empty() {
        return EMPTY;
    }

    public enum State implements CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * The name the cache service uses for State: its constants are State's, and State is the only
     * kind there is, so either name can be passed where the other is asked for.
     */
    public interface CacheState {
        State NONE = State.NONE;
        State READY = State.READY;
        State QUEUED = State.QUEUED;
        State DOWNLOADING = State.DOWNLOADING;
        State DOWNLOADED = State.DOWNLOADED;
        State CANCELLED = State.CANCELLED;
        State ERROR = State.ERROR;
        State PLAYING = State.PLAYING;
        State STREAMING = State.STREAMING;
        State PAUSED = State.PAUSED;
        State STOPPED = State.STOPPED;

        String name();
    }
}
