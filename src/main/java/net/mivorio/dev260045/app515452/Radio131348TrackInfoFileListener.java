/*
 * Receives the end of one live stream's station-info lookup for a Radio131348 screen: a failure
 * stores the item's uri in radio.lastBadHtml, and a delivered StationInfo goes with the item to
 * radio.showTrackInfo.
 */
package net.mivorio.dev260045.app515452;

final class Radio131348TrackInfoFileListener implements StreamInfoTaskReceiver {
    final Radio131348 radio;
    final AudioItem item;
    Radio131348TrackInfoFileListener(Radio131348 radio, AudioItem item) {
        this.radio = radio; this.item = item;
    }
    @Override
    public final void onError(StreamInfoTask task) {
        // Every failure records the stream's address, so the next ask for it skips the lookup.
        radio.lastBadHtml = item.uri;
    }
    @Override
    public final void onComplete(StreamInfoTask task, StationInfo stationInfo) {
        radio.showTrackInfo(item, stationInfo);
    }
}
