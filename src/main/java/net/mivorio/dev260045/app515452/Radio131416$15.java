package net.mivorio.dev260045.app515452;

/**
 * Gets the result of a stream info lookup for one AudioItem and passes it to the activity.
 */
final class Radio131416$15 implements StreamInfoTask2.FileListener {
	final Radio131416 activity;
	final AudioItem item;

	Radio131416$15(Radio131416 radio131416, AudioItem audioItem) {
		this.activity = radio131416;
		this.item = audioItem;
	}

	@Override
	public final void onResult(String response, int responseCode) {
		// keep the raw response of a failed lookup
		if (responseCode == -3
				|| responseCode == -1) {
			this.activity.lastBadHtml = response;
		}
	}

	@Override
	public final void onStationInfo(StationInfo stationInfo) {
		this.activity.showTrackInfo(this.item, stationInfo);
	}
}
