package net.mivorio.dev260045.app515452;

/** Listener for track info page load */
final class TrackInfoLoadListener implements StreamInfoTask2.FileListener {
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
	public final void onFileError(String filename, int errorCode) {
    	// Only error codes -3 and -1 record the page as bad in the owner; other codes are ignored.
    	if (errorCode == -3 || errorCode == -1) {
            owner.lastBadPage = filename;
        }
    }
	@Override
	public final void onStationInfo(StationInfo stationInfo) {
		// Station info is handed to the owner, which continues the lookup from Shoutcast data for
		// the same item.
		owner.fetchTrackInfoFromShoutcast(item, stationInfo);
    }
};
