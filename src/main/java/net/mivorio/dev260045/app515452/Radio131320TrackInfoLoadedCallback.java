/*
 * Turns one tag lookup for an audio item into Radio131320's track-info dialog. onComplete closes
 * dialog 3 and clears the loader first, writes the fields, sets showingTrackInfo and clears the
 * getting-track-info state, then shows dialog 2 last. onError runs
 * Radio131320DefaultTrackInfoRunnable at once.
 */
package net.mivorio.dev260045.app515452;

final class Radio131320TrackInfoLoadedCallback implements MetadataReceiver {
	final Radio131320 radio;
	final AudioItem item;

	Radio131320TrackInfoLoadedCallback(Radio131320 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onComplete(TrackInfoTask<?, ?> task, AudioInfo info) {
		// Dialog 3 is removed before dialog 2 is shown. When info is null, the artist, album and
		// year fields are set to empty strings, so stale values from earlier info are not
		// displayed.
		radio.removeDialog(3);
		radio.clearInfoLoader();
		// The title comes from the item even when tags were read.
		radio.trackInfoTitle = item.title;

		if (info != null) {
			radio.trackArtist = info.getArtist();
			radio.trackAlbum = info.getAlbum();
			radio.trackYear = info.getYear();
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}

		// The Shoutcast field is always blank on this path, even when info is present.
		radio.trackShoutcast = "";
		// The description, like the title, is always the item's own.
		radio.trackDescription = item.description;
		radio.resetTrackInfoScroll();

		radio.showingTrackInfo = true;
		radio.clearGettingTrackInfo();
		radio.showDialog(2);
	}

	/** Tags that can't be read open the dialog with the item's own title and description. */
	@Override
	public final void onError(TrackInfoTask<?, ?> task) {
		new Radio131320DefaultTrackInfoRunnable(radio, item).run();
	}
}
