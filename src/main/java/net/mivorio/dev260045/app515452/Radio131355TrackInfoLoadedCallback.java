/*
 * onComplete fills the screen's fields from the AudioInfo, or with empty strings. It clears the
 * getting-info state only after every field is written, just before showDialog(2). onError hands
 * the item to Radio131355DefaultTrackInfoRunnable, run at once, which reaches the same dialog.
 */
package net.mivorio.dev260045.app515452;

/**
 * Shows the track info dialog with whatever the lookup returned once the progress dialog is
 * removed.
 */
final class Radio131355TrackInfoLoadedCallback implements MetadataReceiver {
	final Radio131355 radio;
	private final AudioItem item;

	Radio131355TrackInfoLoadedCallback(Radio131355 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onComplete(TrackInfoTask<?, ?> task, AudioInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearInfoLoader();
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year as empty strings.
		if (trackInfo != null) {
			radio.trackArtist = trackInfo.getArtist();
			radio.trackAlbum = trackInfo.getAlbum();
			radio.trackYear = trackInfo.getYear();
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		// Tags carry no station text, so shoutcast is always cleared on this path.
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.resetTrackInfoScroll();
		radio.showingTrackInfo = true;
		radio.clearGettingTrackInfo();
		radio.showDialog(2);
	}

	/** Tags that can't be read open the dialog with the item's own title and description. */
	@Override
	public final void onError(TrackInfoTask<?, ?> task) {
		new Radio131355DefaultTrackInfoRunnable(radio, item).run();
	}
}
