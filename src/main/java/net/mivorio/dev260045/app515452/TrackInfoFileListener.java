package net.mivorio.dev260045.app515452;

/**
 * Hears the station lookup of a live stream: a failure marks the stream on the owner, station info
 * shows the track info dialog.
 */
final class TrackInfoFileListener implements StreamInfoTaskReceiver {
	private final Radio131287 owner;
	private final AudioItem item;

    TrackInfoFileListener(Radio131287 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void onError(final StreamInfoTask task) {
		// Every failure keeps the stream's address, so the next ask for it skips the lookup.
		owner.lastBadHtml = item.uri;
	}

	@Override
	public final void onComplete(final StreamInfoTask task, final StationInfo info) {
		owner.showTrackInfo(item, info);
	}
}
