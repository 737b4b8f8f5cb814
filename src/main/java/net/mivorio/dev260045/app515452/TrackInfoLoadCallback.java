/*
 * Takes the result of a metadata read for one audio item and opens dialog 2 with its track info:
 * title and description always from the item, artist, album and year from the AudioInfo when
 * present. Dialog 3 is closed and the task reference cleared first, and the pending track is
 * cleared only after the fields are filled.
 */
package net.mivorio.dev260045.app515452;

final class TrackInfoLoadCallback implements MetadataReceiver {
	private final Radio131287 owner;
	private final AudioItem item;

    TrackInfoLoadCallback(Radio131287 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void onComplete(final TrackInfoTask<?, ?> task, final AudioInfo info) {
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.trackInfoTitle = item.title;
		// A null info still counts as completion and gives blank tag fields rather than going
		// through the error path.
		if (info != null) {
			owner.trackInfoArtist = info.getArtist();
			owner.trackInfoAlbum = info.getAlbum();
			owner.trackInfoYear = info.getYear();
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.clearPendingTrack();
		owner.showDialog(2);
	}

	/** Tags that can't be read open the dialog with the item's own title and description. */
	@Override
	public final void onError(final TrackInfoTask<?, ?> task) {
		new TrackInfoFallback(owner, item).run();
	}
}
