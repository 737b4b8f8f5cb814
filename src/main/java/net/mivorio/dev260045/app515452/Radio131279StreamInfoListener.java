/*
 * Takes the station-info lookup that Radio131279.lookUpTrackInfo starts for a live stream. A
 * failure stores the item's URI in lastBadHtml, which makes the next request for that URI skip the
 * lookup. A result goes through deliverStationInfo to postStationInfo.
 */
package net.mivorio.dev260045.app515452;

// Implement the station info receiver interface
final class Radio131279StreamInfoListener implements StreamInfoTaskReceiver {
    final Radio131279 radio;
    final AudioItem item;

    Radio131279StreamInfoListener(final Radio131279 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    // Keeps the address of a stream whose status page failed
    @Override
    public final void onError(final StreamInfoTask task) {
        // Every failure counts; the address is the item's own.
        radio.lastBadHtml = item.uri;
    }

    @Override
    public final void onComplete(final StreamInfoTask task, final StationInfo stationInfo) {
        // Station info is passed to the activity together with the item this listener was built
        // for.
        Radio131279.deliverStationInfo(radio, item, stationInfo);
    }
}
