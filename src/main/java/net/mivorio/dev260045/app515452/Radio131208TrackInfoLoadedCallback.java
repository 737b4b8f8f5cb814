/*
 * Fills Radio131208's track fields from a tag lookup for one AudioItem and swaps dialog 3 for
 * dialog 2.
 */
package net.mivorio.dev260045.app515452;

final class Radio131208TrackInfoLoadedCallback implements MetadataReceiver {

	final Radio131208 radio;
	final AudioItem item;

	Radio131208TrackInfoLoadedCallback(Radio131208 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(TrackInfoTask<?, ?> task) {
		// A failed lookup is treated as a null result, so the dialog still opens with the item's
		// title and description.
		onComplete(task, null);
	}

	@Override
	public final void onComplete(TrackInfoTask<?, ?> task, AudioInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.trackInfoTitle = this.item.title;
		// A null result gives empty strings, so an earlier track's tags are not kept.
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.getArtist();
			this.radio.trackInfoAlbum = trackInfo.getAlbum();
			this.radio.trackInfoYear = trackInfo.getYear();
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.pendingTrack = null;
		// showingTrackInfo is set before dialog 2 opens, which reads these fields.
		this.radio.showDialog(2);
	}
}
