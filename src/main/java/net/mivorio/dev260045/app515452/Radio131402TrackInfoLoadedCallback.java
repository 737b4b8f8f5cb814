/*
 * Receives the result of a track info lookup for one AudioItem. It fills the owner's track info
 * fields from the item and the result, rebuilds the dialog, restarts the auto-dismiss timer and
 * shows dialog 2.
 */
package net.mivorio.dev260045.app515452;

final class Radio131402TrackInfoLoadedCallback implements MetadataReceiver {

	private final Radio131402 outer;
	private final AudioItem item;

	Radio131402TrackInfoLoadedCallback(Radio131402 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/** Tags that can't be read show the item as a null result does. */
	@Override
	public final void onError(TrackInfoTask<?, ?> task) {
		onComplete(task, null);
	}

	@Override
	public final void onComplete(TrackInfoTask<?, ?> task, AudioInfo result) {
		outer.removeDialog(3);
		outer.stopAutoDismissTimer();
		outer.trackInfoTitle = item.title;
		if (result != null) {
			outer.trackInfoArtist = result.getArtist();
			outer.trackInfoAlbum = result.getAlbum();
			outer.trackInfoYear = result.getYear();
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.makeTrackInfoDialog();
		outer.showingTrackInfo = true;
		outer.startAutoDismissTimer();
		outer.showDialog(2);
	}
}
