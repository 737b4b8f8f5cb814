/*
 * Radio131355TrackInfoLoadedCallback.onError runs it at once. It closes dialog 3 and clears the
 * screen's info loader and getting-info state, then rewrites every track field and opens dialog 2.
 */
package net.mivorio.dev260045.app515452;

/**
 * Shows the track info dialog from the item alone, with every field the lookup would fill left
 * empty.
 */
final class Radio131355DefaultTrackInfoRunnable implements Runnable {
	final Radio131355 radio;
	private final AudioItem item;

	Radio131355DefaultTrackInfoRunnable(Radio131355 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearInfoLoader();
		radio.clearGettingTrackInfo();
		radio.trackInfoTitle = item.title;
		// Emptied rather than skipped, so no earlier track's text reaches the dialog.
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.resetTrackInfoScroll();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
