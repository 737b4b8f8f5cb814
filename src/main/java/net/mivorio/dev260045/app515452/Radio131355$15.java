package net.mivorio.dev260045.app515452;

final class Radio131355$15 implements StationInfoFetcher.FileListener {
	final Radio131355 radio;
	private final AudioItem item;

	Radio131355$15(Radio131355 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResponse(String html, int responseCode) {
		switch (responseCode) {
		case -1:
		case -3:
			radio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onStationInfoReceived(StationInfo stationInfo) {
		radio.onStationInfoLoaded(item, stationInfo);
	}
}
