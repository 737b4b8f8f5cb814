/*
 * Carries one station-info answer for a single audio item back to Radio131320. A result goes to
 * showTrackInfo with the item captured at construction; a failure touches nothing but lastBadHtml.
 */
package net.mivorio.dev260045.app515452;

final class Radio131320StreamInfoListener implements StreamInfoTaskReceiver {
	final Radio131320 radio;
	final AudioItem item;

	Radio131320StreamInfoListener(Radio131320 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(StreamInfoTask task) {
		// Every failure stores the stream's address as lastBadHtml, so the next request for it
		// skips the lookup; onComplete, given null, then shows the item.
		radio.lastBadHtml = item.uri;
	}

	@Override
	public final void onComplete(StreamInfoTask task, StationInfo stationInfo) {
		// The track info dialog is shown only after the station info arrives.
		radio.showTrackInfo(item, stationInfo);
	}
}
