/*
 * Carries one station-info answer for one item back to Radio131313. A success goes to
 * showTrackInfo with the captured item; a failure touches only lastBadHtml, so lookUpTrackInfo
 * shows the item with StationInfo.empty() next time.
 */
package net.mivorio.dev260045.app515452;

/**
 * Listener for one station info request about an AudioItem.
 */
final class Radio131313StreamInfoListener implements StreamInfoTaskReceiver {
	final Radio131313 radio;
    final AudioItem item;

    Radio131313StreamInfoListener(Radio131313 app, AudioItem audioItem) {
    	radio = app;
    	item = audioItem;
    }

    @Override
    public final void onError(StreamInfoTask task) {
        // Every failure keeps the stream's address on the activity as lastBadHtml.
        radio.lastBadHtml = item.uri;
    }

    @Override
	public final void onComplete(StreamInfoTask task, StationInfo stationInfo) {
        radio.showTrackInfo(item, stationInfo);
    }
}
