/*
 * onError only stores item.uri in radio.lastBadHtml, and onComplete passes the item with whatever
 * StationInfo arrives to radio.showTrackInfo. Neither callback touches the dialogs or the screen's
 * pending state itself.
 */
package net.mivorio.dev260045.app515452;

/**
 * Callback for a station info request on one audio item.
 */
final class Radio131362StreamInfoListener implements StreamInfoTaskReceiver  {
    final Radio131362 radio;
    final AudioItem item;
    Radio131362StreamInfoListener(Radio131362 radio, AudioItem item) { this.radio = radio; this.item = item; }
    @Override
    public void onError(StreamInfoTask task) {
            // Every failure keeps the stream's address, so the next request for it skips the
            // lookup; onComplete, given null, then shows the item's own info.
            radio.lastBadHtml = item.uri;
    }
    @Override
    public void onComplete(StreamInfoTask task, StationInfo info) {
            radio.showTrackInfo(item, info);
    }
}
