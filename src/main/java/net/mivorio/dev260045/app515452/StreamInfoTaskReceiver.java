package net.mivorio.dev260045.app515452;

/** Hears, on the main thread, how a {@link StreamInfoTask} ended. */
public interface StreamInfoTaskReceiver {
    /** The status page could not be fetched or was not a status page; onComplete then gets null. */
    void onError(StreamInfoTask task);

    /**
     * Info is null after onError, and otherwise the station info that was read.
     */
    void onComplete(StreamInfoTask task, StationInfo info);
}
