package net.mivorio.dev260045.app515452;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/** Reads the tags of a file by its address (a remote file's URL): {@code execute(new String[]{uri})}. */
public class MetadataTask extends TrackInfoTask<String, AudioInfo> {
    private final MetadataReceiver receiver;

    public MetadataTask(MetadataReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected AudioInfo lookUp(String uri) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uri, new HashMap<String, String>());
            return AudioInfo.of(retriever);
        } finally {
            retriever.release();
        }
    }

    @Override
    protected void deliver(AudioInfo info) {
        receiver.onComplete(this, info);
    }

    @Override
    protected void fail() {
        receiver.onError(this);
    }
}
