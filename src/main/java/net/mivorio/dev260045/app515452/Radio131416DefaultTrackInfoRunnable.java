/*
 * Radio131416TrackInfoLoadedCallback.onError runs it at once. It ends the request itself: dialog 3
 * is closed and the screen's track-info task and item are cleared before any field is written. It
 * then resets the scroll and sets showingTrackInfo ahead of showDialog(2).
 */
package net.mivorio.dev260045.app515452;

/**
 * Shows dialog 2 with only the item's title and description, with artist, album, year and
 * shoutcast left empty.
 */
final class Radio131416DefaultTrackInfoRunnable implements Runnable {
	final Radio131416 activity;
	final AudioItem item;

	Radio131416DefaultTrackInfoRunnable(Radio131416 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.clearTrackInfoTask();
		this.activity.clearTrackInfoItem();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.resetTrackInfoScroll();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
