package net.mivorio.dev260045.app515452;

/** Hears, on the main thread, how a tag lookup ({@link MetadataTask}, {@link AssetInfoTask}) ended. */
public interface MetadataReceiver {
    /** The track's tags could not be read. */
    void onError(TrackInfoTask<?, ?> task);

    void onComplete(TrackInfoTask<?, ?> task, AudioInfo info);
}
