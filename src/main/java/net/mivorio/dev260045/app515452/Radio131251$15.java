package net.mivorio.dev260045.app515452;

/**
 * Listener for a stream-info lookup on one item; it remembers which URL failed and passes results
 * back to the activity.
 */
final class Radio131251$15 implements StreamInfoTask2.FileListener {
    final Radio131251 radio;
    final AudioItem item;

    Radio131251$15(Radio131251 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTextResult(String uri, int errorMsg) {
        // Codes -1 and -3 record the URI as the last failed URL; -2, 0 and any other code are
        // ignored.
        switch (errorMsg) {
            case -1:
            case -3: {
                this.radio.lastFailedUrl = uri;
                return;
            }
            case -2:
            case 0: {
                return;
            }
        }
    }

    @Override
    public final void onResultReceived(StationInfo streamInfo) {
        Radio131251.access$3100(this.radio, this.item, streamInfo);
    }
}
