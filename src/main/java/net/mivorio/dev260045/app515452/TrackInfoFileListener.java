package net.mivorio.dev260045.app515452;

/**
 * Copies the bad HTML to the owner only for error types -3 and -1; other errors are ignored.
 */
final class TrackInfoFileListener implements StationInfoFetcher.FileListener {
	private final Radio131287 owner;
	private final AudioItem item;

    TrackInfoFileListener(Radio131287 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void onError(final String badHtml, final int errorType) {
		// Any other error type leaves lastBadHtml as it was.
		if (errorType == -3 || errorType == -1) {
			owner.lastBadHtml = badHtml;
		}
	}

	@Override
	public final void onStationInfo(final StationInfo info) {
		owner.showTrackInfo(item, info);
	}
}
