package net.mivorio.dev260045.app515452;

// StreamInfoTask - receiver
final class Radio131222FileListener implements StreamInfoTaskReceiver {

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
	 * Called when the station's status page could not be read.
	 */
	@Override
	public final void onError(StreamInfoTask task) {
		// Every failure keeps the stream's address, so the next ask for it skips the lookup.
		radio.lastBadHtml = item.uri;
	}

	/** 
	 * Passes the StationInfo on to the activity for the current item. 
	 */
	@Override
	public final void onComplete(StreamInfoTask task, StationInfo stationInfo) {
		// Called back from StreamInfoTask with the station info for the item captured at
		// construction.
		radio.showTrackInfo(item, stationInfo);
	}
}
