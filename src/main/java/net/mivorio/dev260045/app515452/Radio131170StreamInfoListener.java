/*
 * Bridges a StreamInfoTask's outcome to Radio131170 for the AudioItem it was built with.
 */
package net.mivorio.dev260045.app515452;

/**
 * Listener for one AudioItem's station info. A failed lookup stores the stream's address in
 * lastBadHtml; its null result then shows the track without station data.
 */
final class Radio131170StreamInfoListener implements StreamInfoTaskReceiver {
    final Radio131170 radio;
    final AudioItem item;

    Radio131170StreamInfoListener(Radio131170 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(StreamInfoTask task) {
        // A single String field holds the address, so only the latest failed stream is remembered;
        // another failure overwrites it.
        this.radio.lastBadHtml = this.item.uri;
    }

    @Override
    public final void onComplete(StreamInfoTask task, StationInfo stationInfo) {
        // The item stored at construction goes with the result, so a late reply is matched to its
        // own stream.
        this.radio.showTrackInfo(this.item, stationInfo);
    }
}
