package net.mivorio.dev260045.app515452;

/**
 * Takes a live stream's station lookup for one item on Radio131402 and passes the outcome to that
 * screen.
 */
final class Radio131402StreamInfoListener implements StreamInfoTaskReceiver {

	private final Radio131402 outer;
	private final AudioItem item;

	Radio131402StreamInfoListener(Radio131402 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onError(StreamInfoTask task) {
		// Every failure records the stream's address, so the next ask for it skips the lookup.
		outer.lastBadHtml = item.uri;
	}
	
	@Override
	public final void onComplete(StreamInfoTask task, StationInfo stationInfo) {
		// A null stationInfo is passed on too; showTrackInfo then shows the item's own info.
		outer.showTrackInfo(item, stationInfo);
	}
	
}
