/*
 * Holds one radio and the item its lookup was started for, so both callbacks act on that item;
 * neither callback reads the task it is given.
 */
package net.mivorio.dev260045.app515452;

/**
 * Keeps the address of a stream whose status page failed in lastBadHtml. Station info is passed
 * on to the radio for the item it was requested for.
 */
final class Radio131421StreamInfoListener
    implements StreamInfoTaskReceiver
{

    Radio131421StreamInfoListener(Radio131421 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(StreamInfoTask task)
    {
        // Every failure counts; the address is the item's own
        radio.lastBadHtml = item.uri;
    }

    @Override
    public final void onComplete(StreamInfoTask task, StationInfo stationInfo)
    {
        // The item comes from this listener, not from the radio's pendingTrack.
        Radio131421.deliverStationInfo(radio, item, stationInfo);
    }

    final Radio131421 radio;
    final AudioItem item;
}
