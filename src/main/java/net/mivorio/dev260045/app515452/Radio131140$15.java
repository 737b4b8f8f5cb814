package net.mivorio.dev260045.app515452;

// Listener for stream info results of a track
final class Radio131140$15 implements StreamInfoTask2.FileListener {

    Radio131140$15(Radio131140 radio131140, AudioItem audioitem) {
        super();
		radio = radio131140;
		item = audioitem;
    }

    @Override
	public final void onFileError(String bad_html, int error_code) {
        // Only these two error codes keep the returned HTML on the activity; other error codes are
        // ignored.
        if (error_code == -3 || error_code == -1) {
            radio.lastBadHtml = bad_html;
        }
    }

    @Override
    public final void onStationInfo(StationInfo info) {
        radio.showTrackInfo(item, info);
    }
	
	private final Radio131140 radio;
	private final AudioItem item;
}
