/*
 * Shows dialog 2 on Radio131208 from an AudioItem alone, used when a live stream's lookup failed
 * before. It writes the screen's fields directly: the task and pending track are nulled, the tag
 * and shoutcast fields are blanked, and the scroll is set to 0.
 */
package net.mivorio.dev260045.app515452;

final class Radio131208DefaultTrackInfoRunnable implements Runnable {

	final Radio131208 radio;
	final AudioItem item;

	Radio131208DefaultTrackInfoRunnable(Radio131208 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.pendingTrack = null;
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
