/*
 * Takes a tag lookup's result for one captured stream item and lays it out in Radio131258's
 * fields. The item's title goes into trackShoutcast and its URI into trackDescription. The lookup
 * gives artist, title and album, and the year is always blank. onError hands off to
 * Radio131258DefaultTrackInfoRunnable, which gives the same layout as a null result.
 */
package net.mivorio.dev260045.app515452;

final class Radio131258TrackInfoLoadedCallback implements MetadataReceiver {
	final Radio131258 radio;
	final AudioItem item;

	Radio131258TrackInfoLoadedCallback(Radio131258 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}


	@Override
	public final void onComplete(TrackInfoTask<?, ?> task, AudioInfo trackInfo) {
		// Dialog 3 is closed and dialog 2 opened only after all the track fields are set.
		this.radio.removeDialog(3);
		this.radio.clearInfoLoader();
		this.radio.trackShoutcast = this.item.title;
		if (trackInfo != null) {
			this.radio.trackArtist = trackInfo.getArtist();
			this.radio.trackInfoTitle = trackInfo.getTitle();
			this.radio.trackAlbum = trackInfo.getAlbum();
		} else {
			// A null trackInfo still opens the dialog, with empty artist, title and album, so the
			// station name and URL are shown.
			this.radio.trackArtist = "";
			this.radio.trackInfoTitle = "";
			this.radio.trackAlbum = "";
		}
		// The year is blank in both branches; this screen reads getTitle from the result, not
		// getYear.
		this.radio.trackYear = "";
		this.radio.trackDescription = this.item.uri;
		this.radio.resetTrackInfoScroll();
		// showingTrackInfo is set before showDialog so the dialog can use the fields set above.
		this.radio.showingTrackInfo = true;
		this.radio.clearGettingTrackInfo();
		this.radio.showDialog(2);
	}

	/** Tags that can't be read open the dialog with the station title and URL only. */
	@Override
	public final void onError(TrackInfoTask<?, ?> task) {
		new Radio131258DefaultTrackInfoRunnable(this.radio, this.item).run();
	}
}
