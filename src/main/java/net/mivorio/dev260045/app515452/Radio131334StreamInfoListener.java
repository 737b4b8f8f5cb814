package net.mivorio.dev260045.app515452;

/**
 * Station-info listener that remembers the stream whose lookup failed and forwards station info
 * to the activity.
 */
final class Radio131334StreamInfoListener implements StreamInfoTaskReceiver
{

    final AudioItem val$item;
    final Radio131334 this$0;

    @Override
    public final void onError(StreamInfoTask task)
    {
        // Every failure keeps the stream's address, so the next request for it skips the lookup.
        this$0.lastBadHtml = val$item.uri;
    }

    @Override
    public final void onComplete(StreamInfoTask task, StationInfo stationinfo)
    {
        this$0.showTrackInfo(val$item, stationinfo);
    }

    Radio131334StreamInfoListener(Radio131334 radio, AudioItem item)
    {
        this.this$0 = radio;
        val$item = item;
    }
}
