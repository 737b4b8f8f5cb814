/*
 * Takes one station-info lookup for Radio131294. A result goes to showTrackInfo with the captured
 * item, and a failure records the item's URI in lastBadHtml.
 */
package net.mivorio.dev260045.app515452;

final class Radio131294StreamInfoListener implements StreamInfoTaskReceiver {
    final Radio131294 outer;
    final AudioItem item;

    Radio131294StreamInfoListener(Radio131294 radio, AudioItem item) {
        outer = radio;
        this.item = item;
    }

    @Override
    public final void onError(StreamInfoTask task) {
        // Every failure keeps the stream's address, so the next request for it skips the lookup.
        outer.lastBadHtml = item.uri;
    }

    @Override
    public final void onComplete(StreamInfoTask task, StationInfo stationInfo) {
        outer.showTrackInfo(item, stationInfo);
    }
}
