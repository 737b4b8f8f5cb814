/*
 * Links a StreamInfoTask to Radio131215 for one AudioItem: a failure updates lastBadHtml, and a
 * completion passes the result to showTrackInfo.
 */
package net.mivorio.dev260045.app515452;

final class Radio131215StreamInfoListener
    implements StreamInfoTaskReceiver
{
    final Radio131215 radio;
    final AudioItem item;

    Radio131215StreamInfoListener(Radio131215 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(StreamInfoTask task)
    {
        // A failed lookup keeps the stream's address as lastBadHtml, so the next ask for it shows
        // the item without a lookup; every failure counts.
        radio.lastBadHtml = item.uri;
    }

    /**
     * stationInfo is passed on as received, with no null check here.
     */
    @Override
    public final void onComplete(StreamInfoTask task, StationInfo stationInfo)
    {
        // Shows the station info for the item this listener was created with.
        radio.showTrackInfo(item, stationInfo);
    }
}
