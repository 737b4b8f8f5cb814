package net.mivorio.dev260045.app515452;

/** Listener for track info page load */
final class TrackInfoLoadListener implements StreamInfoTaskReceiver {
	private final Radio131244 owner;
	private final AudioItem item;

	/**
	 * @param audioItem the AudioItem whose info is being fetched.
	 */
	TrackInfoLoadListener(Radio131244 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }
	@Override
	public final void onError(StreamInfoTask task) {
    	// Every failure records the stream's page as bad in the owner; onComplete, given null,
    	// then shows the item without station data.
        owner.lastBadHtml = item.uri;
    }
	@Override
	public final void onComplete(StreamInfoTask task, StationInfo stationInfo) {
		// Station info is handed to the owner, which continues the lookup from Shoutcast data for
		// the same item.
		owner.showTrackInfoDialog(item, stationInfo);
    }
};
