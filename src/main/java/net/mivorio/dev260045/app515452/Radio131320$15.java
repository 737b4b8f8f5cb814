package net.mivorio.dev260045.app515452;

final class Radio131320$15 implements Shoutcast_StreamInfoTask2.FileListener {
	final Radio131320 radio;
	final AudioItem item;

	Radio131320$15(Radio131320 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onFileError(String filePath, int errorCode) {
		// Codes -3 and -1 both store the failing path as lastBadHtml. Any other code is ignored.
		if (errorCode == -3) {
			radio.lastBadHtml = filePath;
		} else if (errorCode == -1) {
			radio.lastBadHtml = filePath;
		}
	}

	@Override
	public final void onStationInfo(StationInfo stationInfo) {
		// The track info dialog is shown only after the station info arrives.
		radio.showTrackInfo(item, stationInfo);
	}
}
