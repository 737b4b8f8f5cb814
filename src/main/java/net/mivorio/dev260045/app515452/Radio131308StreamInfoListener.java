package net.mivorio.dev260045.app515452;

/**
 * Listener for a station info lookup on an audio item.
 */
final class Radio131308StreamInfoListener extends Object implements StreamInfoTaskReceiver {

    final Radio131308 this$0;
    final AudioItem val$item;

    Radio131308StreamInfoListener(Radio131308 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onError(StreamInfoTask task) {
        // Every failure counts: remember the stream whose status page failed
        this$0.lastBadHtml = val$item.uri;
    }

    @Override
    public final void onComplete(StreamInfoTask task, StationInfo stationInfo) {
        Radio131308.access$3100(this$0, val$item, stationInfo);
    }
}
