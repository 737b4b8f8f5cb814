/*
 * Opens dialog 2 on Radio131320 for an item with nothing looked up, using the item's own title and
 * description. Radio131320TrackInfoLoadedCallback.onError runs it directly on that callback's
 * thread, and it writes every field, so none keeps an earlier track's value.
 */
package net.mivorio.dev260045.app515452;

final class Radio131320DefaultTrackInfoRunnable implements Runnable {
	final Radio131320 radio;
	final AudioItem item;

	Radio131320DefaultTrackInfoRunnable(Radio131320 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// This is the fallback without fetched info. It clears the pending item before filling
		// the fields, the opposite order to the callback that has info.
		radio.removeDialog(3);
		radio.clearInfoLoader();
		radio.clearGettingTrackInfo();
		radio.trackInfoTitle = item.title;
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
