/*
 * Passes one station-info answer for one item back to Radio131308. A success goes through
 * onStationInfo to showStationInfo with the captured item; a failure only records the item's
 * address, so lookUpTrackInfo takes the fallback for it next time.
 */
package net.mivorio.dev260045.app515452;

/**
 * Listener for a station info lookup on an audio item.
 */
final class Radio131308StreamInfoListener extends Object implements StreamInfoTaskReceiver {

    final Radio131308 radio;
    final AudioItem item;

    Radio131308StreamInfoListener(Radio131308 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(StreamInfoTask task) {
        // Every failure counts: remember the stream whose status page failed
        radio.lastBadHtml = item.uri;
    }

    @Override
    public final void onComplete(StreamInfoTask task, StationInfo stationInfo) {
        Radio131308.onStationInfo(radio, item, stationInfo);
    }
}
