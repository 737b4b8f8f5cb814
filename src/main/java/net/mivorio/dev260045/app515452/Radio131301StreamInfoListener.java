/*
 * Takes the answer of one station-info lookup for one audio item: a failure records the item's
 * address on Radio131301, and a success passes the item and its info to showTrackInfo.
 */
package net.mivorio.dev260045.app515452;

final class Radio131301StreamInfoListener implements StreamInfoTaskReceiver {
    final Radio131301 owner;
    final AudioItem item;

    Radio131301StreamInfoListener(Radio131301 radio, AudioItem item) {
        owner = radio;
        this.item = item;
    }

    @Override
    public final void onError(StreamInfoTask task) {
        // Every failure keeps the stream's address as the last bad status page, so the next
        // request for it skips the lookup.
        owner.lastBadHtml = item.uri;
    }

    @Override
    public final void onComplete(StreamInfoTask task, StationInfo stationInfo) {
        owner.showTrackInfo(item, stationInfo);
    }
}
