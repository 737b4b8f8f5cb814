/*
 * onComplete drops the track-info task as soon as dialog 3 is gone, but drops the pending item
 * only just before showDialog(2), so the item stays set while the fields are written. onError
 * hands the item to Radio131416DefaultTrackInfoRunnable, run at once, which reaches the same
 * dialog with only the item's own strings.
 */
package net.mivorio.dev260045.app515452;

/**
 * Fills the activity's track info fields from a lookup result and opens dialog 2 in place of
 * dialog 3.
 */
final class Radio131416TrackInfoLoadedCallback implements MetadataReceiver {
	final Radio131416 activity;
	final AudioItem item;

	Radio131416TrackInfoLoadedCallback(Radio131416 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onComplete(TrackInfoTask<?, ?> task, AudioInfo trackInfo) {
		// Clearing first means no field is left over from an earlier track.
		this.activity.removeDialog(3);
		this.activity.clearTrackInfoTask();
		this.activity.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, showing only the item's title and description.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.getArtist();
			this.activity.trackInfoAlbum = trackInfo.getAlbum();
			this.activity.trackInfoYear = trackInfo.getYear();
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// Tag results carry no station text, so shoutcast is always emptied on this path.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.resetTrackInfoScroll();
		this.activity.showingTrackInfo = true;
		this.activity.clearTrackInfoItem();
		this.activity.showDialog(2);
	}

	/** Tags that can't be read open the dialog with the item's own title and description. */
	@Override
	public final void onError(TrackInfoTask<?, ?> task) {
		new Radio131416DefaultTrackInfoRunnable(this.activity, this.item).run();
	}
}
