package net.mivorio.dev260045.app515452;

/**
 * Listener for one AudioItem's station info. A failed lookup stores the stream's address in
 * lastBadHtml; its null result then shows the track without station data.
 */
final class Radio131170StreamInfoListener implements StreamInfoTaskReceiver {
    final Radio131170 this$0;
    final AudioItem val$data;

    Radio131170StreamInfoListener(Radio131170 radio131170, AudioItem audioitem) {
        this.this$0 = radio131170;
        this.val$data = audioitem;
    }

    @Override
    public final void onError(StreamInfoTask task) {
        this.this$0.lastBadHtml = this.val$data.uri;
    }

    @Override
    public final void onComplete(StreamInfoTask task, StationInfo stationinfo) {
        this.this$0.showTrackInfo(this.val$data, stationinfo);
    }
}
