/*
 * Receives a station lookup's outcome for one Radio131208 stream. A failure stores its address in
 * lastBadHtml, and a success passes the item and info to showTrackInfo.
 */
package net.mivorio.dev260045.app515452;

final class Radio131208StreamInfoListener implements StreamInfoTaskReceiver {

	final Radio131208 radio;
	final AudioItem item;

	Radio131208StreamInfoListener(Radio131208 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(StreamInfoTask task) {
		this.radio.lastBadHtml = this.item.uri;
	}

	@Override
	public final void onComplete(StreamInfoTask task, StationInfo info) {
		this.radio.showTrackInfo(this.item, info);
	}
}
