/*
 * Takes one station-info lookup for a captured AudioItem on behalf of Radio131258. A result hands
 * the item and StationInfo to showTrackInfo, and a failure stores the item's URI in lastBadHtml.
 */
package net.mivorio.dev260045.app515452;

final class Radio131258StreamInfoListener implements StreamInfoTaskReceiver {
	final Radio131258 radio;
	final AudioItem item;

	Radio131258StreamInfoListener(Radio131258 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}


	@Override
	public final void onError(StreamInfoTask task) {
		// Every failure keeps the stream's address, so the next request for it skips the network;
		// onComplete, given null, then shows the item's own info.
		this.radio.lastBadHtml = this.item.uri;
	}


	@Override
	public final void onComplete(StreamInfoTask task, StationInfo info) {
		this.radio.showTrackInfo(this.item, info);
	}
}
