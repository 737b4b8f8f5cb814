/*
 * Connects one station-info lookup for a single item to Radio131334. A success calls showTrackInfo
 * with the item fixed at construction, so a late answer still describes that item. A failure
 * writes only lastBadHtml and shows nothing.
 */
package net.mivorio.dev260045.app515452;

/**
 * Station-info listener that remembers the stream whose lookup failed and forwards station info
 * to the activity.
 */
final class Radio131334StreamInfoListener implements StreamInfoTaskReceiver
{

    final AudioItem item;
    final Radio131334 radio;

    @Override
    public final void onError(StreamInfoTask task)
    {
        // Every failure keeps the stream's address, so the next request for it skips the lookup.
        radio.lastBadHtml = item.uri;
    }

    @Override
    public final void onComplete(StreamInfoTask task, StationInfo stationInfo)
    {
        radio.showTrackInfo(item, stationInfo);
    }

    Radio131334StreamInfoListener(Radio131334 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
