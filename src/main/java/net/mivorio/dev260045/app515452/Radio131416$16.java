package net.mivorio.dev260045.app515452;

/**
 * Fills the activity's track info fields from a lookup result and opens dialog 2 in place of
 * dialog 3.
 */
final class Radio131416$16 implements TrackInfoCallback {
	final Radio131416 activity;
	final AudioItem item;

	Radio131416$16(Radio131416 radio131416, AudioItem audioItem) {
		this.activity = radio131416;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Clearing first means no field is left over from an earlier track.
		this.activity.removeDialog(3);
		this.activity.clearTrackInfoState();
		this.activity.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, showing only the item's title and description.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.updateTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.refreshTrackInfoDisplay();
		this.activity.showDialog(2);
	}
}
