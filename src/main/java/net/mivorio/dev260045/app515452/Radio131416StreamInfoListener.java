/*
 * Made with a Radio131416 screen and one AudioItem. onError only stores the item's uri in
 * activity.lastBadHtml, and onComplete hands the item and the StationInfo it receives to
 * activity.showTrackInfo without looking at either.
 */
package net.mivorio.dev260045.app515452;

/**
 * Gets the result of a stream info lookup for one AudioItem and passes it to the activity.
 */
final class Radio131416StreamInfoListener implements StreamInfoTaskReceiver {
	final Radio131416 activity;
	final AudioItem item;

	Radio131416StreamInfoListener(Radio131416 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onError(StreamInfoTask task) {
		// Every failure keeps the stream's address, so the next request for it skips the lookup;
		// onComplete, given null, then shows the item with no station data.
		this.activity.lastBadHtml = this.item.uri;
	}

	@Override
	public final void onComplete(StreamInfoTask task, StationInfo stationInfo) {
		this.activity.showTrackInfo(this.item, stationInfo);
	}
}
