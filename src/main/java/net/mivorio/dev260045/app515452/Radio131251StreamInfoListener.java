/*
 * Takes one station-info lookup for a captured AudioItem on behalf of Radio131251. A result hands
 * the item and its StationInfo to showTrackInfo. A failure only stores the item's URI in
 * mLastBadHtml.
 */
package net.mivorio.dev260045.app515452;

/**
 * Listener for a stream-info lookup on one item; it remembers which URL failed and passes results
 * back to the activity.
 */
final class Radio131251StreamInfoListener implements StreamInfoTaskReceiver {
    final Radio131251 radio;
    final AudioItem item;

    Radio131251StreamInfoListener(Radio131251 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(StreamInfoTask task) {
        // Every failure records the stream as the last failed URL; its null result shows the item.
        this.radio.mLastBadHtml = this.item.uri;
    }

    @Override
    public final void onComplete(StreamInfoTask task, StationInfo streamInfo) {
        this.radio.showTrackInfo(this.item, streamInfo);
    }
}
