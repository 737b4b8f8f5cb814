package net.mivorio.dev260045.app515452;

/**
 * Passes stream messages and station info for one item on to the radio screen.
 */
final class StreamInfoListener implements StreamInfoTaskReceiver {
    final Radio131193 radio;
    final AudioItem item;

    StreamInfoListener(Radio131193 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(StreamInfoTask task) {
        // Every failure keeps the stream's address as the stream info message; onComplete, given
        // null, then shows the item without station info.
        radio.streamInfoMessage = item.uri;
    }

    @Override
    public final void onComplete(StreamInfoTask task, StationInfo stationInfo) {
        radio.deliverStationInfo(item, stationInfo);
    }
}
