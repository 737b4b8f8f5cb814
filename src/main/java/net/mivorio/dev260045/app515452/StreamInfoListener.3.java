package net.mivorio.dev260045.app515452;

final class StreamInfoListener implements StationInfoFetcher.FileListener {

	private final Radio131402 outer;
	private final AudioItem item;

	StreamInfoListener(Radio131402 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onError(String path, int error) {
		// Only error codes -3 and -1 record the path; every other error is ignored.
		if (error != -3 && error != -1) {
			return;
		}
		outer.lastBadHtml = path;
	}
	
	@Override
	public final void onStationInfo(StationInfo stationInfo) {
		outer.showTrackInfo(item, stationInfo);
	}
	
}
