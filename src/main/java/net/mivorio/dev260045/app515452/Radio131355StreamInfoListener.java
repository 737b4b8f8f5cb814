/*
 * Built per stream lookup with a Radio131355 screen and one AudioItem. onError only stores
 * item.uri in radio.lastBadHtml, and onComplete passes the item and whatever StationInfo arrives
 * to radio.showTrackInfo.
 */
package net.mivorio.dev260045.app515452;

final class Radio131355StreamInfoListener implements StreamInfoTaskReceiver {
	final Radio131355 radio;
	private final AudioItem item;

	Radio131355StreamInfoListener(Radio131355 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(StreamInfoTask task) {
		// Every failure keeps the stream's address, so the next request for it skips the lookup;
		// onComplete, given null, then shows the item's own info.
		radio.lastBadHtml = item.uri;
	}

	@Override
	public final void onComplete(StreamInfoTask task, StationInfo stationInfo) {
		radio.showTrackInfo(item, stationInfo);
	}
}
