/*
 * Routes one station lookup for a Radio131201 AudioItem: a failure only records the stream's
 * address, and a completion shows the result for that item.
 */
package net.mivorio.dev260045.app515452;

/**
 * Listener for station info requests made for one audio item.
 */
final class Radio131201StreamInfoListener implements StreamInfoTaskReceiver {
    final Radio131201 radio;
    final AudioItem item;
    Radio131201StreamInfoListener(Radio131201 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(StreamInfoTask task) {
        // On failure, remember the stream whose status page failed; every failure counts
        radio.lastBadHtml = item.uri;
    }

    @Override
    public final void onComplete(StreamInfoTask task, StationInfo data) {
        // data is passed on as received, with no check for null here.
        radio.showTrackInfo(item, data);
    }
}
