package net.mivorio.dev260045.app515452;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import java.io.IOException;

/**
 * Reads the tags of a bundled asset: {@code execute(new AssetFileDescriptor[]{getAssets().openFd(name)})}.
 * The task closes the descriptor when it is done with it.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, AudioInfo> {
    private final MetadataReceiver receiver;

    public AssetInfoTask(MetadataReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected AudioInfo lookUp(AssetFileDescriptor asset) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor is a slice of the package file. Without the offset and length,
            // the retriever would read from the start of that file.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return AudioInfo.of(retriever);
        } finally {
            close(asset);
            retriever.release();
        }
    }

    /** Closing is clean-up: a descriptor that won't close does not cost the tags already read. */
    private static void close(AssetFileDescriptor asset) {
        try {
            asset.close();
        } catch (IOException | RuntimeException e) {
            Log.w("AssetInfoTask", "Could not close the asset", e);
        }
    }

    @Override
    protected void deliver(AudioInfo info) {
        // The receiver gets this task along with the tags, so it can tell which request finished.
        receiver.onComplete(this, info);
    }

    @Override
    protected void fail() {
        receiver.onError(this);
    }
}
