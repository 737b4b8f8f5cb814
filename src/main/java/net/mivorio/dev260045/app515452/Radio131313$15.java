package net.mivorio.dev260045.app515452;

/**
 * Listener for one station info request about an AudioItem.
 */
final class Radio131313$15 implements StationInfoFetcher.FileListener {
	final Radio131313 radio;
    final AudioItem item;

    Radio131313$15(Radio131313 app, AudioItem audioItem) {
    	radio = app;
    	item = audioItem;
    }

    @Override
    public final void onStatus(String html, int status) {
        // For status -3 or -1, the HTML is kept on the activity as lastBadHtml.
        if (status == -3 || status == -1) {
        	radio.lastBadHtml = html;
        }
    }

    @Override
	public final void onStationInfo(StationInfo stationInfo) {
        radio.showTrackInfo(item, stationInfo);
    }
}
