package net.mivorio.dev260045.app515452;

// StreamInfoTask2 - FileListener
final class Radio131222FileListener implements StreamInfoTask2.FileListener {

    /** Instance of the Radio131222. */
    final Radio131222 radio;

    /** The instance of the current track AudioItem */
    final AudioItem item;

    /** 
     * @param radio the owning Radio131222 instance
     * @param item	the AudioItem whose info is requested.
     */
    Radio131222FileListener(Radio131222 radio, AudioItem item) {
    	this.radio = radio;
    	this.item = item;
    }

	/**
	 * Called with the page content and a result code from the attempted file download.
     * 
	 * @param html the html page body for the attempted URL.
	 * @param statusCode the result code of the request. 
	 */
	@Override
	public final void onFileResult(String html, int statusCode) {
			
		// Only result codes -3 and -1 keep the page body; other codes leave lastBadHtml unchanged.
		if(statusCode == -3 || statusCode == -1) {
			// Keep the page content for the failing result codes
			radio.lastBadHtml = html;
		}
	}

	/** 
	 * Passes the StationInfo on to the activity for the current item. 
	 */
	@Override
	public final void onStationInfo(StationInfo stationInfo) {
		// Called back from StreamInfoTask2 with the station info for the item captured at
		// construction.
		radio.showTrackInfo(item, stationInfo);
	}
}
