package net.mivorio.dev260045.app515452;

import android.app.PendingIntent;

/** What a bound component can ask of the audio cache, keyed by each track's source uri. */
public interface AudioCacheApi {
    /** Told of each change to a track's record. */
    interface AudioCacheListener {
        /**
         * filename is the track's source uri, the key of its record. status is the record's state
         * after the change.
         */
        void onStatusChanged(String filename, CacheItem.CacheState status);
    }

    String getCachePath(String uri);

    boolean hasItem(String src);

    boolean isCached(String src);

    void setDownloaded(String src, boolean downloaded);

    void setStatus(String src, CacheItem.CacheState status);

    CacheItem getItem(String src);

    /** Queues a download; the PendingIntent is sent once the file is in the cache, if autoplay. */
    boolean download(String filename, boolean overwrite, boolean autoplay, PendingIntent intent);

    /** Sets the track's playback position. */
    void setProgress2(String uri, int progress);

    boolean downloadFile(String uri);
}
