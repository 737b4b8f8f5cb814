/*
 * Runnable that opens Radio131258's dialog with no lookup data. The item's title goes into
 * trackShoutcast and its URI into trackDescription, while artist, title, album and year are blank.
 */
package net.mivorio.dev260045.app515452;

final class Radio131258DefaultTrackInfoRunnable implements Runnable {
	/**
	 * The activity whose fields this runnable writes; the item gives the title and the URI.
	 */
	final Radio131258 radio;
	final AudioItem item;

	Radio131258DefaultTrackInfoRunnable(Radio131258 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// This follows the same sequence as the track info callback but always clears the track
		// details, leaving only the station title and URL.
		this.radio.removeDialog(3);
		this.radio.clearInfoLoader();
		this.radio.clearGettingTrackInfo();
		this.radio.trackShoutcast = this.item.title;
		this.radio.trackArtist = "";
		this.radio.trackInfoTitle = "";
		this.radio.trackAlbum = "";
		this.radio.trackYear = "";
		this.radio.trackDescription = this.item.uri;
		this.radio.resetTrackInfoScroll();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
